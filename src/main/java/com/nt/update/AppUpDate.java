/*
 * Runs the in-app update flow for one screen. checkUpDate builds a fresh UpdateManager around the
 * anonymous callback in appUpdateCb, and every result comes back through that callback. When an
 * update is reported, the callback either starts the download at once (upgradetype "true") or
 * first asks the user. While the download runs it drives a horizontal progress dialog. Afterwards
 * it either launches the installer and ends the process, or offers a retry.
 */
package com.nt.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.nt.R;
import com.nt.activity.LoginActivity;
import com.nt.utils.Utils;

public class AppUpDate {

    Context mContext;
    private ProgressDialog updateProgressDialog;
    private UpdateManager updateMan;
    /**
     * When true, a toast tells the user the app is already current if no update is reported; when
     * false, that case stays silent.
     */
    boolean mIsShow =false;
    /**
     * Compared against the literal "true" to choose a forced download over an optional prompt.
     */
    String upgradetype;

    public AppUpDate(Context context,boolean isShow) {
        mContext = context;
        mIsShow = isShow;
    }

    /**
     * 检测软件更新
     */
    public void checkUpDate(String down_url, String discription, String upgradetype) {
        // A new manager is built on every check, so updateMan always points at the latest one, and
        // the download and retry buttons act on it.
        updateMan = new UpdateManager(mContext, appUpdateCb);
        updateMan.checkUpdate(down_url, discription);
        // This is set after checkUpdate starts its thread. The result is still read later, because
        // it reaches the callback as a message posted to the handler's looper, and a handler on
        // the calling thread cannot run it until this method returns.
        this.upgradetype =upgradetype;
    }

    UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {

        @Override
        public void downloadProgressChanged(float progress) {
            // The dialog is null until downloadAPK first runs, so progress arriving before then is
            // ignored.
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                // Progress is scaled as a fraction against the max of 100 set in downloadAPK; for
                // example, 0.375 becomes 37.
                updateProgressDialog.setProgress((int) (100 * progress));
            }
        }

        @Override
        public void downloadCompleted(Boolean sucess, CharSequence errorMsg,String apkPath) {
            try {
                if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                    updateProgressDialog.dismiss();
                }

                // A failed download arrives with an empty path, so both conditions are needed to
                // pick the install branch; otherwise the retry dialog is shown.
                if (sucess && !TextUtils.isEmpty(apkPath)) {
                    updateMan.installApk(mContext,apkPath);
                    // The process ends right after the installer activity is started.
                    System.exit(0);
                } else {
                    DialogHelper.confirm(mContext, R.string.dialog_error_title,
                            R.string.dialog_downfailed_msg, R.string.dialog_downfailed_btn,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton){
                                    // Retry calls downloadPackage again on the same manager,
                                    // reusing the URL already stored for it.
                                    updateMan.downloadPackage();
                                }
                            }, R.string.cancel, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from installing or from building the dialog ends in a short
                // failure toast.
                Toast.makeText(mContext, R.string.update_fail, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void downloadCanceled() {
        }

        @Override
        public void checkUpdateCompleted(Boolean hasUpdate,
                                         CharSequence updateInfo) {
            if (hasUpdate) {
                // A value of "true" means a forced update: the download starts without asking the
                // user.
                if (upgradetype.equals("true")) {
                    String strMsg = mContext.getText(R.string.dialog_force_update_msg).toString();
                    downloadAPK();
                } else {
                    // The description supplied with the check is preferred, and the string
                    // resource is used when it is null or empty.
                    CharSequence msg = !TextUtils.isEmpty(updateInfo) ?
                            updateInfo
                            : mContext.getText(R.string.dialog_update_msg).toString();
                    DialogHelper.confirm(
                            mContext,
                            mContext.getText(R.string.dialog_update_title),
                            msg,
                            mContext
                                    .getText(R.string.dialog_update_btnupdate),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    downloadAPK();
                                }
                            }, mContext
                                    .getText(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (upgradetype.equals("true")) {
                                        Utils.quitApk(mContext);
                                    } else {
                                        // Declining an optional update opens LoginActivity and
                                        // closes the prompt.
                                        Intent intent = new Intent(mContext, LoginActivity.class);
                                        mContext.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }
                            });
                }
            } else {
                if (mIsShow) {
                    Toast.makeText(mContext,
                            R.string.latest_version_is_already,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Builds a non-cancelable horizontal dialog whose max of 100 matches the scaling in
        // downloadProgressChanged. It shows the dialog before starting the download so that the
        // first progress messages find it showing.
        private void downloadAPK() {
            updateProgressDialog = new ProgressDialog(mContext);
            updateProgressDialog.setMessage(mContext
                    .getText(R.string.dialog_downloading_msg));
            updateProgressDialog.setIndeterminate(false);
            updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            updateProgressDialog.setMax(100);
            updateProgressDialog.setProgress(0);
            updateProgressDialog.setCanceledOnTouchOutside(false);
            updateProgressDialog.setCancelable(false);
            updateProgressDialog.show();
            updateMan.downloadPackage();
        }
    };

}
