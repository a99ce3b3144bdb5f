/*
 * Left-panel fragment that shows the state of PeldefenService. onCreateView inflates the status
 * layout only when PassportApp reports Peldefen as installed, and otherwise an empty layout. It
 * also starts the service when the last run errored or there is no status yet. onViewCreated then
 * applies the current PeldefenService.status through setAll, and postStatus sends later models the
 * same way. setAll writes title, summary, icon, colors, click handler and avatar, then picks black
 * or white foreground for contrast.
 */
package cn.jalnevan.passport.fragment.left

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.jalnevan.passport.PassportApp
import cn.jalnevan.passport.R
import cn.jalnevan.passport.base.fragment.IBaseFragment
import cn.jalnevan.passport.base.fragment.IBaseLeftFragment
import cn.jalnevan.passport.data.model.ToolBarStatusModel
import cn.jalnevan.passport.services.PeldefenService
import cn.jalnevan.passport.utils.ColorUtil
import com.loopeer.shadow.ShadowView

/**
 * Peldefen status view.
 */
class PeldefenLeftFragment : Fragment(), IBaseFragment, IBaseLeftFragment {
    override fun onRefresh() {

    }

    override fun onFilter(content: String?) {
        TODO("not implemented")
    }

    override fun getTitle(): String {
        return "同步"
    }

    /**
     * Reports that this panel has no filtering.
     */
    override fun canFilter(): Boolean {
        return false
    }

    override fun getSnackView(): View {
        // Valid only while the fragment has a view; the !! throws before onCreateView or after the
        // view is destroyed.
        return view!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no status yet, the views keep their layout defaults.
        val model = PeldefenService.status
        if (model != null) {
            setAll(model)
        }
        view.findViewById<View>(R.id.iv_left_peldefen_syncing_status)
    }

    /**
     * Each lookup goes through view?. and ?.let, so calls made before the view exists, or against
     * a layout without these ids, skip those steps without error.
     */
    fun setAll(model: ToolBarStatusModel) {
        view?.findViewById<TextView>(R.id.tv_left_peldefen_title)?.let {
            it.text = model.title
        }
        view?.findViewById<TextView>(R.id.tv_left_peldefen_description)?.let {
            it.text = model.summery
        }
        view?.findViewById<ImageView>(R.id.iv_left_peldefen_syncing_status)?.let {
            it.setImageBitmap(model.icon)
        }
        view?.findViewById<ShadowView>(R.id.sv_peldefen_status)?.let {
            it.setBackgroundClr(model.color)
            it.shadowColor = model.color
        }
        view?.findViewById<android.widget.RelativeLayout>(R.id.rl_peldefen_status)?.let {
            // The model's handler replaces any click listener set in onCreateView.
            it.setOnClickListener(model.runnable)
        }
        view?.findViewById<ImageView>(R.id.iv_avatar)?.let {
            // If no login information exists, a null bitmap is passed and the avatar is cleared.
            it.setImageBitmap(PassportApp.loginInformation?.avatar)
        }

        // Pick a text/icon color that stays readable on the status background
        val darkColor: Boolean = ColorUtil.isDarkColor(Color.red(model.color), Color.green(model.color), Color.blue(model.color))

        view?.findViewById<TextView>(R.id.tv_left_peldefen_title)?.let {
            // Dark backgrounds get white and light ones get black, applied alike to the title, the
            // description and the icon tint.
            it.setTextColor(if (darkColor) Color.WHITE else Color.BLACK)
        }
        view?.findViewById<TextView>(R.id.tv_left_peldefen_description)?.let {
            it.setTextColor(if (darkColor) Color.WHITE else Color.BLACK)
        }
        view?.findViewById<ImageView>(R.id.iv_left_peldefen_syncing_status)?.let {
            it.imageTintList = ColorStateList.valueOf(if (darkColor) Color.WHITE else Color.BLACK)
        }
    }

    /**
     * Public entry for pushing a new status; it applies the model exactly as setAll does.
     */
    fun postStatus(model: ToolBarStatusModel) {
        setAll(model)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val app = activity?.application
        // Requires an attached activity whose application is PassportApp; a null activity makes
        // the cast throw.
        val installed = (app as PassportApp).isPeldefenInstalled
        val view = inflater.inflate(if (installed) R.layout.layout_left_peldefen else R.layout.layout_empty, container, false)
        // Without Peldefen the empty layout is returned with no service start and no listener.
        if (!installed) {
            return view
        }
        // An errored or missing status starts the service right away; otherwise tapping the status
        // row starts it, until setAll installs the model's own handler.
        if (installed && (PeldefenService.lastError || PeldefenService.status == null)) {
            activity?.startService(Intent(activity, PeldefenService::class.java))
        } else {
            view.findViewById<android.widget.RelativeLayout>(R.id.rl_peldefen_status)
                    .setOnClickListener { activity?.startService(Intent(activity, PeldefenService::class.java)) }
        }
        return view
    }

    override fun getTransition() = 0
}
