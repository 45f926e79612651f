/*
 * Robolectric tests of the settings screens reached from MainActivity's fourth tab, each run
 * logged in as 10001 against the seeded back end. Some tests change the seed's app JSON before
 * opening settings, which steers the version check. Views are driven by id, and results are read
 * from toasts, dialog and activity shadows, the local DBManager tables and the notification
 * manager. Session supplies the waits, and awaitExit lets an update run to its System.exit without
 * ending the test JVM.
 */
package com.nt.activity.settings;

import static com.nt.AppSession.await;
import static com.nt.activity.settings.Session.awaitDialog;
import static com.nt.activity.settings.Session.awaitExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nt.R;
import com.nt.activity.AboutActivity;
import com.nt.activity.AssistantActivity;
import com.nt.activity.DownLoadActivity;
import com.nt.activity.LoginActivity;
import com.nt.activity.NoticeActivity;
import com.nt.activity.SettingActivity;
import com.nt.bean.MessageInfo;
import com.nt.control.NotificationControl;
import com.nt.db.DBManager;
import com.nt.event.IChatEvent;
import com.nt.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** The me tab's settings: version, update, about, notices, assistant, exit; file downloads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Session s = new Session();
    private final Context ctx = s.app;
    /**
     * The seed's app record. Tests put Version, DownloadUrl and MandatoryUpdate into it before
     * opening settings, and the version check then reports those values.
     */
    private JSONObject app;

    @Before
    public void login() throws Exception {
        // Runs before every test, so each one starts logged in as 10001 and reads the app record
        // only after the login.
        s.login("10001");
        app = StandIn.seed().app;
    }

    /**
     * getLatestDialog returns the most recent dialog shown, so this wait relies on settings having
     * shown its loading dialog first.
     */
    private SettingActivity openSettings() throws Exception {
        SettingActivity settings = s.fromMeTab(R.id.ll_setting, SettingActivity.class);
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // "连接服务器" until the version is in
        return settings;
    }

    @Test
    public void settingsShowTheVersionAndAbout() throws Exception {
        // With the seed's default version 1.0, the check finds nothing newer: it gives a toast,
        // and the about screen hides its update button.
        SettingActivity settings = openSettings();
        assertEquals("数字能投 1.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        settings.findViewById(R.id.rl_version_check).performClick();
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.about).performClick();
        AboutActivity about = s.next(AboutActivity.class);
        assertEquals("最新版本：1.0", ((TextView) about.findViewById(R.id.tv_new_version)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.btn_update).getVisibility());
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        // 2.0 is above the installed 1.0, so the about screen offers the update and the version
        // check shows an offer dialog.
        app.put("Version", "2.0").put("DownloadUrl", "http://downloads.example:8180/app/nt-im-2.0.apk");
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.about).performClick();
        AboutActivity about = s.next(AboutActivity.class);
        assertEquals("最新版本：2.0", ((TextView) about.findViewById(R.id.tv_new_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.btn_update).getVisibility());
        settings.findViewById(R.id.rl_version_check).performClick();
        AlertDialog offer = (AlertDialog) awaitDialog();
        // Accepting the offer starts the download, which ends by starting the installer and
        // calling System.exit. awaitExit absorbs that exit and returns the install intent started
        // from settings.
        Intent install = awaitExit(settings, () -> offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // The progress dialog is still the latest one, and it reads 100 once the whole file has
        // arrived.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.nt.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void aMandatoryUpdateStartsAtOnceAndAFailedOneOffersARetry() throws Exception {
        // The URL names a file the server lacks, and the update is mandatory, so the download
        // starts without an offer and then fails.
        app.put("Version", "2.0").put("DownloadUrl", "http://downloads.example:8180/app/missing.apk")
                .put("MandatoryUpdate", "true");
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.rl_version_check).performClick();
        // Checks the exact class rather than instanceof, because ProgressDialog extends
        // AlertDialog; only the plain failure alert matches.
        await(() -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class);
        List<Dialog> shown = ShadowDialog.getShownDialogs(); // loading, download (no way out), failure
        // The second-to-last dialog is the download one and cannot be cancelled. The last one
        // carries the download-failed message.
        assertFalse(shadowOf(shown.get(shown.size() - 2)).isCancelable());
        assertEquals(ctx.getText(R.string.dialog_downfailed_msg), shadowOf((AlertDialog) shown.get(shown.size() - 1)).getMessage());
    }

    @Test
    public void noticeSwitchesAreKeptAndUsedByNotifications() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.msg_setting).performClick();
        NoticeActivity notice = s.next(NoticeActivity.class);
        // Each tap turns a switch off, and each is stored as 0 in the local settings row.
        notice.findViewById(R.id.shake).performClick();
        notice.findViewById(R.id.voice).performClick();
        assertEquals(0, DBManager.instance(ctx).getMySettingDb().queryIsLocalDb().getShake());
        assertEquals(0, DBManager.instance(ctx).getMySettingDb().queryIsLocalDb().getVoice());

        // The control is created before the event is posted, and the test expects the received
        // message to come out as a notification.
        NotificationControl.getInstance(ctx);
        MessageInfo info = new MessageInfo();
        info.setToJid("10002");
        info.setToName("李娜");
        info.setMessageType(8);
        info.setTitle("周会");
        EventBus.getDefault().post(new IChatEvent(info, IChatEvent.MsgType.on_receive));
        Notification shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // Masks out the two flags: with both switches off, the notification's defaults hold
        // neither sound nor vibration.
        assertEquals(0, shown.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    }

    @Test
    public void assistantClearsChatsAndCaches() throws Exception {
        SettingActivity settings = openSettings();
        MessageInfo message = new MessageInfo();
        message.setId("m1");
        message.setToJid("10002");
        message.setContent("你好");
        message.setMessageType(1);
        // One message to 10002, so both the recent-chat list and the chat with 10002 have a row to
        // clear.
        DBManager.instance(ctx).getMessageInfoDb().insertOneNotifyMessage(message);
        File image = new File(FileUtils.getResourceImages(), "a.jpg");
        // Writes 1024 * 1024 zero bytes, which the assistant shows as 1.00MB. After clearing, it
        // shows 0.00M and the file is gone.
        Files.write(image.toPath(), new byte[1024 * 1024]);

        settings.findViewById(R.id.common_setting).performClick();
        AssistantActivity assistant = s.next(AssistantActivity.class);
        TextView images = assistant.findViewById(R.id.tv_cache_img_size);
        assertEquals("1.00MB", images.getText().toString());
        confirm(assistant, R.id.rl_clear_cache_img);
        assertEquals("0.00M", images.getText().toString());
        assertFalse(image.exists());

        List<MessageInfo> list = new ArrayList<>();
        // Clearing the chat list empties the recent list but keeps the message itself, so the chat
        // with 10002 still has one row.
        confirm(assistant, R.id.rl_clear_chat_list);
        DBManager.instance(ctx).getMessageInfoDb().queryMessageRecentlyMessageList(list);
        assertTrue(list.isEmpty());
        DBManager.instance(ctx).getMessageInfoDb().queryChatMessageListByOtherJid(list, "10002", 0);
        assertEquals(1, list.size());
        // The query fills the passed list, so the list is emptied before reuse; the next check
        // then sees only the new result.
        list.clear();
        // Clearing all chats also removes the stored messages.
        confirm(assistant, R.id.rl_clear_all_chat);
        DBManager.instance(ctx).getMessageInfoDb().queryChatMessageListByOtherJid(list, "10002", 0);
        assertTrue(list.isEmpty());
    }

    /**
     * Taps a row, then the yes button of the dialog the tap shows. This assumes the dialog appears
     * during the click.
     */
    private static void confirm(AssistantActivity assistant, int row) {
        assistant.findViewById(row).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
    }

    @Test
    public void exitLogsOut() throws Exception {
        SettingActivity settings = openSettings();
        // Exit stops ConnectionService, clears DBManager's static instance, starts LoginActivity
        // and finishes settings.
        settings.findViewById(R.id.btn_exit).performClick();
        assertEquals("com.nt.service.ConnectionService",
                shadowOf(settings.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(ReflectionHelpers.getStaticField(DBManager.class, "instance"));
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void filesAreDownloadedThenOpened() throws Exception {
        Intent intent = new Intent(ctx, DownLoadActivity.class); // as ClusterFileActivity opens a group file
        intent.putExtra("fileUrl", "http://imfile.corp.example:8180/group/g1001/review-notes.txt");
        intent.putExtra("fileName", "review-notes.txt");
        // fileSize is passed as a string, and the saved file must end up exactly 130 bytes long.
        // The same intent is reused below, so extras not overwritten carry over.
        intent.putExtra("fileSize", "130");
        assertEquals("text/plain", download(intent).getType());
        assertEquals(130, new File(FileUtils.getFilePath(), "review-notes.txt").length());

        intent.putExtra("fileUrl", "http://downloads.example:8180/app/nt-im-2.0.apk"); // as ChatActivity opens a file message
        intent.putExtra("fileName", "nt-im-2.0.apk");
        // from is set only here, and it stays on the intent for the missing-file case too.
        intent.putExtra("from", 2);
        assertEquals("application/vnd.android.package-archive", download(intent).getType());

        intent.putExtra("fileUrl", "http://imfile.corp.example:8180/group/g1001/none.txt");
        // A file the server lacks makes the screen show a toast and finish instead of opening
        // anything.
        DownLoadActivity missing = s.open(DownLoadActivity.class, intent);
        await(missing::isFinishing);
        assertEquals("文件下载失败", ShadowToast.getTextOfLatestToast());
    }

    /** What the download screen opens once its progress is full. */
    private Intent download(Intent intent) throws Exception {
        DownLoadActivity download = s.open(DownLoadActivity.class, intent);
        // peek leaves the started intent in place, so polling does not consume it;
        // getNextStartedActivity takes it afterwards.
        await(() -> shadowOf(download).peekNextStartedActivity() != null);
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress_bar)).getProgress());
        Intent open = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.nt.fileprovider", open.getData().getAuthority());
        return open;
    }
}
