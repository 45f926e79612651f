/*
 * Exercises the app's HTTP layer against a MockWebServer on localhost: the callback-based
 * OkHttpUtils builder in com.nt.http, the GetInterFace calls built on it, and the blocking JSON
 * post in com.nt.utils.OkHttpUtils. Callbacks record into one shared events list and tag each
 * entry with " OFF MAIN" when it ran off the main looper. awaitEvent pumps the Robolectric main
 * looper until an expected entry appears. MockWebServer answers in the order responses were
 * queued, so each test enqueues its responses before it sends requests, and the server is shut
 * down after every test.
 */
package com.nt.http;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nt.conmon.Constants;
import com.nt.conmon.GetInterFace;
import com.nt.http.callback.FileCallBack;
import com.nt.http.callback.StringCallback;
import com.nt.utils.StringHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Requests go through App's client to a local server (getIPs: the stand-in on im.corp.example, 127.0.0.1 by stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    /**
     * A fresh folder for each test, removed afterwards, for upload sources and download targets.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so every test starts with its own server and an
     * empty events list.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void awaitEvent(String last) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each round
        // so callbacks posted there run. On timeout it simply returns, and the assertions that
        // follow report the failure.
        for (int i = 0; i < 500 && !events.contains(last); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String mainThread() {
        // Returns an empty suffix on the main thread, so the expected event strings stay plain.
        return Looper.myLooper() == getMainLooper() ? "" : " OFF MAIN";
    }

    @Test
    public void getIPsDeliversOnMainThreadAndErrorsOnServerFailure() throws Exception {
        standin.StandIn.startOnce(); // getIPs' fixed host im.corp.example:8082
        // This 500 is meant for the second request below. getIPs goes to its own fixed host, not
        // to this server.
        server.enqueue(new MockResponse().setResponseCode(500));
        StringCallback callback = new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                events.add("before" + mainThread());
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                events.add("error" + mainThread());
            }

            @Override
            public void onResponse(String response, int id) {
                events.add(response + mainThread());
            }

            @Override
            public void onAfter(int id) {
                events.add("after" + mainThread());
            }
        };
        GetInterFace getInterFace = new GetInterFace(RuntimeEnvironment.getApplication());
        getInterFace.getIPs(callback);
        // onBefore has already run, synchronously inside getIPs and on the main thread, before any
        // response arrives.
        assertEquals("[before]", events.toString());
        awaitEvent("after");
        // Before, the response body, after. An error would take index 1 instead, and the JSON
        // parse on the next lines would fail.
        assertEquals(3, events.size());
        assertEquals("after", events.get(2));
        assertEquals(1, new JSONObject(events.get(1)).getInt("code")); // the stand-in's start-up answer

        // The same callback is reused, so the list is cleared before the second request.
        events.clear();
        OkHttpUtils.get().url(server.url("/im-business/authentication/getServiceAddressMoblie").toString())
                .addParams("type", "android").build().execute(callback);
        awaitEvent("after");
        // A 500 status goes to onError, not onResponse, and onAfter still follows.
        assertEquals("[before, error, after]", events.toString());
        assertEquals("android", server.takeRequest().getRequestUrl().queryParameter("type"));
    }

    @Test
    public void directLoginSendsThePasswordHashInTheBodyNotTheAddress() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        String base = Constants.BASE_IM_URL;
        // BASE_IM_URL is a mutable static. It is pointed at the mock server with its trailing
        // slash removed so the path appends cleanly, and the finally block restores it even if
        // getLogin throws. Restoring right after the call works because the URL is read while the
        // request is built, before the asynchronous send.
        Constants.BASE_IM_URL = server.url("").toString().replaceAll("/$", "");
        try {
            new GetInterFace(RuntimeEnvironment.getApplication()).getLogin("10001", "Zw123456", new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                }

                @Override
                public void onResponse(String response, int id) {
                }
            });
        } finally {
            Constants.BASE_IM_URL = base;
        }
        RecordedRequest request = server.takeRequest();
        // A POST whose request line carries no query string, so the credentials cannot be in the
        // address.
        assertEquals("POST /im-business/authentication/userLoginAuthapp", request.getRequestLine().replace(" HTTP/1.1", ""));
        // A form-encoded body holding the account and the MD5 of the password as produced by
        // StringHelper.md5, never the plain password.
        assertEquals("account=10001&passwords=" + StringHelper.md5("Zw123456"), request.getBody().readUtf8());
    }

    @Test
    public void multipartPostCarriesParamsAndFile() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "file-content".getBytes("UTF-8"));
        server.enqueue(new MockResponse().setBody("{\"status\":true}"));
        String body = OkHttpUtils.post().url(server.url("/up").toString()).addParams("empNo", "42")
                .addFile("file", "a.txt", file).build().execute().body().string();
        assertEquals("{\"status\":true}", body);
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String sent = request.getBody().readUtf8();
        // The body is passed as the assertion message so a failure shows what was actually sent.
        // Each part must carry its form name, and the file part also its filename.
        assertTrue(sent, sent.contains("name=\"empNo\"") && sent.contains("42"));
        assertTrue(sent, sent.contains("name=\"file\"; filename=\"a.txt\"") && sent.contains("file-content"));
    }

    @Test
    public void fileCallBackWritesFileAndReportsProgress() throws Exception {
        // A new char array is all NUL characters; replacing them gives a 10000-character body of
        // 'x', whose length is compared with the written file.
        server.enqueue(new MockResponse().setBody(new String(new char[10000]).replace('\0', 'x')));
        final List<Float> progress = new ArrayList<>();
        // A one-element array lets the anonymous callback hand its result back, since the local it
        // writes to must be effectively final.
        final File[] result = new File[1];
        // The test never creates the "down" directory, so the download path has to produce it.
        String dir = new File(tmp.getRoot(), "down").getPath();
        OkHttpUtils.get().url(server.url("/f").toString()).build().execute(new FileCallBack(dir, "f.bin") {
            @Override
            public void inProgress(float p, long total, int id) {
                progress.add(p);
                events.add("progress" + mainThread());
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                events.add("error");
            }

            @Override
            public void onResponse(File file, int id) {
                result[0] = file;
                events.add("done");
            }
        });
        awaitEvent("done");
        assertEquals(new File(dir, "f.bin"), result[0]);
        assertEquals(10000, result[0].length());
        // Progress must be reported at least once and never off the main thread.
        assertTrue(events.toString(), !events.contains("progress OFF MAIN") && events.contains("progress"));
        // The last progress value must be exactly 1 (delta 0), meaning the whole body was counted.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void jsonPostSendsTokenAndMapsStatus() throws Exception {
        // Three responses for the three posts below, used in this order: success, 401, 500.
        server.enqueue(new MockResponse().setBody("{\"code\":\"000000\"}"));
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(500));
        String url = server.url("/newPda/app/user/security/status").toString();
        JSONObject body = new JSONObject().put("userNo", "u1");
        // On success the post returns the raw body string.
        assertEquals("{\"code\":\"000000\"}", com.nt.utils.OkHttpUtils.post(url, body, "tok"));
        RecordedRequest request = server.takeRequest();
        assertEquals("tok", request.getHeader("H-Token"));
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"userNo\":\"u1\"}", request.getBody().readUtf8());
        // A 401 comes back as the string "401", and with a null token no H-Token header is sent.
        assertEquals("401", com.nt.utils.OkHttpUtils.post(url, body, null));
        assertNull(server.takeRequest().getHeader("H-Token"));
        // A 500 yields null rather than a status string.
        assertNull(com.nt.utils.OkHttpUtils.post(url, body, null));
    }

    @Test
    public void cookieJarSendsBackServerCookie() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/"));
        server.enqueue(new MockResponse());
        // Both calls go through one shared client, whose cookie jar keeps the cookie set by /a and
        // attaches it to /b. The first request carries no cookie, so the jar starts empty here.
        OkHttpUtils.get().url(server.url("/a").toString()).build().execute().close();
        OkHttpUtils.get().url(server.url("/b").toString()).build().execute().close();
        assertNull(server.takeRequest().getHeader("Cookie"));
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));
    }
}
