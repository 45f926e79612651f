/*
 * Test helpers for the settings screens, built on AppSession. fromMeTab opens MainActivity's
 * fourth tab and taps a row, and awaitDialog waits for a newly shown dialog. awaitExit runs an
 * action while a temporary SecurityManager turns System.exit into a SecurityException and records
 * that the exit happened.
 */
package com.nt.activity.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.nt.AppSession;
import com.nt.R;
import com.nt.activity.MainActivity;

import java.security.Permission;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** The app for the me tab's screens: the row that opens one, the dialogs they show, the app's exit. */
final class Session extends AppSession {

    /** Does action, waits for the app's System.exit (kept from ending the JVM), returns what from started last. */
    static Intent awaitExit(Activity from, Callable<?> action) throws Exception {
        // A one-element array, so the anonymous manager can set the flag that the await lambda
        // reads.
        final boolean[] exited = {false};
        SecurityManager was = System.getSecurityManager();
        // checkPermission allows everything, so code run under this manager is not refused. That
        // includes the later restore through setSecurityManager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The flag is set before the throw. The exit call fails in whichever thread made
                // it, yet the await still sees it.
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.call();
            await(() -> exited[0]);
        } finally {
            // Restored in finally, so a failing action or a timed-out await leaves no
            // exit-blocking manager behind.
            System.setSecurityManager(was);
        }
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens MainActivity's me tab and taps one of its rows; returns the screen the row opens. */
    <T extends Activity> T fromMeTab(int row, Class<T> type) throws Exception {
        MainActivity main = main();
        tab(main, R.id.tv_tab_fourth);
        main.findViewById(row).performClick();
        return next(type);
    }

    /** Waits for a dialog other than the one shown last so far, and returns it. */
    static Dialog awaitDialog() throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        // Compares references, so a dialog already shown before the call counts as the old one.
        await(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }
}
