/*
 * Grabs a frame from a video on a new thread, writes it as an 80-quality JPEG named after the
 * video, and reports the target file on the main thread.
 */
package com.nt.camera;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 视频工具
 */
public class MediaUtils {

    /**
     * 在后台取视频第一帧存为同名的.jpg（与视频同一目录），完成后在主线程回调
     */
    public static void getImageForVideo(final String videoPath, final OnLoadVideoImageListener listener) {
        // Bound to the main looper, so the callback reaches the UI thread whichever thread calls
        // this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Replaces the extension after the last dot: /a/VID_1.mp4 becomes /a/VID_1.jpg.
                // With no dot, or a dot only at index 0, ".jpg" is appended to the whole path.
                final File file = new File(videoPath.substring(0, videoPath.lastIndexOf('.') > 0
                        ? videoPath.lastIndexOf('.') : videoPath.length()) + ".jpg");
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoPath);
                    Bitmap bitmap = retriever.getFrameAtTime();
                    // If no frame can be decoded, no file is written.
                    if (bitmap != null) {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        } finally {
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Release is wrapped separately so a failure there cannot stop the callback.
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The listener is always called with the target file, even after a failure, so the
                // callback should check that the file exists.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadImage(file);
                    }
                });
            }
        }).start();
    }

    public interface OnLoadVideoImageListener {
        void onLoadImage(File file);
    }
}
