/*
 * Shows a back-camera preview on a TextureView and turns one button into photo or video: a tap
 * shorter than the long-press timeout captures a JPEG through an ImageReader, and holding past it
 * starts MediaRecorder recording. onResume asks for permissions, then start() spins up a
 * background HandlerThread and opens the camera once the texture is ready; onOpened starts the
 * preview. Camera callbacks run on the background handler, while recorder start and stop and all
 * UI run on the main thread through mHandler and runOnUiThread. openLock and isOpening keep
 * closeCamera in onPause from tearing down while an open is still pending.
 */
package com.nt.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nt.R;
import com.nt.base.BaseAppCompatActivity;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * 拍照/录像（Camera2）：轻触按钮拍照，结果码201返回{videoImgUrl}；长按录像，松手或到最长时间停止，
 * 结果码200返回{videoPath, videoLong（秒）}。时长、开关、预览高度、进度条颜色见Camera2Config。
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2RecordActivity extends BaseAppCompatActivity implements View.OnClickListener {

    public static final int RESULT_VIDEO = 200;
    public static final int RESULT_IMAGE = 201;
    /**
     * Upper bounds for the long side of the recorded video size and the still JPEG size, passed as
     * maxSize to chooseSize.
     */
    private static final int MAX_VIDEO_SIZE = 1280;
    private static final int MAX_PICTURE_SIZE = 1920;

    private TextureView textureView;
    private ProgressBar progressBar;
    private View tvTip;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Created during construction on the main thread, so it posts there; it drives both the
     * long-press timer and the progress ticker.
     */
    private final Handler mHandler = new Handler();

    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    private MediaRecorder mediaRecorder;
    private Size previewSize, videoSize;
    private int sensorOrientation;
    private boolean isRecording;
    /**
     * True only between the openLock acquire in openCamera and the first state callback;
     * openFinished checks it so the lock is released at most once per open.
     */
    private boolean isOpening;
    private final Semaphore openLock = new Semaphore(1);
    /**
     * Stays 0 until the recorder has actually started; stopRecording treats 0 as a zero-length
     * recording.
     */
    private long recordStartTime;
    private String videoPath;

    @Override
    protected int getContentViewLayoutID() {
        statusBarCompat = false;
        return R.layout.activity_camera2_record;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The activity uses camera2, which needs API 21; on older systems it finishes at once and
        // leaves textureView null, so onResume returns early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(this, "当前系统不支持", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        textureView = (TextureView) findViewById(R.id.texture_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_record);
        tvTip = findViewById(R.id.tv_tip);
        findViewById(R.id.tv_close).setOnClickListener(this);
        // Progress is measured in milliseconds to match the ticker; for example, a RECORD_MAX_TIME
        // of 10 gives a maximum of 10000.
        progressBar.setMax(Camera2Config.RECORD_MAX_TIME * 1000);
        progressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, Camera2Config.RECORD_PROGRESS_VIEW_COLOR), PorterDuff.Mode.SRC_IN);
        View btnRecord = findViewById(R.id.btn_record);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        // The stroke is 6 dp converted to pixels; at a density of 3 that is 18 px.
        circle.setStroke((int) (6 * getResources().getDisplayMetrics().density), Color.parseColor("#80FFFFFF"));
        btnRecord.setBackground(circle);
        btnRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (Camera2Config.ENABLE_RECORD) {
                            // A release before the timeout removes this callback in ACTION_UP, so
                            // recording never starts and the touch counts as a tap.
                            mHandler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        mHandler.removeCallbacks(longPress);
                        if (isRecording) {
                            stopRecording();
                        } else if (Camera2Config.ENABLE_CAPTURE && event.getEventTime() - event.getDownTime()
                                < ViewConfiguration.getLongPressTimeout()) {
                            takePicture();
                        }
                        break;
                    // A cancelled gesture stops any recording but never takes a picture.
                    case MotionEvent.ACTION_CANCEL:
                        mHandler.removeCallbacks(longPress);
                        if (isRecording) {
                            stopRecording();
                        }
                        break;
                }
                // Consuming every event keeps the gesture on this view, so ACTION_UP and
                // ACTION_CANCEL are delivered here.
                return true;
            }
        });
    }

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            startRecording();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing() || textureView == null) {
            return;
        }
        // Permission is requested on every resume because onPause always closes the camera;
        // start() itself ignores a repeat while a camera is open or opening.
        Acp.getInstance(this).request(new AcpOptions.Builder()
                        .setPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                        .setRationalMessage("拍照和录像需要使用相机和麦克风，请授权")
                        .build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        start();
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        Toast.makeText(Camera2RecordActivity.this, "没有相机或录音权限", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(longPress);
        // Leaving the screen mid-recording discards the clip: the file is deleted and no result is
        // set.
        if (isRecording) {
            // 离开界面时放弃正在录的视频
            isRecording = false;
            mHandler.removeCallbacks(progress);
            releaseRecorder();
            new File(videoPath).delete();
        }
        // closeCamera blocks on openLock until any pending open has reported back through a state
        // callback.
        closeCamera();
        if (backgroundThread != null) {
            // quitSafely lets already posted background work finish. The handler is cleared so the
            // surface listener will not open the camera while paused.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
        super.onPause();
    }

    private void start() {
        // Prevents a second open, for example when onResume runs again after the permission dialog
        // closes.
        if (cameraDevice != null || isOpening) {
            return;
        }
        // The thread is recreated here because onPause quits it and clears the field.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("camera2");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            // If the surface is not ready yet, the listener opens the camera once it becomes
            // available.
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A null handler means the activity is paused; start() will run again on the next
            // resume.
            if (backgroundHandler != null) {
                openCamera();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            configureTransform();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @SuppressLint("MissingPermission")
    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                // An empty id list goes through the same catch block as every other opening
                // failure.
                throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED);
            }
            cameraId = ids[0];
            // Picks the first back-facing lens; if none is found, the first listed id set above is
            // kept.
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 90 : orientation;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The ratio is long side over short side, so it compares directly with aspect(); a
            // 1080x2340 screen gives about 2.17.
            float screenRatio = (float) Math.max(mScreenWidth, mScreenHeight) / Math.min(mScreenWidth, mScreenHeight);
            previewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class), Camera2Config.PREVIEW_MAX_HEIGHT, screenRatio);
            videoSize = chooseSize(map.getOutputSizes(MediaRecorder.class), MAX_VIDEO_SIZE, screenRatio);
            Size pictureSize = chooseSize(map.getOutputSizes(ImageFormat.JPEG), MAX_PICTURE_SIZE, screenRatio);
            // A JPEG reader sized for stills that can hold up to 2 images; the preview session
            // also targets its surface so takePicture needs no reconfiguration.
            imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);
            // This must come after previewSize is set, because configureTransform returns early
            // without it.
            configureTransform();
            // Acquired just before opening; openFinished releases it from the first state
            // callback, or from the catch block if openCamera throws.
            openLock.acquireUninterruptibly();
            isOpening = true;
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (Exception e) {
            // openFinished does nothing unless isOpening was set, so a failure before the acquire
            // releases nothing.
            openFinished();
            e.printStackTrace();
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 长边不超过maxSize、宽高比最接近屏幕的最大尺寸；都超过时取最小的
     */
    private static Size chooseSize(Size[] sizes, int maxSize, float ratio) {
        // An empty array throws here, and openCamera's catch turns that into the failure toast and
        // finish.
        Size best = null;
        Size smallest = sizes[0];
        for (Size size : sizes) {
            int longSide = Math.max(size.getWidth(), size.getHeight());
            if (size.getWidth() * size.getHeight() < smallest.getWidth() * smallest.getHeight()) {
                smallest = size;
            }
            // Sizes whose long side is over maxSize are skipped, but they still count toward
            // smallest, the fallback when every size is too large.
            if (longSide > maxSize) {
                continue;
            }
            if (best == null) {
                best = size;
                continue;
            }
            float diff = Math.abs(aspect(size) - ratio);
            float bestDiff = Math.abs(aspect(best) - ratio);
            // A size replaces best if its ratio is closer by more than 0.01, or equally close
            // within 0.01 and larger in area. With maxSize 1280 and ratio 1.78, from 1920x1080,
            // 1280x720 and 640x480 the first is skipped and 1280x720 (diff 0) beats 640x480 (diff
            // 0.44).
            if (diff < bestDiff - 0.01f || (Math.abs(diff - bestDiff) <= 0.01f
                    && size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }

    private static float aspect(Size size) {
        // Always at least 1 and independent of orientation: 1280x720 and 720x1280 both give about
        // 1.78.
        return (float) Math.max(size.getWidth(), size.getHeight()) / Math.min(size.getWidth(), size.getHeight());
    }

    /**
     * 竖屏预览按比例铺满（居中裁剪），不拉伸
     */
    private void configureTransform() {
        if (previewSize == null || textureView.getWidth() == 0 || textureView.getHeight() == 0) {
            return;
        }
        float viewW = textureView.getWidth();
        float viewH = textureView.getHeight();
        // In portrait the landscape camera buffer appears rotated, so the preview height becomes
        // the displayed content width and the preview width the content height.
        float contentW = previewSize.getHeight();
        float contentH = previewSize.getWidth();
        float scale = Math.max(viewW / contentW, viewH / contentH);
        Matrix matrix = new Matrix();
        // The TextureView already stretches the buffer to fill the view, so this matrix undoes
        // that stretch and applies the cover scale around the center. With a 1080x2160 view and
        // 1280x720 preview, scale is max(1.5, 1.6875) = 1.6875, giving sx 1.125 and sy 1.0, so the
        // sides are cropped.
        matrix.setScale(contentW * scale / viewW, contentH * scale / viewH, viewW / 2, viewH / 2);
        textureView.setTransform(matrix);
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before the lock is released, so a closeCamera waiting on
            // openLock sees it and closes it.
            cameraDevice = camera;
            openFinished();
            // Runs on the background thread, where this callback is delivered.
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            openFinished();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            openFinished();
            camera.close();
            cameraDevice = null;
            // Toast and finish have to run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Camera2RecordActivity.this, "相机出错", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    };

    private Surface previewSurface() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // Sizing the buffer to previewSize keeps the camera output consistent with the aspect
        // ratio configureTransform assumes; a new Surface is created on each call.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        return new Surface(texture);
    }

    private void startPreview() {
        if (cameraDevice == null || !textureView.isAvailable()) {
            return;
        }
        try {
            // Only one session can exist per device, so any preview or recording session is closed
            // first.
            closeSession();
            final Surface surface = previewSurface();
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The session includes the ImageReader surface, but the repeating request targets only
            // the preview; stills are added per capture.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera may have been closed while the session was being
                            // configured.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            showToast("相机预览失败");
                        }
                    }, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照
     */
    private void takePicture() {
        // Taps before the preview session is configured, or after it failed, are ignored.
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Because the screen is locked to portrait, only the sensor orientation is applied to
            // the JPEG.
            builder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            // The result arrives in onImageAvailable on the background thread, not through a
            // capture callback.
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("拍照失败");
        }
    }

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Returns null when no image is queued, in which case nothing happens.
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            final File file = newFile(Camera2Config.PATH_SAVE_PIC, "IMG_", ".jpg");
            try {
                // JPEG output is carried in a single plane.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast("保存图片失败");
                // On a write failure the activity stays open so the user can try again; the
                // finally block still closes the image.
                return;
            } finally {
                // Closing returns the buffer to the reader, which holds at most 2 images.
                image.close();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("videoImgUrl", file.getAbsolutePath());
                    setResult(RESULT_IMAGE, intent);
                    finish();
                }
            });
        }
    };

    /**
     * The result of mkdirs is ignored, so a directory that cannot be created only shows up later
     * as a write failure. Names follow prefix + current millis + suffix, for example
     * IMG_<millis>.jpg.
     */
    private static File newFile(String dirPath, String prefix, String suffix) {
        File dir = new File(dirPath);
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + suffix);
    }

    /**
     * 开始录像：预览和录像共用一个会话
     */
    private void startRecording() {
        if (cameraDevice == null || isRecording) {
            return;
        }
        try {
            // A recorder surface needs its own session, so the preview session is replaced.
            closeSession();
            // The path is kept in a field so stopRecording and onPause can delete the file.
            videoPath = newFile(Camera2Config.PATH_SAVE_VIDEO, "VID_", ".mp4").getAbsolutePath();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires sources before the output format, and the format before the
            // encoders and size; reordering these calls throws IllegalStateException.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(videoPath);
            // 2 * 1024 * 1024 = 2097152 bits per second.
            mediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOrientationHint(sensorOrientation);
            // prepare must come before getSurface, or the recorder has no input surface.
            mediaRecorder.prepare();
            Surface surface = previewSurface();
            Surface recorderSurface = mediaRecorder.getSurface();
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(surface);
            builder.addTarget(recorderSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // This is set before the session is configured, so an ACTION_UP during configuration
            // goes to stopRecording. The recorder was never started, so stop fails, saved is false
            // and the file is deleted.
            isRecording = true;
            cameraDevice.createCaptureSession(Arrays.asList(surface, recorderSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            captureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The user may have released the button before configuration
                                    // finished, in which case the recorder is already gone.
                                    if (!isRecording || mediaRecorder == null) {
                                        return;
                                    }
                                    mediaRecorder.start();
                                    // Timing starts only after start(), so the duration covers
                                    // real recording.
                                    recordStartTime = System.currentTimeMillis();
                                    progressBar.setProgress(0);
                                    progressBar.setVisibility(View.VISIBLE);
                                    tvTip.setVisibility(View.INVISIBLE);
                                    mHandler.post(progress);
                                }
                            });
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            showToast("录像失败");
                        }
                    }, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
            // releaseRecorder returns false here because the recorder never started.
            isRecording = false;
            releaseRecorder();
            showToast("录像失败");
        }
    }

    /**
     * 录像进度，到最长时间自动停止
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Elapsed milliseconds. With RECORD_MAX_TIME 10, recording stops at the first tick at
            // or past 10000 ms, up to about 100 ms later because of the tick interval.
            long time = System.currentTimeMillis() - recordStartTime;
            progressBar.setProgress((int) time);
            if (time >= Camera2Config.RECORD_MAX_TIME * 1000L) {
                stopRecording();
            } else {
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * 停止录像：太短则删除重来，否则返回视频
     */
    private void stopRecording() {
        // Guards against a double stop, for example from ACTION_UP racing the max-time tick.
        if (!isRecording) {
            return;
        }
        isRecording = false;
        mHandler.removeCallbacks(progress);
        progressBar.setVisibility(View.INVISIBLE);
        tvTip.setVisibility(View.VISIBLE);
        // If the recorder never started, recordStartTime is 0 and the duration counts as 0.
        long duration = recordStartTime == 0 ? 0 : System.currentTimeMillis() - recordStartTime;
        recordStartTime = 0;
        boolean saved = releaseRecorder();
        // A failed stop and a too-short clip are handled alike; with RECORD_MIN_TIME 1, an 800 ms
        // clip is deleted.
        if (!saved || duration < Camera2Config.RECORD_MIN_TIME * 1000L) {
            new File(videoPath).delete();
            Toast.makeText(this, "录制时间过短", Toast.LENGTH_SHORT).show();
            // startPreview closes the recording session and rebuilds the preview so the user can
            // try again.
            startPreview();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("videoPath", videoPath);
        // The duration is rounded to whole seconds and passed as a string: 2600 ms gives "3" and
        // 2400 ms gives "2".
        intent.putExtra("videoLong", String.valueOf(Math.round(duration / 1000f)));
        setResult(RESULT_VIDEO, intent);
        finish();
    }

    /**
     * 停止并释放录像机，返回是否录到了视频
     */
    private boolean releaseRecorder() {
        // Returns false when there is no recorder, for example when it was already released.
        if (mediaRecorder == null) {
            return false;
        }
        boolean saved = true;
        try {
            // stop throws a RuntimeException when no data was recorded, which is reported as not
            // saved.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // 没有录到数据（开始后立刻停止）
            saved = false;
        }
        mediaRecorder.reset();
        mediaRecorder.release();
        // The field is cleared so later calls return false and the UI-thread start check skips it.
        mediaRecorder = null;
        return saved;
    }

    private void closeSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    private void openFinished() {
        if (isOpening) {
            isOpening = false;
            openLock.release();
        }
    }

    private void closeCamera() {
        // Waits for any pending open to report back, so a device that is still opening gets closed
        // once it arrives.
        openLock.acquireUninterruptibly();
        closeSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        isOpening = false;
        openLock.release();
    }

    /**
     * Posts to the UI thread, since most callers run on the background camera thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Camera2RecordActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
