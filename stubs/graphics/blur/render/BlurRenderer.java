package graphics.blur.render;

import android.content.Context;

/**
 * Stand-in for BlurView's blur algorithm (RenderScriptBlur of com.eightbitlab:blurview, a library
 * not served here), under the name the program uses. The BlurView stand-in does not blur, so this
 * holds nothing.
 */
public class BlurRenderer {

    public BlurRenderer(Context context) {
    }
}
