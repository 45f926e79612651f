/*
 * Records microphone audio to an AMR-NB file under an app-specific "record" folder. mMediaRecorder
 * doubles as the recording flag: startRecord sets it, release() clears it, and every public call
 * checks it first. While it is set, updateMicStatus re-posts itself on the main-looper handler
 * every 100 ms. Stop and cancel remove that timer before releasing, then report the file path
 * through onStop.
 */
package com.nt.audiorecorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.nt.application.App;

import java.io.File;

/**
 * 录音（AMR）：录音中每100毫秒回调一次音量（分贝）和已录时长，停止或取消时回调文件路径。回调都在主线程。
 */
public class AudioRecorderUtils {

    private static final int UPDATE_INTERVAL = 100;

    /**
     * Non-null exactly while a recording is in progress.
     */
    private MediaRecorder mMediaRecorder;
    private String filePath;
    private long startTime;
    private OnAudioStatusUpdateListener audioStatusUpdateListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            updateMicStatus();
        }
    };

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener audioStatusUpdateListener) {
        this.audioStatusUpdateListener = audioStatusUpdateListener;
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        // A second start while recording is ignored, and the first recording continues.
        if (mMediaRecorder != null) {
            return;
        }
        Context context = App.instance;
        // Null when shared storage is unavailable; internal storage is used instead.
        File dir = context.getExternalFilesDir("record");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "record");
        }
        dir.mkdirs();
        // Millisecond timestamp names keep successive recordings from overwriting each other.
        filePath = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            startTime = System.currentTimeMillis();
            // Level and time are reported once now, then again every 100 ms.
            updateMicStatus();
        } catch (Exception e) {
            e.printStackTrace();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * 停止录音，回调onStop
     */
    public void stopRecord() {
        // onStop is reported only if a recording was active; repeated stops do nothing.
        if (release()) {
            notifyStop();
        }
    }

    /**
     * 取消录音：删除文件，回调onStop
     */
    public void cancelRecord() {
        if (release()) {
            // Deleted after release, once the recorder no longer writes to the file.
            new File(filePath).delete();
            notifyStop();
        }
    }

    private boolean release() {
        if (mMediaRecorder == null) {
            return false;
        }
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        try {
            // stop() throws when almost nothing was recorded; reset and release still run.
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // 刚开始就停止时没有录到数据
            e.printStackTrace();
        }
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        return true;
    }

    private void notifyStop() {
        // Captured now because a new startRecord could change filePath before a posted callback
        // runs.
        final String path = filePath;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (audioStatusUpdateListener != null) {
                    audioStatusUpdateListener.onStop(path);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * 更新音量和时长
     */
    private void updateMicStatus() {
        if (mMediaRecorder == null) {
            return;
        }
        double ratio = mMediaRecorder.getMaxAmplitude();
        // getMaxAmplitude is the peak since the last call; 1000 gives 20 × 3 = 60 dB, while 0 or 1
        // give 0, so log10 never sees 0.
        double db = ratio > 1 ? 20 * Math.log10(ratio) : 0;
        if (audioStatusUpdateListener != null) {
            audioStatusUpdateListener.onUpdate(db, System.currentTimeMillis() - startTime);
        }
        // Re-posting stops once release() has removed the callback and cleared the recorder.
        mHandler.postDelayed(mUpdateMicStatusTimer, UPDATE_INTERVAL);
    }

    public interface OnAudioStatusUpdateListener {
        /**
         * 录音中
         *
         * @param db   当前分贝
         * @param time 已录时长（毫秒）
         */
        void onUpdate(double db, long time);

        /**
         * 停止录音
         *
         * @param filePath 录音文件路径
         */
        void onStop(String filePath);
    }
}
