/*
 * Drives WebViewActivity and its related screens through the WebSession rule: log in, open an
 * entry from the apps tab or from an explicit intent, let the page load, then call the Java
 * objects registered as JavaScript interfaces directly, as page script would, and check the URLs,
 * intents, toasts and views that result. Portal pages register "bridge" (JavaScriptInter) and the
 * mail page registers "bridgeOA" (JavaScriptInterOA), never both. Results from other activities,
 * such as the file picker and the scanner, are fed back with receiveResult. back() idles the
 * looper and then sends a back key, so the back type set earlier through the bridge decides
 * whether the activity finishes or the page gets a javascript call.
 */
package com.nt.web;

import static com.nt.AppSession.await;
import static com.nt.AppSession.fetch;
import static com.nt.AppSession.idle;
import static com.nt.web.WebSession.load;
import static com.nt.web.WebSession.showCode;
import static com.nt.web.WebSession.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nt.R;
import com.nt.activity.DownLoadActivity;
import com.nt.activity.LoginActivity;
import com.nt.activity.MainActivity;
import com.nt.activity.ShowImageActivity;
import com.nt.conmon.Constants;
import com.nt.scan.ScanActivity;
import com.nt.utils.SPUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Portal pages in WebViewActivity, their bridges, the sign-on apps and the workflow sub-pages. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    @Rule
    public final WebSession s = new WebSession();

    @Test
    public void portalPageFromTheAppsTab() throws Exception {
        MainActivity main = s.login("10001").main();
        WebViewActivity web = page(s.open(s.appsTab(main), "通知公告"));
        WebView view = web.findViewById(R.id.web_view);
        // The page URL starts with the portal path and the logged-in account's empno; the rest of
        // the query follows the '&'.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://portal.example/portal/getMoreAnno?empno=10001&"));
        // The title is checked only after load, because it follows the loaded page.
        load(view);
        assertEquals("通知公告", text(web, R.id.tv_title));
        assertNull(shadowOf(view).getJavascriptInterface("bridgeOA"));
        JavaScriptInter bridge = (JavaScriptInter) shadowOf(view).getJavascriptInterface("bridge");
        bridge.put("draft", "周报");
        assertEquals("周报", bridge.get("draft"));
        bridge.remove("draft");
        // A removed key reads back as an empty string, not null.
        assertEquals("", bridge.get("draft"));
        bridge.showMsg("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        bridge.getBackType("2"); // the page goes back itself
        // With back type 2, the back key loads javascript:back() into the page and the activity
        // stays open. With type 1, the next back finishes it.
        back(web);
        assertEquals("javascript:back()", shadowOf(view).getLastLoadedUrl());
        assertFalse(web.isFinishing());
        bridge.getBackType("1");
        back(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void workflowPageUploadsAndOpensItsSubPages() throws Exception {
        MainActivity main = s.login("10002").main();
        WebViewActivity web = page(s.open(s.appsTab(main), "我的待办"));
        WebView view = web.findViewById(R.id.web_view);
        load(view);
        assertEquals("我的待办", text(web, R.id.tv_title));
        // This app's page shows the extra right-hand button.
        assertEquals(View.VISIBLE, web.findViewById(R.id.new_right).getVisibility());
        JavaScriptInter bridge = (JavaScriptInter) shadowOf(view).getJavascriptInterface("bridge");
        bridge.getBackType("1");
        // The idle lets whatever the bridge queued on the main looper run before the right icon is
        // checked.
        idle();
        assertEquals(View.VISIBLE, web.findViewById(R.id.iv_right).getVisibility());

        // Tapping the title opens a two-entry popup. Picking the first entry dismisses it and
        // starts a new page with app code 035 and the new-work URL for the same account.
        web.findViewById(R.id.tv_title).performClick();
        PopupWindow menu = shadowOf(s.app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals("新建工作", text(menu.getContentView(), R.id.tv_first));
        assertEquals("工作查询", text(menu.getContentView(), R.id.tv_second));
        menu.getContentView().findViewById(R.id.ll_first).performClick();
        assertFalse(menu.isShowing());
        Intent sub = shadowOf(web).getNextStartedActivity();
        assertEquals("035", sub.getStringExtra("appCode"));
        assertTrue(sub.getStringExtra("url").startsWith("https://portal.example/portal/toNewWork?empno=10002&"));

        // the page's upload: the system picker's file goes to the workflow's attachments, the page gets the answer
        bridge.uploadFile("0", "7", "3", "2");
        // uploadFile asked for the system picker, and pick answers it. The upload runs
        // asynchronously, and the page learns the result through a javascript: URL that carries
        // the URL-encoded file name.
        pick(web, "审批意见.txt");
        await(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:successUploadAttach("));
        assertTrue(shadowOf(view).getLastLoadedUrl().contains(URLEncoder.encode("审批意见.txt", "UTF-8")));

        web.findViewById(R.id.new_right).performClick(); // a new work in this page
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://portal.example/portal/toNewWork?empno=10002&"));
        load(view);
        // The same activity now shows the new-work page, and the title follows it.
        assertEquals("新建工作", text(web, R.id.tv_title));
    }

    @Test
    public void mailPageAttachesAPickedFileAndScans() throws Exception {
        MainActivity main = s.login("10001").main();
        main.findViewById(R.id.ib_head_email).performClick();
        WebViewActivity web = page(shadowOf(main).getNextStartedActivity());
        WebView view = web.findViewById(R.id.web_view);
        // The mail address is built from BASE_EAML_URL with the account's empno.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(Constants.BASE_EAML_URL + "/oa/pda/email/index.jsp?empno=10001&"));
        load(view);
        assertEquals(View.VISIBLE, web.findViewById(R.id.tv_key_reading).getVisibility()); // 收件箱: all read
        // The mail page registers only bridgeOA.
        assertNull(shadowOf(view).getJavascriptInterface("bridge"));
        JavaScriptInterOA bridge = (JavaScriptInterOA) shadowOf(view).getJavascriptInterface("bridgeOA");

        // getFileUrl opens the picker. The picked file is uploaded, and the page is told through
        // evaluateJavascript, not loadUrl, with an adFile call.
        bridge.getFileUrl();
        pick(web, "会议纪要.txt");
        await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).startsWith("adFile("));
        // Splitting the adFile call on double quotes puts its first quoted argument at index 1 and
        // the second, the file name, at index 3. Fetching the stored file under those two values
        // must return the very text pick wrote, proving the upload reached the file center.
        String[] added = shadowOf(view).getLastEvaluatedJavascript().split("\"");
        assertEquals("会议纪要.txt", added[3]);
        assertEquals("纪要", fetch(Constants.BASE_FILE_URL + "/fileCenter/upload/" + added[1] + "/"
                + URLEncoder.encode(added[3], "UTF-8")));

        bridge.showScan();
        // showScan starts the scanner for a result. The test opens that intent, shows it a code,
        // waits for it to finish, and passes its result back, which must reach the page as a
        // quoted callBackJS argument.
        ShadowActivity.IntentForResult asked = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), asked.intent.getComponent().getClassName());
        ScanActivity scanner = s.open(ScanActivity.class, asked.intent);
        showCode(scanner, "EQ-2024-0815");
        await(scanner::isFinishing);
        shadowOf(web).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:callBackJS(\"EQ-2024-0815\")", shadowOf(view).getLastEvaluatedJavascript());

        bridge.emailBack("8");
        // After emailBack("8"), the back key makes the page step back with previousStep() instead
        // of closing.
        back(web);
        assertEquals("javascript:previousStep()", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void signOnAppOpensWithTheLookedUpKey() throws Exception {
        MainActivity main = s.login("10004").main();
        ListView apps = s.appsTab(main);
        // Tapping the entry in the apps list returns the intent it started.
        Intent salary = s.open(apps, "工资条");
        Uri url = Uri.parse(salary.getStringExtra("url"));
        assertTrue(url.toString().startsWith(Constants.BASE_SALARY_URL + "/?fNumber="));
        // Only the shape of the looked-up key is checked: 32 lowercase hex characters.
        assertTrue(url.getQueryParameter("fNumber").matches("[0-9a-f]{32}"));
        WebViewActivity web = page(salary);
        load(web.findViewById(R.id.web_view));
        assertEquals("工资条", text(web, R.id.tv_title));

        // no key for an account the portal does not know: nothing opens
        SPUtils.put(main, "account_username", "19999");
        // The stored account name is switched before the tap, so the key lookup runs for an
        // account the portal does not know.
        tap(apps, "工资条");
        // There is no event to wait for when nothing happens, so the loop idles for about one
        // second (20 x 50 ms) to let any asynchronous lookup finish before asserting that no
        // activity started.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pageOpenedWithoutAppCodeAndTheBridgesOpeners() throws Exception {
        s.login("10001");
        // as a chat's link opens it: a title, no app code
        Intent link = new Intent(s.app, WebViewActivity.class)
                .putExtra("title", "详情").putExtra("url", "https://portal.example/portal/getMoreAnno?id=8");
        WebViewActivity web = page(link);
        load(web.findViewById(R.id.web_view));
        // The title shown is the loaded page's, not the intent's title extra.
        assertEquals("通知公告", text(web, R.id.tv_title));
        // Without an app code, the first back already finishes the activity.
        back(web);
        assertTrue(web.isFinishing());

        // putExtra changes link itself, so this intent also keeps the earlier title and URL, now
        // with from=1 and app code 037 added.
        web = page(link.putExtra("from", 1).putExtra("appCode", "037"));
        JavaScriptInter bridge = (JavaScriptInter) shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("bridge");
        // downLoadUrl chooses by the URL's extension: png opens the image viewer, mp4 the video
        // player, and anything else DownLoadActivity. The bare file name of the last call gives
        // the error toast and starts nothing; otherwise its intent would be the first one popped
        // below.
        bridge.downLoadUrl("https://portal.example/files/plan.png", "plan.png", "10001");
        bridge.downLoadUrl("https://portal.example/files/intro.mp4", "intro.mp4", "10001");
        bridge.downLoadUrl("https://portal.example/files/plan.docx", "plan.docx", "12KB");
        bridge.downLoadUrl("plan.docx", "plan.docx", "12KB");
        idle();
        assertEquals("打开链接有误", ShadowToast.getTextOfLatestToast());
        Intent file = shadowOf(web).getNextStartedActivity(); // the latest first
        Intent video = shadowOf(web).getNextStartedActivity();
        Intent image = shadowOf(web).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("https://portal.example/files/plan.png", image.getStringExtra("url"));
        assertEquals(DownLoadActivity.class.getName(), file.getComponent().getClassName());
        // from=1 is passed on from the page's own intent; the default of 0 would show a missing
        // extra.
        assertEquals("https://portal.example/files/plan.docx plan.docx 12KB 1", file.getStringExtra("fileUrl") + " "
                + file.getStringExtra("fileName") + " " + file.getStringExtra("fileSize") + " " + file.getIntExtra("from", 0));

        VideoViewActivity player = s.open(VideoViewActivity.class, video);
        ShadowVideoView screen = shadowOf((VideoView) player.findViewById(R.id.videoview));
        assertEquals("https://portal.example/files/intro.mp4", screen.getVideoURIString());
        // START means the player called start on the URI it was given.
        assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());
        back(player);
        assertTrue(player.isFinishing());

        // closeCurrentToLogin starts LoginActivity, and closeWindow finishes the page.
        bridge.closeCurrentToLogin();
        assertEquals(LoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        bridge.closeWindow();
        assertTrue(web.isFinishing());
    }

    @Test
    public void onlyTheOpenedSiteGetsTheCameraAndMicrophone() throws Exception {
        s.login("10001");
        WebViewActivity web = page(new Intent(s.app, WebViewActivity.class)
                .putExtra("title", "会议").putExtra("url", "https://portal.example/portal/getMoreAnno?id=8"));
        WebChromeClient chrome = shadowOf((WebView) web.findViewById(R.id.web_view)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The fake requests record either a grant with the number of resources or a denial. Only
        // the origin of the page that was opened gets both capture resources.
        for (String origin : new String[] {"https://portal.example/", "https://ads.example/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                @Override
                public String[] getResources() {
                    return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
                }

                @Override
                public void grant(String[] resources) {
                    answers.add(origin + " " + resources.length);
                }

                @Override
                public void deny() {
                    answers.add(origin + " denied");
                }
            });
        }
        assertEquals("[https://portal.example/ 2, https://ads.example/ denied]", answers.toString());
    }

    @Test
    public void anAudioResourcePlaysTheTrackItIsOpenedWith() throws Exception {
        String track = "https://portal.example/files/briefing.mp3";
        // Robolectric's MediaPlayer has to have media info registered for a source before it can
        // prepare it; here the duration is 95,000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(95_000, 0));
        ResourceAudioActivity audio = s.open(ResourceAudioActivity.class,
                new Intent(s.app, ResourceAudioActivity.class).putExtra("path", track));
        // The progress bar is hidden once the track is prepared, and only then are the duration
        // fields set.
        await(() -> audio.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // 95,000 ms is 95 s, or 1 min 35 s, shown as 00:01:35; the seek bar's maximum is the
        // duration in milliseconds.
        assertEquals("00:01:35", text(audio, R.id.music_longth));
        assertEquals(95_000, ((SeekBar) audio.findViewById(R.id.seekbar)).getMax());
    }

    private WebViewActivity page(Intent intent) {
        return s.open(WebViewActivity.class, intent);
    }

    /** The system file picker (the host's part) answers with a file the user picked. */
    private static void pick(Activity web, String name) throws Exception {
        // Takes the pending picker request and checks it is ACTION_GET_CONTENT. It then writes a
        // small UTF-8 file into the app's files directory and answers RESULT_OK with that file's
        // Uri.
        ShadowActivity.IntentForResult picker = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File file = new File(web.getFilesDir(), name);
        Files.write(file.toPath(), "纪要".getBytes(StandardCharsets.UTF_8));
        shadowOf(web).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void back(Activity activity) {
        // Idling first lets changes that bridge calls queued on the main looper, such as the back
        // type, take effect before the key is handled.
        idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String text(Activity activity, int id) {
        // Looks up the view through the window's decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Used for popup content views as well as activity views.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
