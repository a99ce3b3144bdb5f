/*
 * Builds the favorites list by joining each row of the "favorites" table with the row it points to
 * in either the "password" or "cards" table. The column set is "_id" plus the "field" list of the
 * first entry in MainDBHelper.al_alldb. Each linked row is copied column by column into an
 * in-memory MatrixCursor, which is handed to BaseShowcaseFragment.
 */
package cn.jalnevan.passport.fragment.main.favorite

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.MatrixCursor
import android.support.v4.app.FragmentTransaction
import android.view.View

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.base.showcase.BaseShowcaseFragment
import cn.jalnevan.passport.db.MainDBHelper

class FavoriteFragment : BaseShowcaseFragment() {
    override fun getTransition(): Int {
        return FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
    }

    @SuppressLint("Recycle")
    override fun onCursor(): Cursor {
        val cursor = PassportApp.sql!!.select("favorites")
        val columns = arrayListOf<String>()
        columns.add("_id")
        // If the first entry has no "field" list, the result cursor carries only "_id".
        MainDBHelper.al_alldb[0]["field"]?.forEach { columns.add(it) }

        val favorites = MatrixCursor(columns.toTypedArray())
        val db = PassportApp.sql!!.readableDatabase
        // The cursor must be on its first row before the do-while reads it, and the count check
        // below stops the loop from running on an empty table.
        cursor.moveToFirst()
        // No favorites: recreate the activity and hand back an empty cursor
        if (cursor.count <= 0) {
            activity?.recreate()
            return favorites
        }
        do {
            val type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
            // Any type other than "password", including null, is looked up in "cards".
            val tmpCursor = db.query(
                    if (type == "password") "password" else "cards",
                    null,
                    "_id=?",
                    arrayOf(cursor.getString(cursor.getColumnIndexOrThrow("link_id"))),
                    null,
                    null,
                    null
            )
            tmpCursor.moveToFirst()
            val value = arrayListOf<String?>()
            // Every column name must exist in the linked table, or getColumnIndexOrThrow throws
            // IllegalArgumentException.
            columns.forEach { column ->
                value.add(tmpCursor.getString(tmpCursor.getColumnIndexOrThrow(column)))
            }
            favorites.addRow(value)
            tmpCursor.close()
        } while (cursor.moveToNext())
        cursor.close()
        return favorites
    }

    override fun getSnackView(): View {
        return view!!
    }

    override fun getTitle(): String {
        return "个人收藏"
    }

}
