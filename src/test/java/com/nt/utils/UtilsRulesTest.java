/*
 * Robolectric checks of three com.nt.utils helpers under inputs that can trip them: a disk-cache
 * download whose URL has capitals, a path and a query; a byte size read while the default locale
 * writes decimals with a comma; and a Des3 round trip whose cipher text must be standard Base64.
 * The two tests that change shared state, the mock server and the JVM's default locale, undo it in
 * a finally block.
 */
package com.nt.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /** The cache key comes from MD5Util; DiskLruCache rejects keys outside [a-z0-9_-]. */
    @Test
    public void diskCacheStoresAUrlAndFindsItAgain() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("cached body"));
        server.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            // Capitals, slashes and a query in the URL: the key derived from it must still be
            // accepted for the store to return 1 and for the path lookup to reach the same file.
            String url = server.url("/Files/Report.PDF?v=1").toString();
            assertEquals(1, DiskCacheUtils.syncCacheFile2Local(ctx, DiskCacheUtils.CACHE_FILE_TYPE_TXT, url));
            String path = DiskCacheUtils.getDiskCacheFilePath(ctx, DiskCacheUtils.CACHE_FILE_TYPE_TXT, url);
            assertEquals("cached body", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void fileSizeInBytesIsReadUnderACommaDecimalLocale() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "size.bin");
        Files.write(file.toPath(), new byte[1500]);
        Locale locale = Locale.getDefault();
        // GERMANY writes 1500.0 as "1500,0"; the exact match (tolerance 0) holds only if the size
        // survives locale formatting without changing.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1500.0, FileSizeUtil.getFileOrFilesSize(file.getPath(), FileSizeUtil.SIZETYPE_B), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void des3RoundTripsThroughStandardBase64() throws Exception {
        String cipher = Des3.encode("消息 message");
        // The app's Base64 must decode the cipher text to the same bytes as java.util.Base64
        // before the round trip back to mixed Chinese and ASCII text is checked.
        assertArrayEquals(java.util.Base64.getDecoder().decode(cipher), Base64.decode(cipher));
        assertEquals("消息 message", Des3.decode(cipher));
    }
}
