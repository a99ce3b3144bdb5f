/*
 * Walks an assist view tree recursively as a two-argument function, with passwordOnly passed
 * unchanged to each child. For every view that has a class name and at least one hint, it appends
 * the view's autofill id to autofillIds, children before parents. It then compares that view
 * against the fields of the stored entries held in autoFillDatas.
 */
package cn.jalnevan.passport.autofill

import android.app.assist.AssistStructure
import android.view.autofill.AutofillId

import kotlin.jvm.internal.Ref

internal class FillNodeVisitor(
        val autofillIds: ArrayList<AutofillId>, val autoFillDatas:
        Ref.ObjectRef<ArrayList<AutoFillObject>>) : (AssistStructure.ViewNode, Boolean) -> Unit {
    override fun invoke(node: AssistStructure.ViewNode, passwordOnly: Boolean) {
        if (node.childCount > 0) {
            for (i in 0 until node.childCount) {
                invoke(node.getChildAt(i), passwordOnly)
            }
        }

        if (node.className != null && node.autofillHints != null && node.autofillHints.isNotEmpty()) {
            autofillIds.add(node.autofillId)
            for (data in autoFillDatas.element) {
                for (field in data.data) {
                    // a stored field matches this node; nothing is done with it here
                    if (field.className == node.className && field.hint == node.autofillHints[0]) {

                    }
                }
            }
        }
    }
}
