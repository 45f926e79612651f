/*
 * Shows the system permission prompt for the current group in Acp and reports the outcome through
 * Acp.finishRequest. Results are worked out again from the granted state, not from grantResults.
 * If a permission stays denied but may be asked again, and a reason is set, a dialog offers one
 * more try for the denied ones.
 */
package com.nt.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 透明界面：向用户申请Acp当前这组权限。被拒绝且系统允许再次询问时，先显示申请理由，可重新申请。
 */
public class AcpActivity extends Activity {

    private static final int REQUEST_CODE = 0x0A0C;
    private static final String KEY_REQUESTING = "acp_requesting";

    private boolean mRequesting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Acp.Request request = Acp.getInstance(this).current();
        if (request == null) {
            finish();
            return;
        }
        // If the activity is recreated while the prompt is already showing, mRequesting is
        // restored instead of asking again, and the pending result still arrives.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(KEY_REQUESTING)) {
            requestPermissions(request);
        } else {
            mRequesting = true;
        }
    }

    private void requestPermissions(Acp.Request request) {
        mRequesting = true;
        ActivityCompat.requestPermissions(this, request.permissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_REQUESTING, mRequesting);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final Acp acp = Acp.getInstance(this);
        final Acp.Request request = acp.current();
        // Results with another request code, or with no group left, are ignored.
        if (requestCode != REQUEST_CODE || request == null) {
            return;
        }
        mRequesting = false;
        // Checks the whole group again, so after a retry of only the denied subset the answer
        // still covers every permission.
        final List<String> denied = acp.getDeniedPermissions(request.permissions.toArray(new String[0]));
        if (denied.isEmpty()) {
            done(acp, denied);
            return;
        }
        boolean canAskAgain = false;
        for (String permission : denied) {
            // shouldShowRequestPermissionRationale is false for permissions refused with "don't
            // ask again"; one permission that can still be asked is enough to offer the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                canAskAgain = true;
            }
        }
        String rationalMessage = request.options.getRationalMessage();
        if (!canAskAgain || TextUtils.isEmpty(rationalMessage)) {
            done(acp, denied);
            return;
        }
        // The dialog cannot be cancelled, so one of the two buttons always ends it; the retry asks
        // only for the denied permissions.
        new AlertDialog.Builder(this)
                .setMessage(rationalMessage)
                .setCancelable(false)
                .setPositiveButton("重新授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRequesting = true;
                        ActivityCompat.requestPermissions(AcpActivity.this, denied.toArray(new String[0]), REQUEST_CODE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        done(acp, denied);
                    }
                })
                .show();
    }

    private void done(Acp acp, List<String> denied) {
        finish();
        // Finishes first, with no transition, because finishRequest may start this activity again
        // for the next queued group.
        overridePendingTransition(0, 0);
        acp.finishRequest(new ArrayList<>(denied));
    }
}
