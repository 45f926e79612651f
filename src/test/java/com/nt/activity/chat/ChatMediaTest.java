/*
 * Each test opens a chat from a logged-in, online session and presses a media button. It then
 * plays the device's side, either by answering the started intent with receiveResult or by writing
 * the file a camera or microphone would leave. It waits until every message row is marked SUCCESS.
 * Each row in `list` carries its MessageInfo as the view tag, which sent() and the asserts read.
 * s.received() gives what reached the peer, and data() unpacks it. Gallery is registered under the
 * "media" authority for tests that browse pictures, and it serves the static photos list.
 */
package com.nt.activity.chat;

import static com.nt.AppSession.A;
import static com.nt.AppSession.B;
import static com.nt.AppSession.await;
import static com.nt.AppSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nt.AppSession;
import com.nt.R;
import com.nt.activity.CameraActivity;
import com.nt.activity.ChatActivity;
import com.nt.activity.DownLoadActivity;
import com.nt.activity.SendPictureActivity;
import com.nt.activity.ShowImageActivity;
import com.nt.activity.VideoPlayerActivity;
import com.nt.application.App;
import com.nt.audioplayer.AudioPlayer;
import com.nt.bean.MessageInfo;
import com.nt.camera.Camera2RecordActivity;
import com.nt.conmon.Constants;
import com.nt.event.MessageStatus;
import com.nt.utils.FileUtils;
import com.nt.view.HorizontalListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Pictures, voice, video and files in a chat with 10002 (a bare engine). The device's
 * parts are Robolectric's or played here: the gallery (a media provider), the camera apps, the
 * microphone (it fills the recording file), the video decoder and the player.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    /**
     * Uploaded content URLs begin with this prefix. Local paths and failed uploads do not.
     */
    private static final String UPLOADED = "http://127.0.0.1:8180/fileCenter/upload/";
    @Rule
    public final AppSession s = new AppSession();
    private ChatActivity chat;
    private LinearLayout list;

    @Before
    public void openChat() throws Exception {
        // The list is static and outlives each test, so it is emptied first.
        Gallery.photos.clear();
        // A mounted external storage lets the app write pictures, recordings and downloads there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        s.login(A).online().peer(B);
        // Granted up front, so no permission request stops the buttons under test.
        shadowOf(App.instance).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.MODIFY_AUDIO_SETTINGS");
        chat = s.chat(B, "李娜", 0);
        list = chat.findViewById(R.id.list);
    }

    @Test
    public void picturesFromTheAlbumStripAreUploadedAndOpenFullSize() throws Exception {
        // Ten photos, one more than the selection limit.
        for (int i = 0; i < 10; i++) {
            Gallery.photos.add(photo("IMG_" + i + ".png").getPath());
        }
        // Registered after the list is filled. Opening the album strip queries this provider.
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        chat.findViewById(R.id.ib_album).performClick();
        HorizontalListView strip = chat.findViewById(R.id.multi_select_pic);
        assertEquals(10, strip.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            // All ten are clicked. The first nine are selected, the tenth brings the limit toast,
            // and the strip still lists all ten.
            strip.performItemClick(strip.getAdapter().getView(i, null, strip), i, i);
        }
        assertEquals("最多只能选择9张图片", ShadowToast.getTextOfLatestToast()); // the tenth is refused
        assertEquals("发送(9/9)", ((TextView) chat.findViewById(R.id.send_pic)).getText().toString());
        assertEquals(10, strip.getAdapter().getCount());

        chat.findViewById(R.id.send_pic).performClick();
        // Waits until nine rows exist and the server has taken each one.
        await(() -> sent(9));
        MessageInfo first = (MessageInfo) list.getChildAt(0).getTag();
        assertTrue(first.getImgContent(), first.getImgContent().startsWith(UPLOADED));
        // The peer's copy carries the uploaded URL too, not a local path.
        assertTrue(data(s.received()).getString("imgContent").startsWith(UPLOADED));
        list.getChildAt(0).findViewById(R.id.image).performClick();
        // The full-size viewer gets the same URL the row holds.
        assertEquals(first.getImgContent(), s.next(ShowImageActivity.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void pictureFromTheGalleryOrTheCameraIsSentFromItsPreview() throws Exception {
        Gallery.photos.add(photo("IMG_1.png").getPath());
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        chat.findViewById(R.id.ib_album).performClick();
        chat.findViewById(R.id.album).performClick(); // from the system's gallery
        SendPictureActivity preview = s.next(SendPictureActivity.class);
        // asked() returns the pick intent the preview started for a result.
        Intent pick = asked(preview);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked URI lies under the "media" authority, so the app resolves it through Gallery.
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        preview.findViewById(R.id.send).performClick();
        // The preview closes as soon as send is tapped.
        assertTrue(preview.isFinishing());
        await(() -> sent(1));

        chat.findViewById(R.id.ib_camera).performClick();
        preview = s.next(SendPictureActivity.class);
        // The camera button starts the preview first and the camera screen from it, in that order.
        CameraActivity camera = s.next(CameraActivity.class);
        Intent capture = asked(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the camera app takes the photo
        // The camera's output URI path is mapped onto external storage by dropping its leading
        // "/external". For example, "/external/x.png" becomes x.png under the external storage
        // directory.
        Files.copy(Paths.get("src/main/res/drawable/f001.png"), new File(Environment.getExternalStorageDirectory(),
                output.getPath().replaceFirst("/external", "")).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        // The camera's result is handed back to the preview by hand, since the shadows do not
        // route results between activities.
        shadowOf(preview).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        preview.findViewById(R.id.send).performClick();
        await(() -> sent(2));
        assertTrue(((MessageInfo) list.getChildAt(1).getTag()).getImgContent().startsWith(UPLOADED));
    }

    @Test
    public void voiceIsRecordedWhileHeldSentOnReleaseAndPlays() throws Exception {
        // Every media source reports a 2000 ms duration, so the player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        chat.findViewById(R.id.ib_sound).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_recording).getVisibility());
        View hold = chat.findViewById(R.id.ib_recording);
        touch(hold, MotionEvent.ACTION_DOWN, 0);
        // Releasing at once is too short a recording and brings that toast.
        touch(hold, MotionEvent.ACTION_UP, 0);
        assertEquals(chat.getString(R.string.record_small), ShadowToast.getTextOfLatestToast());
        touch(hold, MotionEvent.ACTION_DOWN, 0);
        // Moving 300 px away while holding cancels the recording.
        touch(hold, MotionEvent.ACTION_MOVE, 300); // slid away
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        touch(hold, MotionEvent.ACTION_UP, 300);

        touch(hold, MotionEvent.ACTION_DOWN, 0);
        // The recorder is reached by reflection to learn the output path the app chose.
        Object recorder = field(field(chat, "mAudioRecorderUtils"), "mMediaRecorder"); // the microphone fills its file
        // A few bytes are written so the recorded file is not empty.
        Files.write(Paths.get(shadowOf((MediaRecorder) recorder).getOutputPath()), "#!AMR\n0123456789".getBytes(StandardCharsets.US_ASCII));
        // About 1.2 s of both real and looper time pass, so the row shows a length of "1".
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        touch(hold, MotionEvent.ACTION_UP, 0);
        await(() -> sent(1));
        assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.sound_time)).getText().toString());
        JSONObject got = data(s.received());
        assertTrue(got.toString(), got.getString("audioLong").equals("1") && got.getString("audioContent").startsWith(UPLOADED));
        list.getChildAt(0).findViewById(R.id.layout_content).performClick();
        String url = ((MessageInfo) list.getChildAt(0).getTag()).getAudioContent();
        // Tapping the row starts playback through the shared AudioPlayer on the row's audio URL.
        await(() -> AudioPlayer.getInstance().getPlayState() == AudioPlayer.PlayerState.PLAYING);
        assertEquals(url, AudioPlayer.getInstance().getPlayingUrl());
    }

    @Test
    public void shortVideoOrPhotoFromTheCameraIsSentAndTheVideoPlays() throws Exception {
        chat.findViewById(R.id.ib_video).performClick();
        Intent record = asked(chat);
        assertEquals(Camera2RecordActivity.class.getName(), record.getComponent().getClassName());
        // The clip sits in the app's video directory, where the record screen would leave it.
        File video = new File(FileUtils.getResourceVideos(), "VID_1.mp4"); // what the camera recorded
        Files.write(video.toPath(), "....ftypmp42".getBytes(StandardCharsets.US_ASCII));
        // A frame at time 1 lets the app make a thumbnail from the clip.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(chat).receiveResult(record, Camera2RecordActivity.RESULT_VIDEO,
                new Intent().putExtra("videoPath", video.getPath()).putExtra("videoLong", "3"));
        await(() -> sent(1));
        MessageInfo clip = (MessageInfo) list.getChildAt(0).getTag();
        // The thumbnail is uploaded as a .jpg and shown as the row's image.
        assertTrue(clip.getImgContent().startsWith(UPLOADED) && clip.getImgContent().endsWith(".jpg"));
        JSONObject got = data(s.received());
        // A video message has type 6, and the clip's uploaded URL travels in audioContent.
        assertTrue(got.toString(), got.getInt("messageType") == 6 && got.getString("audioContent").startsWith(UPLOADED));
        list.getChildAt(0).findViewById(R.id.iv_play_video).performClick();
        String played = s.next(VideoPlayerActivity.class).getIntent().getStringExtra(VideoPlayerActivity.VIDEO_PATH);
        // The player gets a local path whose first line ends with the marker written above, so the
        // clip's bytes arrived intact.
        assertTrue(Files.readAllLines(Paths.get(played)).get(0).endsWith("ftypmp42"));

        chat.findViewById(R.id.ib_video).performClick(); // a photo this time
        record = asked(chat);
        // RESULT_IMAGE is the photo branch of the same record screen, carrying a picture path.
        shadowOf(chat).receiveResult(record, Camera2RecordActivity.RESULT_IMAGE, new Intent().putExtra("videoImgUrl", photo("IMG_2.png").getPath()));
        await(() -> sent(2));
        assertTrue(((MessageInfo) list.getChildAt(1).getTag()).getImgContent().startsWith(UPLOADED));
    }

    @Test
    public void fileFromThePickerIsSentAndOpensForDownload() throws Exception {
        chat.findViewById(R.id.ib_file).performClick();
        Intent pick = asked(chat);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri doc = Uri.parse("content://com.android.providers.downloads.documents/document/report.pdf");
        // The stream is registered for the document URI so the app can read the picked file.
        shadowOf(s.app.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("%PDF-1.4 周报".getBytes(StandardCharsets.UTF_8)));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
        await(() -> sent(1));
        View bubble = list.getChildAt(0);
        // The bubble shows the last segment of the document URI as the file name.
        assertEquals("report.pdf", ((TextView) bubble.findViewById(R.id.content)).getText().toString());
        JSONObject got = data(s.received());
        // A file message has type 20, and its uploaded URL is in fileUrl.
        assertTrue(got.toString(), got.getInt("messageType") == 20 && got.getString("fileUrl").startsWith(UPLOADED));
        bubble.performClick();
        DownLoadActivity download = s.next(DownLoadActivity.class);
        assertEquals(((MessageInfo) bubble.getTag()).getFileUrl(), download.getIntent().getStringExtra("fileUrl"));
        // Opening the download screen fetches the file into FileUtils.getFilePath().
        await(() -> new File(FileUtils.getFilePath(), "report.pdf").length() > 0);
        await(() -> shadowOf(download).getNextStartedActivity() != null); // opened once by itself
        download.findViewById(R.id.btn_down).performClick();
        // The button opens the downloaded file with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(download).getNextStartedActivity().getAction());
    }

    @Test
    public void fileWhoseUploadFailsIsMarkedFailedAndKeepsItsLocalPath() throws Exception {
        MockWebServer server = new MockWebServer();
        // One HTML answer, which the upload takes as a failure.
        server.enqueue(new MockResponse().setBody("<html>error</html>"));
        server.start();
        String upload = Constants.UPLOAD_FILE_URL;
        // Constants is static and shared across tests, so the URL is put back in finally.
        Constants.UPLOAD_FILE_URL = server.url("/upload").toString();
        try {
            chat.findViewById(R.id.ib_file).performClick();
            Intent pick = asked(chat);
            Uri doc = Uri.parse("content://com.android.providers.downloads.documents/document/report.pdf");
            shadowOf(s.app.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("%PDF-1.4 周报".getBytes(StandardCharsets.UTF_8)));
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
            // A hidden progress view means the upload attempt has ended.
            await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.GONE);
            MessageInfo file = (MessageInfo) list.getChildAt(0).getTag();
            assertEquals(MessageStatus.FAILURE, file.getStatus());
            // After the failure, fileUrl still names the local copy, which exists as a file.
            assertTrue(file.getFileUrl(), new File(file.getFileUrl()).isFile());
        } finally {
            Constants.UPLOAD_FILE_URL = upload;
            server.shutdown();
        }
    }

    /** What the screen started for a result (a picker, a camera). */
    private static Intent asked(Activity screen) {
        // A start for a result is recorded in both of Robolectric's queues. The plain record is
        // dropped so later getNextStartedActivity calls see only later starts.
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** The data of a chat message as it reached 10002. */
    private static JSONObject data(String received) throws Exception {
        // The first four characters come before the JSON. The message data lies under
        // Content.data.
        return new JSONObject(received.substring(4)).getJSONObject("Content").getJSONObject("data");
    }

    /** All rows are there and the server took each. */
    private boolean sent(int rows) {
        // Any row not yet SUCCESS gives false. Otherwise the result is true only when the row
        // count matches: with rows 9, eight rows all SUCCESS still give false until the ninth
        // arrives.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((MessageInfo) list.getChildAt(i).getTag()).getStatus() != MessageStatus.SUCCESS) {
                return false;
            }
        }
        return list.getChildCount() == rows;
    }

    /** A picture on the device (a real PNG). */
    private static File photo(String name) throws Exception {
        File file = new File(App.instance.getExternalFilesDir("DCIM"), name);
        // A copy of a drawable PNG, replacing any earlier file of the same name.
        Files.copy(Paths.get("src/main/res/drawable/f000.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The event has x 0, the given y and no meta state. idle() then lets the handlers it
        // posted run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, y, 0));
        idle();
    }

    /** The device's media store: its pictures, one album. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because the provider is registered as a new instance, while tests fill the list
         * beforehand.
         */
        static final List<String> photos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The selection, arguments and order are not used. Every photo comes back in list
            // order.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String path : photos) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // The DATA column gets the photo's path and every other column gets "Camera",
                    // so all photos fall into one album.
                    row[i] = columns[i].equals(MediaStore.Images.Media.DATA) ? path : "Camera";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
