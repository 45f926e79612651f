/*
 * Scans the media store once and caches the result: images are grouped into buckets by BUCKET_ID
 * and also kept in one flat list, both newest first. init must run before getImagesBucketList,
 * since the content resolver is used without a check. Later calls reuse the cache unless refresh
 * is set.
 */
package com.nt.imagefromlocal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 从媒体库读取本机图片，按相册分组（新的在前）
 */
public class AlbumHelper {

    private static AlbumHelper instance;

    private ContentResolver cr;
    private final LinkedHashMap<String, ImageBucket> bucketList = new LinkedHashMap<>();
    private final List<ImageItem> allImages = new ArrayList<>();
    private boolean hasBuildImagesBucketList = false;

    private AlbumHelper() {
    }

    public static synchronized AlbumHelper getHelper() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        if (cr == null) {
            // Keeps the resolver of the application context, so the singleton holds no activity.
            cr = context.getApplicationContext().getContentResolver();
        }
    }

    private void buildImagesBucketList() {
        bucketList.clear();
        allImages.clear();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Rows come sorted by DATE_ADDED, newest first, so bucket order follows first appearance.
        // Newest A in Camera, then B in Screenshots, then C in Camera gives [Camera {A, C},
        // Screenshots {B}] and allImages [A, B, C].
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataColumn);
                    // Rows without a file path are skipped and counted nowhere.
                    if (path == null) {
                        continue;
                    }
                    String bucketId = cursor.getString(bucketIdColumn);
                    ImageBucket bucket = bucketList.get(bucketId);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        bucket.bucketName = cursor.getString(bucketNameColumn);
                        bucketList.put(bucketId, bucket);
                    }
                    ImageItem imageItem = new ImageItem();
                    imageItem.imagePath = path;
                    bucket.imageList.add(imageItem);
                    bucket.count++;
                    // The same ImageItem sits both in its bucket and in allImages, so setting
                    // isSelected through one list shows in the other.
                    allImages.add(imageItem);
                }
            } finally {
                cursor.close();
            }
        }
        // The flag is set even when the query returns null, so an empty result stays cached until
        // a refresh.
        hasBuildImagesBucketList = true;
    }

    /**
     * 相册列表
     *
     * @param refresh 重新读取媒体库
     * @param allList 放入全部图片（新的在前）
     */
    public List<ImageBucket> getImagesBucketList(boolean refresh, List<ImageItem> allList) {
        if (refresh || !hasBuildImagesBucketList) {
            buildImagesBucketList();
        }
        if (allList != null) {
            // Appends to allList without clearing it first.
            allList.addAll(allImages);
        }
        return new ArrayList<>(bucketList.values());
    }
}
