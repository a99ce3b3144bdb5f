/*
 * Shows the sync service's status in a panel and reacts to taps on it. The shown state comes from
 * PeldefenService.lastBroadcast, a shared static field. This class reads that field when the view
 * is created and on every tap, and clears it to null just before it starts the service.
 * onCreateView picks the full or empty layout, depending on whether a sync app is present. It may
 * start the service and wires a tap handler that dispatches on the broadcast's action code.
 * bindBroadcast paints the title, summary, icon, colors, announcement and progress, and
 * setBroadcast lets a caller push newer broadcasts into the same view.
 */
package app.peldefen.ui.left

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.data.model.PeldefenBroadcast
import cn.jalnevan.passport.services.PeldefenService
import cn.jalnevan.passport.ui.activities.PassportActivity
import cn.jalnevan.passport.ui.activities.api.ImportActivity
import cn.jalnevan.passport.ui.activities.api.LaunchPeldefenActivity

import com.loopeer.shadow.ShadowView
import com.mcxiaoke.next.utils.StringUtils

import app.util.ColorUtils
import app.util.ViewGroupHelper
import app.page.detail.PageContent
import app.page.detail.PageMarker

class PeldefenStatusFragment : Fragment(), PageContent, PageMarker {
    /**
     * Optional map that clearCache empties; while it is null, clearing is a no-op, and no code in
     * this class adds entries to it.
     */
    var cache: HashMap<Any, Any>? = null
    override fun refresh() {}
    fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }

    /**
     * Entry point for later broadcasts; it does the same binding as the first one in
     * onViewCreated.
     */
    fun setBroadcast(broadcast: PeldefenBroadcast) {
        bindBroadcast(broadcast)
    }

    /**
     * Expects the peldefen layout, since the progress bar and announce views are dereferenced with
     * !!.
     */
    fun bindBroadcast(broadcast: PeldefenBroadcast) {
        // These lookups go through view?, so they do nothing when the fragment has no view at the
        // moment.
        view?.findViewById<TextView>(R.id.tv_left_peldefen_title)?.text = broadcast.title
        view?.findViewById<TextView>(R.id.tv_left_peldefen_description)?.text =
            broadcast.getSummery()
        view?.findViewById<ImageView>(R.id.iv_left_peldefen_syncing_status)
            ?.setImageBitmap(broadcast.icon?.bitmap)
        view?.findViewById<ShadowView>(R.id.sv_peldefen_status)
            ?.setBackgroundClr(broadcast.color)
        view?.findViewById<ShadowView>(R.id.sv_peldefen_status)
            ?.setShadowColor(broadcast.color)
        // Dark backgrounds get opaque white text and icon tint, light ones opaque black.
        val isDarkClr = ColorUtils.isDarkColor(Color.red(broadcast.color), Color.green(broadcast.color), Color.blue(broadcast.color))
        val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
        view?.findViewById<TextView>(R.id.tv_left_peldefen_title)
            ?.setTextColor(if (isDarkClr) Color.WHITE else Color.BLACK)
        view?.findViewById<TextView>(R.id.tv_left_peldefen_description)
            ?.setTextColor(if (isDarkClr) Color.WHITE else Color.BLACK)
        view?.findViewById<ImageView>(R.id.iv_left_peldefen_syncing_status)
            ?.setImageTintList(ColorStateList.valueOf(if (isDarkClr) Color.WHITE else Color.BLACK))
        if (progressBar != null) {
            // The tint is read back from the title's current text color, so this has to run after
            // the setTextColor calls above; a dark broadcast color therefore gives a white bar.
            progressBar.setProgressTintList(ColorStateList.valueOf(view?.findViewById<TextView>(R.id.tv_left_peldefen_title)?.currentTextColor!!))
        }
        progressBar!!.indeterminateDrawable
            .setColorFilter(view?.findViewById<TextView>(R.id.tv_left_peldefen_title)?.currentTextColor!!, PorterDuff.Mode.SRC_IN)
        // The track uses the description color, which is set to the same white or black as the
        // title a few lines above.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(view?.findViewById<TextView>(R.id.tv_left_peldefen_description)?.currentTextColor!!))
        val announceView = view?.findViewById<View>(R.id.ll_peldefen_announce)!!
        // The transition is begun on the parent before the visibility changes below, so showing or
        // hiding the announcement is animated.
        ViewGroupHelper.beginDelayedTransition(announceView.parent as ViewGroup)
        // 加载通知
        if (StringUtils.isNotEmpty(broadcast.announceMessage)) {
            view?.findViewById<TextView>(R.id.tv_peldefen_announce)!!.text =
                broadcast.announceMessage
            view?.findViewById<View>(R.id.ll_peldefen_announce)!!.visibility = View.VISIBLE
        } else {
            view?.findViewById<View>(R.id.ll_peldefen_announce)!!.visibility = View.GONE
        }

        // -2 hides the bar, -1 shows it indeterminate, other steps count out of 4
        when (broadcast.step) {
            -2 -> progressBar.visibility = View.INVISIBLE
            -1 -> {
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = true
            }
            else -> {
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = false
                // The division runs in double so that step 1 gives 1.0/4*100 = 25 rather than 0
                // from integer division; step 3 gives 75 and step 4 gives 100.
                progressBar.progress = (broadcast.step.toDouble() / 4 * 100).toInt()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The service may have published a broadcast before this view existed; binding it here
        // shows that state at once.
        val broadcast = PeldefenService.lastBroadcast
        if (broadcast != null) {
            bindBroadcast(broadcast)
        }
        view.findViewById<View>(R.id.iv_left_peldefen_syncing_status)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val passportApp = requireActivity().application as PassportApp
        val hasSync = passportApp.hasSyncApp
        // Without a sync app the empty layout is returned at once, since none of the peldefen
        // views or listeners exist there.
        val parentView = inflater.inflate(if (hasSync) R.layout.layout_left_peldefen else R.layout.layout_empty, container, false)
        if (!hasSync) {
            return parentView
        }
        // Because && binds tighter than ||, this restarts the service when there is no broadcast,
        // or when the last one is both an error and auto-restartable. Clearing the field first
        // makes taps do nothing until the service publishes again.
        if (hasSync && (PeldefenService.lastBroadcast == null || PeldefenService.lastBroadcast!!.isError && PeldefenService.lastBroadcast!!.isAutoRestart)) {
            PeldefenService.lastBroadcast = null
            val intent = Intent(context, PeldefenService::class.java)
            // The app key from PassportApp.getKey is passed to the service as a string extra.
            intent.putExtra("cn.peldefen.extra_password", PassportApp.getKey())
            requireActivity().startService(intent)
        }
        parentView.findViewById<RelativeLayout>(R.id.rl_peldefen_status)!!.setOnClickListener { v: View? ->
            if (hasSync && PeldefenService.lastBroadcast == null) {
                return@setOnClickListener
            }
            when (PeldefenService.lastBroadcast!!.action) {
                // Action 0 restarts the service the same way as at creation.
                0 -> {
                    PeldefenService.lastBroadcast = null
                    val intent: Intent = Intent(activity, PeldefenService::class.java)
                    intent.putExtra("cn.peldefen.extra_password", PassportApp.getKey())
                    requireContext().startService(intent)
                }

                1 -> {
                    // The shared activity flag is reset before launching, and
                    // FLAG_ACTIVITY_NEW_TASK starts that activity in a new task.
                    PassportActivity.returningFromChild = false
                    val intent: Intent = Intent(activity, LaunchPeldefenActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }

                2 -> {
                    // Action 2 only shows a dialog telling the user to continue from the service's
                    // notification.
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setMessage("您需要直接在 Peldefen 弹出的通知中继续操作来选择您要继续的步骤。如果通知没有出现，请检查系统设置中是否屏蔽了 Peldefen 。")
                    builder.show()
                }

                3 -> {
                    val install = Intent(requireActivity(), ImportActivity::class.java)
                    // Action 3 hands the broadcast's database file to the import screen as a file
                    // URI.
                    install.data = Uri.fromFile(PeldefenService.lastBroadcast!!.getDatabaseFile())
                    startActivity(install)
                }

                4 -> {
                    // Action 4 opens an external web page through ACTION_VIEW.
                    val install = Intent(Intent.ACTION_VIEW)
                    install.data = Uri.parse("https://apps.example/peldefen/")
                    startActivity(install)
                }

                else -> {}
            }
        }
        return parentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied along with the view, so nothing in it outlives the view.
        clearCache()
    }

    override fun getTitle(ctx: Context): String {
        // The tab title comes from a string resource in the given context, so it follows that
        // context's locale.
        return ctx.getString(R.string.tab_title_sync)
    }

    override fun getSnackView(): View {
        // The snackbar view is the fragment's own view, so this must only be called while it
        // exists.
        return requireView()
    }

    override fun getTransition(): Int {
        // Switching to or from this page uses no transition animation.
        return FragmentTransaction.TRANSIT_NONE
    }
}
