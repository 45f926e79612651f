/*
 * JUnit rule on top of AppSession that pretends to be the user and the device: it grants the
 * runtime permissions up front, taps rows in the apps tab, feeds the page text to a WebView's
 * chrome client, and shows a QR code to a scanning activity as camera preview frames. appsTab
 * waits for the menu rows in the local database before switching tabs; open clears the queue of
 * started Intents before tapping, so the next one belongs to the tap. showCode reaches into the
 * scanner's mCamera and mDecodeHandler fields, runs both loopers after each frame, and stops once
 * the scanner finishes.
 */
package com.nt.web;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nt.AppSession;
import com.nt.R;
import com.nt.activity.MainActivity;
import com.nt.bean.MenuItemPower;
import com.nt.db.DBManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user allowed what the app asked for at its first start; pages and camera frames as a device gives them. */
final class WebSession extends AppSession {

    @Override
    protected void before() throws Throwable {
        // AppSession's set-up runs first so app exists; the grants then spare the app its runtime
        // permission prompts.
        super.before();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA);
    }

    /** The apps tab's list, opened once the user's menus are stored. */
    ListView appsTab(MainActivity main) throws Exception {
        // The tab is opened only after the user's menu rows are in the local database; before that
        // its list has nothing to tap.
        await(() -> {
            List<MenuItemPower> menus = new ArrayList<>();
            DBManager.instance(main).getMenuItemPowerTable().queryMenuItems(user, menus);
            return !menus.isEmpty();
        });
        tab(main, R.id.tv_tab_second);
        // The apps fragment is told apart by its ib_arrange button, and its list_view is returned.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.ib_arrange) != null) {
                return f.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError("no apps tab");
    }

    /** Taps the row of that app and returns the screen it opens. */
    Intent open(ListView list, String name) throws Exception {
        // Each call pops one recorded Intent, so the empty loop drains them all and the next one
        // on the queue is what the tap starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened before
        }
        tap(list, name);
        return started();
    }

    static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MenuItemPower) list.getAdapter().getItem(i)).getName())) {
                // A null view is passed; position and id are both the row index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Plays the WebView's part: fetches the page it was given and reports its title and the end of loading. */
    static String load(WebView view) throws Exception {
        // The text between <title> and </title> is reported as the title (+7 skips "<title>"); a
        // page without those tags makes substring throw.
        String html = fetch(shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        return html;
    }

    /**
     * The camera (the host's stand-in) shows the scanner the QR code of text: preview frames (NV21) until it is read.
     * zxing can take a run of data modules for a finder pattern in a sharp still frame, so each further frame shows the
     * code a quarter turn on, and a little smaller at each full turn, as a hand holding the phone would.
     */
    static void showCode(android.app.Activity scanner, String text) throws Exception {
        android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(scanner, "mCamera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        android.os.Handler decoder = org.robolectric.util.ReflectionHelpers.getField(scanner, "mDecodeHandler");
        for (int frame = 0; !scanner.isFinishing(); frame++) {
            // The side starts at the preview's shorter edge and loses 40 pixels after each full
            // turn: for a 640×480 preview frames 0–3 use 480 and frames 4–7 use 440, and below 60
            // the code counts as unread.
            int side = Math.min(size.width, size.height) - 40 * (frame / 4);
            if (side < 60) {
                throw new AssertionError("code not read");
            }
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            // NV21 is a width×height Y plane followed by interleaved chroma at quarter resolution,
            // 3/2 bytes per pixel in all; chroma 128 means no colour and luma 255 white, so dark
            // modules are written as luma 0.
            byte[] nv21 = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(nv21, (byte) 128);
            Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (dark(code, frame % 4, x, y)) {
                        // Centres the code in the Y plane: row offset (height − side)/2 and column
                        // offset (width − side)/2.
                        nv21[(y + (size.height - side) / 2) * size.width + x + (size.width - side) / 2] = 0;
                    }
                }
            }
            shadowOf(camera).invokePreviewCallback(nv21);
            // The frame is decoded on the scanner's own handler thread; its looper runs first,
            // then the main one, so a result and finish land before isFinishing is read again.
            shadowOf(decoder.getLooper()).idle();
            idle();
        }
    }

    /** Whether the code, turned that many quarter turns, is dark at (x, y). */
    private static boolean dark(BitMatrix code, int turns, int x, int y) {
        // One quarter turn reads (x, y) from (y, width − 1 − x) of the code turned one less: on a
        // 21-wide code, (0, 0) after one turn is code.get(0, 20).
        return turns == 0 ? code.get(x, y) : dark(code, turns - 1, y, code.getWidth() - 1 - x);
    }
}
