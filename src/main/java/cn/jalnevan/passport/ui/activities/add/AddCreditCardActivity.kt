/*
 * Collects the details of a new credit card, mirrors them live onto a card preview, and saves them
 * encrypted. onCreate binds the input fields and attaches a listener to each one, so that typing
 * updates the preview right away. The month and year watchers keep the last accepted expiry parts
 * in two fields, and both the preview and the save read them from there. The floating button
 * encrypts each field with the app password, inserts the row into "cards" and closes the screen.
 */
package cn.jalnevan.passport.ui.activities.add

import android.content.ContentValues
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.activity.AbsActivity

import com.cooltechworks.creditcarddesign.CreditCardUtils
import com.cooltechworks.creditcarddesign.CreditCardView
import com.mcxiaoke.next.utils.CryptoUtils
import com.rengwuxian.materialedittext.MaterialEditText

class AddCreditCardActivity : AbsActivity() {

    var card: CreditCardView? = null
    var et_card: MaterialEditText? = null
    var et_expiry_year: MaterialEditText? = null
    var et_expiry_month: MaterialEditText? = null
    /**
     * Last accepted two-digit month. The month watcher writes it, and the year watcher and the
     * save handler read it; a rejected entry puts it back to this initial value.
     */
    var expiry_month: String = "01"
    /**
     * Last accepted two-digit year. It is shared the same way as expiry_month, and a rejected
     * entry restores this initial value.
     */
    var expiry_year: String = "97"
    var et_holder: MaterialEditText? = null
    var et_cvv: MaterialEditText? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_card)
        card = findViewById(R.id.cv_top)
        // The preview background is loaded from the app's assets; open throws if that asset is
        // missing, so the screen would fail to start.
        card!!.background = Drawable.createFromStream(resources.assets.open("img_header_bg.png"), "background")
        supportActionBar!!.subtitle = "您的信用卡将受到符合业界标准的安全加密"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        et_card = findViewById(R.id.et_card)
        et_expiry_year = findViewById(R.id.et_expiry_year)
        et_expiry_month = findViewById(R.id.et_expiry_month)
        et_holder = findViewById(R.id.et_holder)
        et_cvv = findViewById(R.id.et_cvv)
        et_cvv!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                card!!.setCVV(p0.toString())
            }
        })
        // The preview flips to its back while the CVV field has focus and returns to its front
        // when focus leaves.
        et_cvv!!.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (b) {
                card!!.showBack()
            } else {
                card!!.showFront()
            }
        }
        et_card!!.addTextChangedListener(object : TextWatcher {
            // Set while the formatted number is written back, so that the resulting callback is skipped
            private var writingBack: Boolean = false
            // Writing the formatted text back through setText fires this callback again; the flag
            // makes that second call return at once, so the number is formatted only once per
            // edit.
            override fun afterTextChanged(p0: Editable?) {
                if (writingBack) {
                    writingBack = false
                    return
                }
                try {
                    writingBack = true
                    // The number is regrouped with a two-space separator, and the cursor is moved
                    // to the end because setText replaces the whole text.
                    et_card!!.setText(CreditCardUtils.handleCardNumber(p0.toString(), "  "))
                    et_card!!.setSelection(et_card!!.text.toString().length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Spaces are stripped so the preview always gets the bare digits, whatever
                // grouping the field shows.
                card!!.setCardNumber(p0.toString().replace(" ", ""))
            }
        })
        et_holder!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                card!!.setCardHolderName(p0.toString())
            }
        })
        et_expiry_month!!.addTextChangedListener(object : TextWatcher {
            // Empty or non-numeric text makes toInt throw, so the catch handles it the same way as
            // an out-of-range month.
            override fun afterTextChanged(p0: Editable?) {
                try {
                    if (p0.toString().toInt() > 12) throw NumberFormatException()
                    // Single digits are padded: "5" gives "05", "12" stays "12", and "13" is
                    // rejected, which sets an error and restores "01".
                    expiry_month = if (p0.toString().toInt() < 10 && !p0.toString().startsWith("0")) {
                        "0" + et_expiry_month!!.text.toString()
                    } else {
                        et_expiry_month!!.text.toString()
                    }
                    // Once two characters are typed, focus jumps to the year field.
                    if (p0.toString().length >= 2) et_expiry_year!!.requestFocus()
                    card!!.setCardExpiry(expiry_month + "/" + expiry_year)
                } catch (e: Exception) {
                    et_expiry_month!!.error = "不接受此月份"
                    expiry_month = "01"
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        et_expiry_year!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                try {
                    // The year goes through the same parsing and padding as the month, but its
                    // upper bound is 30. For example, "7" becomes "07", while "31" triggers the
                    // error and restores the default.
                    if (p0.toString().toInt() > 30) throw NumberFormatException()
                    expiry_year = if (p0.toString().toInt() < 10 && !p0.toString().startsWith("0")) {
                        "0" + et_expiry_year!!.text.toString()
                    } else {
                        et_expiry_year!!.text.toString()
                    }
                    card!!.setCardExpiry(expiry_month + "/" + expiry_year)
                } catch (e: Exception) {
                    et_expiry_year!!.error = "不接受此年份"
                    expiry_year = "97"
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        // Every stored value is encrypted with PassportApp.getPassword(), and the !! throws if
        // that returns null. The card number is saved in its formatted form, spaces included.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val values = ContentValues()
            values.put("name", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_name).text.toString(), PassportApp.getPassword()!!))
            values.put("card", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_card).text.toString(), PassportApp.getPassword()!!))
            values.put("holder", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_holder).text.toString(), PassportApp.getPassword()!!))
            values.put("bank", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_bank).text.toString(), PassportApp.getPassword()!!))
            values.put("cvv", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_cvv).text.toString(), PassportApp.getPassword()!!))
            values.put("phone", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_phone).text.toString(), PassportApp.getPassword()!!))
            values.put("remark", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_remark).text.toString(), PassportApp.getPassword()!!))
            values.put("pin", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_pin).text.toString(), PassportApp.getPassword()!!))
            // When the no-limit box is checked, "-1" is stored as the limit and the limit field is
            // ignored.
            val limit = if (findViewById<CheckBox>(R.id.cb_no_limit).isChecked) {
                "-1"
            } else findViewById<MaterialEditText>(R.id.et_limit).text.toString()
            values.put("credit_limit", CryptoUtils.AES.encrypt(limit, PassportApp.getPassword()!!))
            values.put("url", CryptoUtils.AES.encrypt(findViewById<MaterialEditText>(R.id.et_url).text.toString(), PassportApp.getPassword()!!))
            // The expiry comes from the shared fields rather than the edit texts, so a rejected
            // entry is saved as the default restored by its watcher.
            values.put("expiry_date", CryptoUtils.AES.encrypt("$expiry_month/$expiry_year", PassportApp.getPassword()!!))
            PassportApp.sql.insert(values, "cards")
            this@AddCreditCardActivity.finish()
        }
    }

    /**
     * The action-bar home arrow closes the screen. The item is still passed to the superclass
     * afterwards, whichever item was chosen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
