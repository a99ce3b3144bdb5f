package eightbitlab.com.blurview;

import android.content.Context;

/**
 * Stand-in for BlurView's blur algorithm RenderScriptBlur (com.eightbitlab:blurview, a library not
 * served here). The BlurView stand-in does not blur, so this holds nothing.
 */
public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }
}
