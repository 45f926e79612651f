/*
 * Converts bitmaps to and from Base64 PNG text through Base64, and decodes image files at a
 * reduced size. Both file decoders work in two passes: the first reads only the bounds, a sample
 * size is chosen from them, and the second decodes the pixels.
 */
package com.nt.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * Bitmap转Base64字符串（PNG）
     */
    public static String bitmaptoString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encode(out.toByteArray());
    }

    /**
     * Base64字符串转Bitmap，失败返回null
     */
    public static Bitmap stringtoBitmap(String string) {
        try {
            // Base64.decode throws on an illegal character, and the catch turns that into null.
            // decodeByteArray also returns null when the bytes are not an image.
            byte[] bytes = Base64.decode(string);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 按需要的宽高采样解码（inSampleSize为2的幂）
     */
    public static Bitmap getCompressBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles the sample size while one more halving would still meet both requested sizes.
        // For example, 4000x3000 against 720x1280: at 2 the sides are 2000 and 1500, which pass.
        // At 4 they are 1000 and 750, and 750 fails, so 2 is used.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 按比例采样解码，使用RGB_565减少内存
     */
    public static Bitmap getImage(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Uses the larger integer ratio. For example, 3000x4000 at 480x800 gives max(6,5) = 6. A
        // zero result, as when the image is smaller than the target, falls back to 1.
        int be = Math.max(options.outWidth / width, options.outHeight / height);
        options.inSampleSize = be <= 0 ? 1 : be;
        // RGB_565 uses two bytes per pixel and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
