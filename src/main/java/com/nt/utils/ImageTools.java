/*
 * Writes a downsampled JPEG copy of a picture file into a target directory, and clips a bitmap to
 * rounded corners.
 */
package com.nt.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class ImageTools {

    /**
     * 压缩图片保存到destDir，返回新图片路径；压缩失败时返回原图路径
     */
    public static String saveCompressBitmp(String destDir, String srcPath) {
        try {
            // Halves by powers of two only while both sides stay at least 720x1280, so large
            // photos keep roughly that size or more.
            Bitmap bitmap = BitmapUtils.getCompressBitmap(srcPath, 720, 1280);
            if (bitmap == null)
                return srcPath;
            File dir = new File(destDir);
            if (!dir.exists())
                dir.mkdirs();
            // The random UUID name keeps each output from replacing an earlier one.
            File file = new File(dir, UUID.randomUUID().toString().replace("-", "") + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                // Closes the stream even if compress throws; that exception then reaches the outer
                // catch, which returns the source path.
                out.close();
            }
            // Frees the pixel memory; the bitmap must not be used after this.
            bitmap.recycle();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return srcPath;
        }
    }

    /**
     * 圆角图片
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels, int unused) {
        // ARGB_8888 gives the output an alpha channel, so the clipped corners can be transparent.
        // The third parameter is not read.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was already painted,
        // which cuts away the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
