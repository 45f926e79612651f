/*
 * Runs a back-camera preview and hands single frames to a QR-only ZXing reader on a background
 * thread, asking for one frame at a time. The camera opens only after the permission granted in
 * onResume, and the preview needs a live surface as well. Whichever of openCamera and
 * surfaceCreated happens second starts the preview, tracked through mCamera and hasSurface. Each
 * frame's result comes back to the main thread, where mScanned lets only the first hit reach
 * onScanResult and a miss re-arms the one-shot callback. onPause releases the camera and onDestroy
 * stops the decode thread.
 */
package com.nt.scan;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.nt.R;
import com.nt.activity.ScanLoginActivity;
import com.nt.base.BaseSwipeBackCompatActivity;
import com.nt.permission.Acp;
import com.nt.permission.AcpListener;
import com.nt.permission.AcpOptions;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫一扫：相机预览的每一帧交给zxing识别二维码。网址用浏览器打开，其他内容视为电脑端登录码，
 * 打开ScanLoginActivity确认登录。
 */
public class ZxingScanActivity extends BaseSwipeBackCompatActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, View.OnClickListener {

    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera starts the preview only when
     * this is set, otherwise surfaceCreated does it once the surface appears.
     */
    private boolean hasSurface;
    /**
     * Decoding runs on this thread so the main thread never waits on ZXing; it is started in
     * initViewsAndEvents and quit in onDestroy.
     */
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * Created as a field while the activity is built on the main thread, so decode results touch
     * mCamera and mScanned only there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Shared by all frames but only used on the decode thread, one frame at a time; decode resets
     * it after every attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    /**
     * Set by the first result; it blocks later results and stops onResume from opening the camera
     * again.
     */
    private boolean mScanned;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_zxing_scan;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        findViewById(R.id.rl_left_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("扫一扫");
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_preview);
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
        // Limiting the formats to QR_CODE keeps the reader from trying every format on each frame;
        // the character set decides how byte-mode QR content turns into text.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);
        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_left_back:
                finish();
                break;
        }
    }

    /**
     * Asks for the camera each time the activity comes back, since onPause released it; a denial
     * shows a toast and ends the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a screen opened by onScanResult must not reopen the camera, and neither
        // must a finishing activity.
        if (isFinishing() || mScanned) {
            return;
        }
        Acp.getInstance(this).request(new AcpOptions.Builder()
                        .setPermissions(Manifest.permission.CAMERA)
                        .setRationalMessage("扫一扫需要使用相机，请授权")
                        .build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        openCamera();
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        Toast.makeText(ZxingScanActivity.this, "没有相机权限，无法扫描", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * The camera is released before super.onPause so other apps can open it; closeCamera clears
     * the one-shot callback before releasing.
     */
    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit lets the decode thread end; frame jobs still waiting in its queue are dropped.
        mDecodeThread.quit();
    }

    /**
     * Does nothing when a camera is already open or the activity is finishing, so repeated grants
     * from onResume never open a second one.
     */
    private void openCamera() {
        if (mCamera != null || isFinishing()) {
            return;
        }
        try {
            // Falls back to camera 0 when no back-facing camera is listed.
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            mCamera = Camera.open(cameraId);
            // A null camera is turned into an exception so it takes the same cleanup path as any
            // other failed open.
            if (mCamera == null) {
                throw new IOException("no camera");
            }
            if (Camera.getNumberOfCameras() > 0) {
                Camera.getCameraInfo(cameraId, info);
                // Rotation of the sensor against the display: a sensor mounted at 90 with the
                // display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90, and at ROTATION_270 gives
                // (90 - 270 + 360) % 360 = 180. Adding 360 keeps the value non-negative before the
                // modulo.
                mCamera.setDisplayOrientation((info.orientation - displayDegrees() + 360) % 360);
            }
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only when the camera lists it; otherwise the default focus
            // mode stays.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            // Armed before the preview starts so the first frame is delivered; each delivery
            // clears it, which is why onPreviewFrame arms it again after a miss.
            mCamera.setOneShotPreviewCallback(this);
            // Without a surface yet, the preview waits for surfaceCreated.
            if (hasSurface) {
                startPreview();
            }
        } catch (Exception e) {
            // Any failure, including a camera that is busy or refused, releases what was opened,
            // shows a toast and ends the activity.
            e.printStackTrace();
            closeCamera();
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private int displayDegrees() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Callers make sure mCamera is non-null first. An IOException while binding the surface is
     * only logged, which leaves no preview and so no frames.
     */
    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onPause, after a failed open and after a scan, so it checks and then nulls
     * mCamera; the callback is cleared first so no frame arrives after release.
     */
    private void closeCamera() {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the camera opened before the surface existed, the preview starts now.
        hasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; stopping the preview is left to closeCamera.
        hasSurface = false;
    }

    /**
     * 一帧预览（NV21）：在解码线程识别，识别不出再要下一帧
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Width and height are read now, while the camera is still open, because the decode job
        // runs later and may find it released.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // The frame buffer goes to the decode thread as is; no new frame is asked for until this
        // one's result comes back, so only one buffer is ever being decoded.
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A hit: mScanned keeps a second result out, and closing the camera before
                        // onScanResult stops further frames.
                        if (text != null) {
                            if (!mScanned) {
                                mScanned = true;
                                closeCamera();
                                onScanResult(text);
                            }
                        } else if (mCamera != null) {
                            mCamera.setOneShotPreviewCallback(ZxingScanActivity.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Wraps the whole NV21 frame. Its first width*height bytes are the Y plane, which
     * PlanarYUVLuminanceSource reads as luminance, so the chroma bytes after it are ignored. For a
     * 640x480 preview the crop is the full 640x480 from 0,0, with no horizontal flip.
     */
    private String decode(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            // Reset after every attempt, hit or miss, so no reader state carries over to the next
            // frame.
            mReader.reset();
        }
    }

    /**
     * 处理扫描结果
     */
    protected void onScanResult(String text) {
        String lower = text.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text)));
            } catch (Exception e) {
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent = new Intent(this, ScanLoginActivity.class);
            intent.putExtra("scanValue", text);
            startActivity(intent);
        }
        // Both branches end the scanner once the result has been handed on.
        finish();
    }
}
