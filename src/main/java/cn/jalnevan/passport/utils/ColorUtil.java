/*
 * Colour helpers that pick random RGB colours and decide whether a colour reads as dark.
 */
package cn.jalnevan.passport.utils;

import android.graphics.Color;

/**
 * 颜色相关功能的工具类
 */
public class ColorUtil {
  public static int getRandomColor() {
    // getRandomInt(255) returns 0 to 254, so no channel ever reaches 255.
    return Color.rgb(GeneralUtil.getRandomInt(255), GeneralUtil.getRandomInt(255), GeneralUtil
      .getRandomInt(255));
  }

  /**
   * 判断颜色的深浅
   */
  public static boolean isDarkColor(int red, int green, int blue) {
    boolean status = false;
    // Weighted luminance: pure red gives intensity 0.701, which counts as dark; yellow (255,255,0)
    // gives 0.114, which counts as light.
    double intensity = 1 - (red * 0.299 + green * 0.587 + blue * 0.114) / 255;

    if (intensity >= 0.4) {
      status = true;
    } else {
      status = false;
    }
    return status;
  }
}
