/*
 * Walks an Android autofill AssistStructure depth-first through every window and records each
 * text-type view node in an AutofillFieldMetadataCollection, as a password or a username field.
 * parseForFill and parseForSave start the walk, and getParseResult then hands back the collection
 * the walk filled. The save walk also copies the text each field currently holds into the
 * collection's username or password. One web domain is shared by the whole walk, and a node that
 * reports a different domain stops parsing with a SecurityException.
 */
package cn.jalnevan.passport.autofill;

import android.annotation.TargetApi;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.app.assist.AssistStructure.WindowNode;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.autofill.AutofillValue;

import cn.jalnevan.passport.autofill.AutofillFieldMetadataCollection.AutoFillDataType;
import support.logging.core.Logger;

@TargetApi(26)
public final class StructureParser {
    private final Context mContext;
    private final AssistStructure mStructure;
    private final AutofillFieldMetadataCollection mAutofillFields = new AutofillFieldMetadataCollection();

    public StructureParser(Context context, AssistStructure structure) {
        mContext = context;
        mStructure = structure;
    }

    public void parseForFill() {
        parse(true);
    }

    public void parseForSave() {
        parse(false);
    }

    /**
     * Traverse AssistStructure and add ViewNode metadata to a flat list.
     */
    private void parse(boolean forFill) {
        Logger.info("Parsing structure for %s", mStructure.getActivityComponent());
        final int nodes = mStructure.getWindowNodeCount();
        // Created once per parse and shared by all windows, so the first non-null domain found
        // becomes the one every later node in any window must match.
        StringBuilder webDomain = new StringBuilder();
        for (int i = 0; i < nodes; i++) {
            final WindowNode node = mStructure.getWindowNodeAt(i);
            parseLocked(forFill, node.getRootViewNode(), webDomain);
        }
    }

    /**
     * Parse AssistStructure and collect all text fields as username or password fields.
     */
    private void parseLocked(boolean forFill, ViewNode viewNode, StringBuilder webDomain) {
        final String webDomainChild = viewNode.getWebDomain();
        if (webDomainChild != null) {
            Logger.info("child web domain: %s", webDomainChild);
            // An empty builder means no domain has been seen yet; a repeat of the same domain
            // passes without change, and only a different one throws.
            if (webDomain.length() > 0) {
                if (!webDomainChild.equals(webDomain.toString())) {
                    throw new SecurityException("Found multiple web domains: valid= " + webDomain
                            + ", child=" + webDomainChild);
                }
            } else {
                webDomain.append(webDomainChild);
            }
        }
        if (viewNode.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
            // Class and variation must match, whatever flags (no suggestions, ...) the field adds;
            // every other text field counts as Username.
            final int inputType = viewNode.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            // Only these four class/variation pairs count as passwords; for example a number field
            // with the password variation is a Password, while a plain number field falls through
            // to Username.
            boolean isPassword = inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    || inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    || inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    || inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            if (forFill) {
                mAutofillFields.addNode(viewNode, isPassword
                        ? AutoFillDataType.Password : AutoFillDataType.Username);
            } else {
                mAutofillFields.addNode(viewNode, isPassword
                        ? AutoFillDataType.Password : AutoFillDataType.Username);
                // A null value or a non-text value leaves the stored username or password
                // untouched; with several matching fields, the setter is called once per field in
                // walk order.
                AutofillValue autofillValue = viewNode.getAutofillValue();
                if (autofillValue != null && autofillValue.isText()) {
                    if (isPassword) {
                        mAutofillFields.setPassword(autofillValue.getTextValue().toString());
                    } else {
                        mAutofillFields.setUsername(autofillValue.getTextValue().toString());
                    }
                }
            }
        }

        // Children are visited in index order after their parent (pre-order), and the recursion
        // depth equals the depth of the view tree.
        final int childrenSize = viewNode.getChildCount();
        if (childrenSize > 0) {
            for (int i = 0; i < childrenSize; i++) {
                parseLocked(forFill, viewNode.getChildAt(i), webDomain);
            }
        }
    }

    /**
     * Returns the live collection held by this parser.
     */
    public AutofillFieldMetadataCollection getParseResult() {
        return mAutofillFields;
    }
}
