/*
 * Shows the stored credit cards as a scrolling list of card views that flip when tapped. When its
 * view is created, the fragment reads every row of the "cards" table, decrypts each column with
 * the app password and refills the cards list. An anonymous adapter then binds list entries by
 * position to CreditCardView holders. On a bind, a tap hint is shown once and a shared-preference
 * flag is stored so later binds skip it.
 */
package cn.jalnevan.passport.fragment.main.creditcard

import android.graphics.Rect
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment

import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.shape.ShapeType
import co.mobiwise.materialintro.view.MaterialIntroView

import com.cooltechworks.creditcarddesign.CreditCardView
import com.mcxiaoke.next.utils.CryptoUtils

/**
 * Implements IBaseFragment so a host can query its title, filtering support, transition and
 * snackbar anchor.
 */
class CreditCardFragment : Fragment(), IBaseFragment {

    /**
     * This list is refilled in onCreateView, and the adapter reads from it by position.
     */
    internal var cards = ArrayList<CreditCard>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it to the container.
        val v = inflater.inflate(R.layout.fragment_all_cc, container, false)
        val mRecyclerView = v.findViewById<RecyclerView>(R.id.main_rv)

        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // Extra bottom spacing below the last card
        mRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // The layout position is compared with the adapter's count to find the last row.
                val position = (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
                // Null until the adapter is set further down; with no adapter no offset is added.
                // With 3 cards, only position 2 matches and gets 25 px added to its bottom.
                val itemCount = mRecyclerView.adapter?.itemCount
                if (itemCount != null && position == itemCount - 1) {
                    outRect.bottom += 25
                }
            }
        })

        // Cleared before reading so that a recreated view does not append the same cards a second
        // time.
        cards.clear()
        // On an empty table moveToFirst returns false, the loop body never runs and the list stays
        // empty.
        val c = PassportApp.sql.select("cards")
        if (c.moveToFirst()) do {
            // getPassword()!! throws if no password is set, and getColumnIndexOrThrow throws if a
            // column is missing, so one bad row stops the whole load.
            val name =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("name")), PassportApp.getPassword()!!)
            val cvv =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("cvv")), PassportApp.getPassword()!!)
            val holder =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("holder")), PassportApp.getPassword()!!)
            val bank =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("bank")), PassportApp.getPassword()!!)
            val card =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("card")), PassportApp.getPassword()!!)
            val phone =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("phone")), PassportApp.getPassword()!!)
            val remark =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("remark")), PassportApp.getPassword()!!)
            val pin =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("pin")), PassportApp.getPassword()!!)
            val creditLimit =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("credit_limit")), PassportApp.getPassword()!!)
            val url =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("url")), PassportApp.getPassword()!!)
            val expire =
                CryptoUtils.AES.decrypt(c.getString(c.getColumnIndexOrThrow("expiry_date")), PassportApp.getPassword()!!)

            // Arguments follow the constructor order; valid_from is not read from the table.
            cards.add(
                CreditCard(
                    name,
                    cvv,
                    holder,
                    bank,
                    card,
                    phone,
                    remark,
                    pin,
                    creditLimit,
                    url,
                    "",
                    expire
                )
            )
        } while (c.moveToNext())
        // Set after the list is filled, so getItemCount reports the loaded cards from the first
        // layout.
        mRecyclerView.adapter = object : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
                // Inflated without a parent, so the XML root's layout params are lost; they are
                // replaced below to fill the width and wrap the height.
                val view = layoutInflater.inflate(R.layout.card_credit_card_showcase, null, false)
                val layoutParams =
                    RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                view.layoutParams = layoutParams
                return ViewHolder(view)
            }

            // Only CVV, holder, number and expiry are shown; the other decrypted fields are kept
            // but not displayed.
            override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
                viewHolder.card.apply {
                    setCVV(cards[i].cvv)
                    setCardHolderName(cards[i].holder)
                    setCardNumber(cards[i].card)
                    setCardExpiry(cards[i].expiry_date)
                }.setOnClickListener {
                    // Tapping flips the card between front and back
                    if ("back" == it.tag) {
                        (it as CreditCardView).showFront()
                        // The tag holds the visible face; it starts null, so the first tap falls
                        // to the else branch and shows the back.
                        it.tag = "front"
                    } else {
                        (it as CreditCardView).showBack()
                        it.tag = "back"
                    }
                }
                // One-time hint that tapping the card reveals its back
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tip_credit_card_tap_to_cvv", false)) {
                    // This check runs on every bind, but the flag is written right after the first
                    // show, so only the first bound card becomes the hint's target.
                    MaterialIntroView.Builder(activity)
                        .enableDotAnimation(true).enableIcon(false)
                        .setFocusGravity(FocusGravity.CENTER)
                        .setFocusType(Focus.MINIMUM)
                        .setDelayMillis(10000)
                        .enableFadeAnimation(true).performClick(true)
                        .setInfoText("轻触卡片可以查看卡背")
                        .setShape(ShapeType.CIRCLE)
                        .setTarget(viewHolder.card)
                        .setUsageId("intro_card").show()
                    // apply() stores the flag in the background; the value is already visible to
                    // later reads in this process.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tip_credit_card_tap_to_cvv", true)
                        .apply()
                }
            }

            override fun getItemCount(): Int {
                return cards.size
            }
        }

        return v
    }

    override fun onFilter(content: String?) {
    }

    override fun onRefresh() {
        TODO("not implemented")
    }

    override fun getTitle(): String {
        // Resolved through the application context, so it does not depend on the fragment being
        // attached.
        return PassportApp.getApplication().getString(R.string.search_card_number)
    }

    override fun getTransition(): Int {
        return 0
    }

    override fun canFilter(): Boolean {
        return true
    }

    override fun getSnackView(): View {
        // view!! throws if this is called before onCreateView or after the view is destroyed.
        return view!!.findViewById(R.id.main_rv)
    }

    /**
     * Holds one card's decrypted plain-text fields, in the column order read in onCreateView.
     */
    data class CreditCard(
        val name: String,
        val cvv: String,
        val holder: String,
        val bank: String,
        val card: String,
        val phone: String,
        val remark: String,
        val pin: String,
        val credit_limit: String,
        val url: String,
        val valid_from: String,
        val expiry_date: String
    )

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder so binds reuse it; the cast fails if the layout's view is not
         * a CreditCardView.
         */
        var card = itemView.findViewById<View>(R.id.cv_credit_card) as CreditCardView
    }
}
