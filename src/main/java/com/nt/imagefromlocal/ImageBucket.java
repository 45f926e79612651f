/*
 * AlbumHelper keeps count equal to the size of imageList.
 */
package com.nt.imagefromlocal;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册（一个目录的图片）
 */
public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList = new ArrayList<>();
}
