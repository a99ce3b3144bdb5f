/*
 * Applies a colour chosen in a picker dialog to one tag shown by an AddPasswordFragment. Each
 * instance is bound to its host fragment and its tag at construction. Only the two-argument
 * callback acts: it stores the colour on the tag, sets two further fields to a contrasting black
 * or white, and makes the host's tag view redraw.
 */
package app.passport.oauth;

import QQOOOOOOOOO.QQOOOOOOOO.lIllIlII.QQOOOOOOO_2;
import QQOOOOOOOOO.Sssssssss.lIllIlII.lIllIlII.lIIlIlIlii_2;

import android.graphics.Color;

import app.passport.filter.ColorUtils;

public class ColorPickListener implements lIIlIlIlii_2 {
    public final AddPasswordFragment host;
    public final QQOOOOOOO_2 tag;

    public ColorPickListener(AddPasswordFragment addPasswordFragment, QQOOOOOOO_2 tag) {
        this.host = addPasswordFragment;
        this.tag = tag;
    }

    @Override
    public void lIllIlII(int colorInt) {

    }

    @Override
    public void lIllIlII(int dialogId, int color) {
        tag.QQOOOOOOOOO_4 = color;
        // A colour that ColorUtils.isDark rejects gets black for both fields, and a dark one gets
        // white.
        if(!ColorUtils.isDark(Color.red(color),Color.green(color),Color.blue(color))){
            tag.lIIlIlIli = Color.BLACK;
            tag.Sssssssssss = Color.BLACK;
        }else{
            tag.lIIlIlIli = Color.WHITE;
            tag.Sssssssssss = Color.WHITE;
        }
        // Add and remove a placeholder tag so the tag view redraws
        AddPasswordFragment.tagViewOf(host).lIllIlII(new QQOOOOOOO_2("Processing"));
        // Removing the last index takes out the placeholder only as long as adding a tag appends
        // it to the end of the list.
        AddPasswordFragment.tagViewOf(host).lIllIlII(AddPasswordFragment.tagViewOf(host).getTags().size() - 1);
    }
}
