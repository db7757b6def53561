package com.solnonex.commons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for profile pictures and the times shown beside rows.
 */
public class Utils {
    private Utils() {
    }

    /**
     * The picture cropped to a circle as wide as its shorter side; null for null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // only the pixels inside the circle drawn above are kept
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * The round picture turned by the given degrees, for a map marker; null for null.
     */
    public static Bitmap getMarkupCroppedBitmap(Bitmap bitmap, int rotation) {
        Bitmap cropped = getCroppedBitmap(bitmap);
        if (cropped == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in local time, the form the schemas read back with Timestamp.valueOf.
     */
    public static String epochToDateString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * A short relative age, e.g. "5 minutes ago".
     */
    public static String genBeforeString(long millis) {
        long value = Math.max(0, (System.currentTimeMillis() - millis) / 1000);
        String[] units = {"second", "minute", "hour", "day"};
        long[] sizes = {60, 60, 24, Long.MAX_VALUE};
        int unit = 0;
        while (value >= sizes[unit]) {
            value /= sizes[unit];
            unit++;
        }
        return value + " " + units[unit] + (value == 1 ? "" : "s") + " ago";
    }
}
