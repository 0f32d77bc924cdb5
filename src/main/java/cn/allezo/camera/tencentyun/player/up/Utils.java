/*
 * Static helpers used by the photo code. One decodes an image file at a fixed subsampling factor.
 * Another formats Unix seconds as local date-and-minute text. The third turns a content or file
 * Uri into a filesystem path.
 */
package cn.allezo.camera.tencentyun.player.up;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * 实现位图解码
     *
     * @param inSampleSize 位图解码的采样率
     */
    public static Bitmap decodeSampledBitmap(String path, int inSampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only flag is switched back to false before decoding, so decodeFile returns
        // real pixels. Only inSampleSize shrinks the result: 4 gives a quarter of the width and
        // height.
        options.inJustDecodeBounds = true;
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }


    /**
     * 秒数转时间（以分钟为最小）
     */
    public static String secondToDate(long second) {
        // Seconds are multiplied by 1000 because Date takes milliseconds. The text follows the
        // device's default time zone.
        Date date = new Date(second * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }


    public static String getPath(final Context context, final Uri uri) {

        String ret = null;

        // For content Uris the media DATA column is queried. Any exception, such as a null cursor
        // or a missing column, is swallowed and yields null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty cursor falls through to return null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // Any scheme other than content or file also ends with null.
            return uri.getPath();
        }

        return ret;
    }
}
