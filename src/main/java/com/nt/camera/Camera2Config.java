/*
 * Static, non-final camera settings: preview height cap, recording limits in seconds, progress
 * colour resource, save folders and feature switches. Any code may reassign them at runtime.
 */
package com.nt.camera;

import com.nt.R;

public class Camera2Config {
    /**
     * 设置预览窗口的最大高度
     */
    public static int PREVIEW_MAX_HEIGHT = 1000;

    /***
     * 录制时间
     */
    public static int RECORD_MAX_TIME = 10;//最多录制的时间单位秒
    /**
     * The minimum and maximum are separate fields, so keeping this value below RECORD_MAX_TIME is
     * up to whoever changes them.
     */
    public static int RECORD_MIN_TIME = 2; //最短录制的时间单位秒

    /**
     * 录制界面进度条颜色
     */
    public static int RECORD_PROGRESS_VIEW_COLOR = R.color.colorPrimary;

    /**
     * 文件存储路径
     */
    public static String PATH_SAVE_VIDEO = Camera2Util.getCamera2VideoPath();
    /**
     * Both paths are computed once, when this class is first loaded, and keep that value unless
     * reassigned.
     */
    public static String PATH_SAVE_PIC = Camera2Util.getCamera2ImagePath();

    /**
     * 开启摄像头录像功能
     */
    public static boolean ENABLE_RECORD = true;

    /**
     * 开启拍照功能
     */
    public static boolean ENABLE_CAPTURE = true;
}
