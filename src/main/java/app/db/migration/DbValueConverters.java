/*
 * Static converters between stored column values and Java types: dates as decimal
 * epoch-millisecond strings, bitmaps as PNG bytes and strings as raw bytes. Each returns null for
 * null input.
 */
package app.db.migration;

import com.mcxiaoke.next.utils.StringUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jalnevan.passport.graphics.SerializableBitmap;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class DbValueConverters {

    public static Date parseDate(String str) {
        // "0" gives the epoch start, and a non-numeric string throws NumberFormatException.
        return str == null ? null : new Date(Long.valueOf(str));
    }

    public static String dateToString(Date date) {
        return date == null ? null : String.valueOf(date.getTime());
    }

    public static SerializableBitmap bytesToBitmap(byte[] bitmap) {
        return bitmap == null ? null : new SerializableBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length));
    }

    public static String bytesToString(byte[] bitmap) {
        return bitmap == null ? null : new String(bitmap);
    }

    public static byte[] bitmapToBytes(SerializableBitmap icon) {
        // A missing or recycled bitmap can't be compressed, so it maps to null.
        if (icon == null || icon.getBitmap() == null || icon.getBitmap().isRecycled()) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public static byte[] stringToBytes(String icon) {
        // An empty string maps to null rather than to an empty array.
        if (StringUtils.isEmpty(icon)) {
            return null;
        }
        return icon.getBytes();
    }

}
