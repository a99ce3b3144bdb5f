/*
 * Static color helpers: a darkness test on RGB channels and a random color built with Color.rgb.
 */
package app.util;

import android.graphics.Color;

public class ColorUtils {

    public static boolean isDarkColor(int red, int green, int blue) {
        // 按感知亮度判断是否为深色
        double luminance = 1 - (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
        return luminance >= 0.4;
    }

    public static int randomColor() {
        return Color.rgb(RandomUtil.randomInt(255), RandomUtil.randomInt(255), RandomUtil.randomInt(255));
    }
}
