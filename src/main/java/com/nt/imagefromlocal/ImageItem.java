/*
 * One local image, identified by its file path; isSelected starts false.
 */
package com.nt.imagefromlocal;

/**
 * 本地图片
 */
public class ImageItem {
    public String imagePath;
    public boolean isSelected = false;
}
