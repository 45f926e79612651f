/*
 * Looks up the video and image save directories through FileUtils, returning an empty path instead
 * of propagating any exception.
 */
package com.nt.camera;

import com.nt.utils.FileUtils;

/**
 * Camera2拍摄文件的保存目录（在Camera2Config的静态初始化中调用，不能抛异常）
 */
public class Camera2Util {

    public static String getCamera2VideoPath() {
        try {
            return FileUtils.getResourceVideos();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCamera2ImagePath() {
        try {
            return FileUtils.getResourceImages();
        } catch (Exception e) {
            return "";
        }
    }
}
