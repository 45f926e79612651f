package com.nt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nt.R;
import com.nt.activity.MainActivity;
import com.nt.bean.MenuItemPower;
import com.nt.bean.ServiceAddress;
import com.nt.conmon.Constants;
import com.nt.db.DBManager;
import com.nt.http.OkHttpUtils;
import com.nt.utils.JsonParseUtils;
import com.nt.utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** A seed user signed in as StartActivity and LoginActivity leave it; pages and camera frames as a device gives them. */
final class WebSession {

    static final File DATA = new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + DBManager.PACKAGE_NAME);

    private WebSession() {
    }

    static Context login(String user, String password) throws Exception {
        Constants.IP = "127.0.0.1";
        Constants.PORT = StandIn.startOnce();
        DATA.mkdirs();
        Context ctx = RuntimeEnvironment.getApplication();
        // the user allowed what the app asked for at its first start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        List<ServiceAddress> addresses = new ArrayList<>();
        JSONArray list = new JSONObject(fetch(Constants.GET_IP_URL + "/im-business/authentication/getServiceAddressMoblie"))
                .getJSONObject("data").getJSONArray("serviceAddress");
        for (int i = 0; i < list.length(); i++) {
            addresses.add(JsonParseUtils.parseServiceAddress(list.getString(i)));
        }
        Constants.replace(addresses);
        JSONObject body = new JSONObject().put("loginType", 1).put("account", user).put("password", password)
                .put("mobileNo", "").put("verifyCode", "").put("uuid", "test-device").put("clientType", "mobile");
        JSONObject data = new JSONObject(com.nt.utils.OkHttpUtils.post("https://service.example/newPda/app/entrance/login/mobile", body, null))
                .getJSONObject("data");
        SPUtils.put(ctx, "userToken", data.getString("userToken"));
        SPUtils.put(ctx, "apiToken", data.getString("token"));
        SPUtils.put(ctx, "account_name", data.getString("userName"));
        SPUtils.put(ctx, "account_username", data.getString("userNo"));
        SPUtils.put(ctx, "account_password", password);
        SPUtils.put(ctx, "sp_devices_id", "test-device");
        return ctx;
    }

    /** The apps tab's list, opened once the user's menus are stored. */
    static ListView appsTab(MainActivity main) throws Exception {
        String user = SPUtils.getSPString(main, "account_username");
        await(() -> {
            List<MenuItemPower> menus = new ArrayList<>();
            DBManager.instance(main).getMenuItemPowerTable().queryMenuItems(user, menus);
            return !menus.isEmpty();
        });
        ((View) main.findViewById(R.id.tv_tab_second).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.ib_arrange) != null) {
                return f.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError("no apps tab");
    }

    /** Taps the row of that app and returns the screen it opens. */
    static Intent open(MainActivity main, ListView list, String name) throws Exception {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start opened before
        }
        tap(list, name);
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((MenuItemPower) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Plays the WebView's part: fetches the page it was given and reports its title and the end of loading. */
    static String load(WebView view) throws Exception {
        String html = fetch(shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        return html;
    }

    static String fetch(String url) throws Exception {
        try (Response response = OkHttpUtils.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(url, 200, response.code());
            return response.body().string();
        }
    }

    /** A camera preview frame (NV21) showing the QR code of text. */
    static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = code.get(x, y) ? (byte) 0 : (byte) 255;
            }
        }
        return nv21;
    }

    /** The camera (the host's stand-in) shows the scanner the QR code of text. */
    static void showCode(android.app.Activity scanner, String text) throws Exception {
        android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(scanner, "mCamera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
