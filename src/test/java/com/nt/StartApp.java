/*
 * Runs the app as a device would, starting from the manifest's launcher activity and going until
 * the main screen is up, the login screen waits for input, the app ends, or two minutes pass. Each
 * pass of the loop sleeps 50 ms and advances the main looper by the same amount. It then turns the
 * next activity and service start that Robolectric recorded into a live controller. It prints the
 * front screen's visible texts, its dialog and its latest toast whenever they change. After three
 * quiet seconds it acts: it turns an intro page, types the login once, or stops. `activities`
 * works as a stack, and top() pops finished screens before the front is read.
 */
package com.nt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nt.activity.LoginActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.PresentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README, "Start"): Robolectric hosts the app as a device would, against the
 * stand-in back end. Launches the manifest's launcher activity, runs the activities and services the
 * app starts, grants the permissions it asks for, pages through the intro, and prints each screen
 * with its visible texts until MainActivity is up or the login screen waits for input. With
 * -Dlogin=account:password it types them in and logs in. Not part of the test suite (its name).
 *
 *     mvn -B test -Dtest=StartApp [-Dlogin=10001:Zw123456]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Each run is a new install (new SharedPreferences): the database it makes goes with it. */
    @Rule
    public final AppSession s = new AppSession();
    /**
     * Controllers in launch order. The last one that is not finishing is the front screen, which
     * top() relies on.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Holds one controller per service component, so a repeated start of the same service reaches
     * the instance already created.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Text of the last printed screen. show() compares against it, so an unchanged screen prints
     * nothing and does not restart the quiet period.
     */
    private String lastScreen = "";
    /**
     * Compared by identity with ShadowToast's latest toast, so each toast is printed once.
     */
    private Toast lastToast;

    @Test
    public void start() throws Exception {
        Application app = s.app;
        // the device's network state, which it hands every receiver of this sticky broadcast
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The package manager's launch intent names the launcher activity explicitly, so launch()
        // builds it like any other started activity.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Null unless -Dlogin is given. The value must contain a colon. It is cleared after one
        // attempt, so a refused login is not typed again on every quiet spell.
        String login = System.getProperty("login");
        // Time of the last visible change or action. Actions below wait until this is more than
        // 3000 ms old, so pending work can settle first.
        long quietSince = System.currentTimeMillis();
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
            // The real sleep lets background threads such as network calls progress. The looper
            // idle then runs main-thread tasks posted up to 50 ms ahead in scheduler time.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each pass takes at most one pending activity start and one service start. Any
            // further ones are handled on later passes.
            Intent next = shadowOf(app).getNextStartedActivity();
            Intent service = shadowOf(app).getNextStartedService();
            if (next != null) {
                launch(next);
            }
            if (service != null) {
                startService(service);
            }
            // top() also tears down finished activities, so once the last one finishes, null means
            // the app has ended.
            Activity top = top();
            if (top == null) {
                System.out.println("== the app has ended");
                return;
            }
            // show() runs first so its printing happens on every pass. Any change or start resets
            // the quiet period.
            if (show(top) || next != null || service != null) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 3000) {
                if (top instanceof PresentActivity) {
                    turnPage((PresentActivity) top);
                } else if (top instanceof LoginActivity && login != null && !dialogShown()) {
                    // The value is split at the first colon only, so the password part may itself
                    // contain colons.
                    String[] user = login.split(":", 2);
                    System.out.println("== typing " + user[0] + " and the password, tapping 登录");
                    ((EditText) top.findViewById(R.id.et_user)).setText(user[0]);
                    ((EditText) top.findViewById(R.id.et_password)).setText(user[1]);
                    top.findViewById(R.id.login_btn).performClick();
                    login = null;
                } else if (top instanceof LoginActivity || top instanceof MainActivity) {
                    System.out.println("== " + top.getClass().getSimpleName()
                            + (top instanceof MainActivity ? " is up" : " waits for input"));
                    return;
                }
                // After an action the quiet period restarts, so its effect gets three seconds
                // before the next action.
                quietSince = System.currentTimeMillis();
            }
        }
        // Reached only when 120 s pass without the app ending and without reaching a stopping
        // screen.
        System.out.println("== still on " + top().getClass().getSimpleName() + " after two minutes");
    }

    /**
     * An implicit intent is only printed, because nothing here resolves it. An explicit intent is
     * built and brought up to resumed, and any permission request its activity made on the way is
     * granted.
     */
    private void launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // the permission request is answered below, as the activity that makes it starts
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                System.out.println("== (intent " + intent.getAction() + " " + intent.getCategories() + ")");
            }
            return;
        }
        // asSubclass makes a non-activity component fail here, before any controller is built.
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, as a launched activity goes
        // through them.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        // Only the last request is available. If the activity asked twice while starting, only the
        // second request is answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        if (asked != null) {
            // the user allows what the app asks for
            System.out.println("== " + type.getSimpleName() + " asks for " + Arrays.toString(asked.requestedPermissions)
                    + ": allowed");
            // Permissions are granted in the shadow application before the callback runs, so
            // permission checks made inside the callback already see them as granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            // One PERMISSION_GRANTED code per requested permission, in the same order, as the
            // dialog's allow answer delivers them.
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
    }

    /** Creates the service the first time, then hands it each start as Android does. */
    private void startService(Intent intent) throws Exception {
        // The empno extra prints as null for a service started without it.
        System.out.println("== service " + intent.getComponent().getShortClassName() + " started for "
                + intent.getStringExtra("empno"));
        ServiceController<? extends Service> service = services.get(intent.getComponent());
        if (service == null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // create() runs only for the first start of a component. Later starts go straight to
            // startCommand.
            service = Robolectric.buildService(type, intent).create();
            services.put(intent.getComponent(), service);
        }
        // The flags are 0, a plain start. The startId is the number of distinct services created
        // so far. For example, the first service's first and second starts both get 1, and the
        // first start of a second service gets 2.
        service.withIntent(intent).startCommand(0, services.size());
    }

    /** The activity in front; finished ones are closed. */
    private Activity top() {
        // Walks from the end, so a removal never shifts an index still to be visited.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                // A finished activity is paused, stopped and destroyed, as a device tears it down,
                // and it leaves the stack.
                activities.remove(i).pause().stop().destroy();
            }
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private void turnPage(PresentActivity intro) {
        ViewPager pager = intro.findViewById(R.id.present_viewpager);
        int page = pager.getCurrentItem();
        // With three pages, for example, pages 0 and 1 move forward and page 2 falls to the tap
        // below.
        if (page < pager.getAdapter().getCount() - 1) {
            System.out.println("== swiping to the next page");
            // Passing false jumps without the scroll animation, so the page is current at once.
            pager.setCurrentItem(page + 1, false);
        } else {
            System.out.println("== tapping the last page");
            // Every child page with a click listener is clicked. In the intro only the last page
            // has one.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).hasOnClickListeners()) {
                    pager.getChildAt(i).performClick();
                }
            }
        }
    }

    /** Prints the screen (and its dialog and latest toast) when it changed; true if it did. */
    private boolean show(Activity top) {
        // The line is rebuilt on every pass. texts() appends each visible text followed by " | ".
        StringBuilder screen = new StringBuilder("== " + top.getClass().getSimpleName() + ": ");
        texts(top.getWindow().getDecorView(), screen);
        if (dialogShown()) {
            screen.append("\n   dialog: ");
            // The dialog's texts go on a second line under the screen, so a dialog opening or
            // closing counts as a change.
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen);
        }
        boolean changed = !screen.toString().equals(lastScreen);
        if (changed) {
            System.out.println(screen);
            lastScreen = screen.toString();
        }
        // A new toast counts as a change even when the screen text is the same, so it also resets
        // the quiet period.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            lastToast = toast;
            changed = true;
        }
        return changed;
    }

    private static boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Walks the view tree depth-first in child order, so texts appear in layout order.
     */
    private static void texts(View view, StringBuilder out) {
        // of a pager's pages, only the one on screen
        if (view.getVisibility() != View.VISIBLE
                || view.getParent() instanceof ViewPager && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets, but only for an EditText. Any other
            // empty TextView adds nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : text instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            // A password field with content always shows six asterisks, whatever its length.
            if (text.getTransformationMethod() instanceof PasswordTransformationMethod && text.length() > 0) {
                shown = "******";
            }
            if (shown.length() > 0) {
                // Newlines become spaces so that each screen stays on its own single line.
                out.append(shown.toString().replace('\n', ' ')).append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
