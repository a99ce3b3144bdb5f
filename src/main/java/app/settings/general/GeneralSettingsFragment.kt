/*
 * Builds the general settings screen from the pref_general XML and attaches click handlers that
 * either open sub-pages through the hosting PassportActivity's controller or start other
 * activities. onCreatePreferences must load the XML before bindPreferenceListeners runs, because
 * the handlers are looked up by key in the loaded hierarchy. The peldefen entry reads
 * PassportApp's hasSyncApp flag twice: once when binding, to choose its icon and text, and again
 * on each click, to choose its action. Before starting some external screens, the static
 * PassportActivity.returningFromChild flag is set to false, and onActivityResult syncs an autofill
 * switch with the system state.
 */
package app.settings.general

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.autofill.AutofillManager

import androidx.fragment.app.FragmentTransaction
import androidx.preference.Preference
import androidx.preference.SwitchPreference

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.purchase.PurchaseActivity
import cn.jalnevan.passport.ui.activities.PassportActivity

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

import java.util.HashMap

import androidx.preference.PreferenceFragmentCompat

import androidx.appcompat.app.AlertDialog

import app.util.PassportUtils

import app.page.detail.PageContent

import support.logging.core.Logger

/**
 * Implements PageContent so the page host can ask for the title, the transition, the snackbar
 * anchor and a refresh.
 */
class GeneralSettingsFragment : PreferenceFragmentCompat(), PageContent {
    /**
     * Nothing in this class assigns it, and clearCache uses a safe call, so a null map makes
     * clearing a no-op.
     */
    var cache: HashMap<*, *>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super so the list view exists; passing null draws no divider between
        // preference rows.
        setDivider(null)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_general, rootKey)
        bindPreferenceListeners()
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.tab_title_preferences)
    }

    override fun getTransition(): Int {
        // Opening this page plays no fragment transition animation.
        return FragmentTransaction.TRANSIT_NONE
    }

    override fun refresh() {
        TODO("not implemented")
    }

    override fun getSnackView(): View {
        // The preference list itself serves as the snackbar view.
        return listView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so cached entries are dropped whenever the view is
        // torn down.
        clearCache()
    }

    fun clearCache() {
        cache?.clear()
    }

    @SuppressLint("InflateParams", "StaticFieldLeak")
    fun bindPreferenceListeners() {
        // The "security", "data", "uiux" and "peldefen" preferences must exist in pref_general;
        // `!!` throws if one is missing.
        findPreference<Preference>("security")!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                (activity as PassportActivity<*, *>).controller.openPage(
                    SecuritySettingsFragment()
                )
                // Returning true marks the click as handled; this listener and the next two also
                // cast the activity, so this fragment must be hosted by a PassportActivity.
                true
            }

        findPreference<Preference>("data")!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                (activity as PassportActivity<*, *>).controller.openPage(DataPreferenceFragment())
                true
            }

        // The "uiux" key opens the autofill page.
        findPreference<Preference>("uiux")!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                (activity as PassportActivity<*, *>).controller.openPage(
                    AutofillPreferenceFragment()
                )
                true
            }

        val syncPreference = findPreference<Preference>("peldefen")!!
        // The icon, title and summary are replaced only when the flag is true at bind time;
        // otherwise the XML defaults stay.
        if (PassportApp.getInstance().hasSyncApp) {
            val icon = requireActivity().getDrawable(R.drawable.ic_verified_user_black_24dp)
            icon!!.setTint(requireActivity().getColor(R.color.color_secondary))
            syncPreference.setIcon(icon)
            syncPreference.title = getString(R.string.pref_peldefen_installed_title)
            syncPreference.summary = getString(R.string.pref_peldefen_installed_summary)
        }
        syncPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            if (PassportApp.getInstance().hasSyncApp) {
                val intent = Intent()
                // Targets another app's activity by explicit package and class name, so both
                // strings must match that app exactly.
                intent.setClassName(
                    "cn.jalnevan.peldefen",
                    "cn.jalnevan.peldefen.activities.MainActivity"
                )
                PassportActivity.returningFromChild = false
                startActivity(intent)
            } else {
                // With no sync app, a three-button dialog is shown: install opens a web page,
                // cancel only dismisses because its listener is null, and the neutral button opens
                // a policy page.
                val builder = AlertDialog.Builder(requireActivity())
                builder.setTitle(R.string.peldefen_not_found)
                builder.setMessage(R.string.peldefen_not_found_summary)
                builder.setPositiveButton(R.string.install,
                    DialogInterface.OnClickListener { _, _ ->
                        try {
                            val installIntent =
                                Intent(Intent.ACTION_VIEW)
                            installIntent.data =
                                Uri.parse("https://apps.vendor.example/peldefen/")
                            startActivity(installIntent)
                        } catch (e: Exception) {

                        }
                    })
                builder.setNegativeButton(R.string.cancel, null)
                builder.setNeutralButton(R.string.user_policy,
                    DialogInterface.OnClickListener { _, _ ->
                        val policyIntent =
                            Intent(Intent.ACTION_VIEW)
                        policyIntent.data = Uri.parse("https://go.vendor.example/policy")
                        startActivity(policyIntent)
                    })
                builder.show()
            }
            // False leaves the click unconsumed, unlike the navigation handlers above, so the
            // preference's default click handling can still run.
            false
        }

        // "about", "rate" and "pay" are optional: a key missing from the XML is skipped without
        // error.
        val aboutPreference = findPreference<Preference>("about")
        if (aboutPreference != null) {
            aboutPreference.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // Opens the Play services open-source licenses list.
                    startActivity(
                        Intent(
                            requireContext(),
                            OssLicensesMenuActivity::class.java
                        )
                    )
                    false
                }
        }
        val ratePreference = findPreference<Preference>("rate")
        if (ratePreference != null) {
            ratePreference.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    PassportUtils.showRateDialog(activity, true)
                    false
                }
        }

        val payPreference = findPreference<Preference>("pay")
        if (payPreference != null) {
            payPreference.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // Tries the in-app purchase screen with extra_id set to "premium"; if starting
                    // it throws, the error is logged and a web page opens instead, also as a new
                    // task.
                    try {
                        val intent =
                            Intent(requireActivity(), PurchaseActivity::class.java)
                        intent.putExtra("extra_id", "premium")
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        PassportActivity.returningFromChild = false
                        startActivity(intent)
                    } catch (e: Exception) {
                        Logger.error(e, "")
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://donate.vendor.example/")
                        )
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    false
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1 is handled, whatever the result code.
        if (requestCode == 1) {
            // AutofillManager exists only from API 26, so on older devices the switch is left
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The switch's key is stored in the title_autofill_inapp string resource, and its
                // checked state is set from whether any autofill service is enabled.
                val preference = findPreference<SwitchPreference>(
                    getString(R.string.title_autofill_inapp)
                )
                if (preference != null) {
                    val manager = requireContext().getSystemService(AutofillManager::class.java)
                    preference.isChecked = manager?.hasEnabledAutofillServices()!!
                }
            }
        }
        // super receives every result, including the handled one.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
