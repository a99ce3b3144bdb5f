/*
 * Makes small solid-colour bitmaps and recolours existing ones, each time drawing into a new
 * ARGB_8888 bitmap.
 */
package cn.jalnevan.passport.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;

/**
 * 位图的纯色生成与染色功能
 */
public class BitmapUtil {
  /**
   * Always 24 by 24 pixels, whatever the screen density.
   */
  public static Bitmap getColorBitmap(int color) {

    ColorDrawable image = new ColorDrawable(color);
    int intrinsicWidth = 24;
    int intrinsicHeight = 24;

    Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
    // ColorDrawable 只在其边界内绘制
    image.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
    image.draw(new Canvas(bitmap));
    return bitmap;
  }

  public static Bitmap tintImage(Bitmap bitmap, int color) {
    Paint paint = new Paint();
    // SRC_IN keeps each source pixel's alpha and replaces its colour, so transparent areas stay
    // transparent and the shape takes on color. The input bitmap is left unchanged.
    paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvasResult = new Canvas(bitmapResult);
    canvasResult.drawBitmap(bitmap, 0, 0, paint);
    return bitmapResult;
  }
}
