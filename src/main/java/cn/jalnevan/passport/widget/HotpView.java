/*
 * Shows a one-time code for a stored secret, the code for 30 seconds later, and how far the
 * current 30-second window has run. showSecret stores the secret, makes the view visible and
 * starts updateProgress. updateProgress then re-posts itself every 10 ms while the view stays
 * shown, asking OtpGenerator for both codes on each pass. The copy button puts the main code's
 * text on the clipboard.
 */
package cn.jalnevan.passport.widget;

import common.otp.base.OtpGenerator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jalnevan.passport.R;

import com.google.android.material.snackbar.Snackbar;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HotpView extends AbsNumberView {
    @BindView(R.id.progress_view)
    public ProgressWheel pv;
    @BindView(R.id.btn_copy_hotp)
    public ImageButton btn_copy;
    public OtpGenerator generator = new OtpGenerator();
    /**
     * Window length in milliseconds (30000). It is a float so that time / period below gives a
     * fraction rather than 0.
     */
    public float period = TimeUnit.SECONDS.toMillis(30);
    public String secret;

    public HotpView(Context context, AttributeSet attrs) {
        // AbsNumberView has inflated view_hotpview into this view already
        super(context, attrs);
        ButterKnife.bind(this);
        setVisibility(GONE);
        // Copies whatever tv shows at the moment of the click, so it always matches the code
        // currently on screen.
        btn_copy.setOnClickListener(v->{
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("hotp",tv.getText().toString());
            clipboard.setPrimaryClip(clip);
            Snackbar.make(HotpView.this,R.string.copied,Snackbar.LENGTH_LONG).show();
        });
    }

    public void showSecret(String secret) {
        generator.generate(secret);
        this.secret = secret;
        setVisibility(VISIBLE);
        btn_copy.setEnabled(true);
        updateProgress();
    }

    // Refreshes the codes and the period progress every 10 ms while the view is shown
    public final void updateProgress() {
        // new Handler() binds to the calling thread's Looper, so updateProgress must run on a
        // thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            setNumber(generator.generate(secret));
            // Asks for the code at now plus 30 s, which is the one the next window will show.
            setSecondaryNumber(generator.generate(secret, new Date().getTime() + TimeUnit.SECONDS.toMillis(30)));
            Calendar calendar = Calendar.getInstance();
            // Milliseconds into the current minute, from 0 to 59999.
            int time = calendar.get(Calendar.MILLISECOND) + calendar.get(Calendar.SECOND) * 1000;
            // Folds the minute into 30-second windows, for example 45250 becomes 15250, so 15250 /
            // 30000 gives about 0.51 progress.
            if (time >= period) time -= period;
            pv.setProgress(time / period);
            // The loop ends once the view or an ancestor is no longer visible; showSecret starts
            // it again.
            if (isShown())
                updateProgress();
        }, 10);
    }
}
