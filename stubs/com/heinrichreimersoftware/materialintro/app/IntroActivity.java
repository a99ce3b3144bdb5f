package com.heinrichreimersoftware.materialintro.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.jalnevan.passport.R;

import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for material-intro's IntroActivity (com.heinrichreimersoftware:material-intro, a JitPack-era
 * library not served here): an AppCompatActivity that shows its slides one at a time in a FrameLayout
 * (layout mi_activity_intro: mi_frame holds the slide container mi_content as child 0 and the button
 * bar as child 1). "Next" goes on, on the last slide "Done" finishes with RESULT_OK; Back goes back,
 * and on the first slide cancels. Only the members this app calls.
 */
public class IntroActivity extends AppCompatActivity {
    private final List<Slide> slides = new ArrayList<>();
    private final List<OnNavigationBlockedListener> navigationBlockedListeners = new ArrayList<>();
    private int position = -1;
    private boolean skipEnabled = true;
    private Button buttonNext;
    private Button buttonSkip;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_activity_intro);
        buttonNext = findViewById(R.id.mi_button_next);
        buttonSkip = findViewById(R.id.mi_button_skip);
        buttonNext.setOnClickListener(v -> nextSlide());
        buttonSkip.setOnClickListener(v -> finishIntro());
        if (savedInstanceState != null) position = savedInstanceState.getInt("mi_position", -1);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mi_position", position);
    }

    public void setSkipEnabled(boolean skipEnabled) {
        this.skipEnabled = skipEnabled;
        updateButtons();
    }

    public void addOnNavigationBlockedListener(OnNavigationBlockedListener listener) {
        navigationBlockedListeners.add(listener);
    }

    public boolean addSlide(Slide slide) {
        slides.add(slide);
        // The first slide is shown as soon as it is added; a restored activity keeps its fragment.
        if (position == -1) showSlide(0);
        else if (position == slides.size() - 1) showBackground();
        updateButtons();
        return true;
    }

    public int getCurrentSlidePosition() {
        return position;
    }

    public void nextSlide() {
        if (!slides.get(position).canGoForward()) {
            for (OnNavigationBlockedListener listener : navigationBlockedListeners) {
                listener.onNavigationBlocked(position, OnNavigationBlockedListener.DIRECTION_FORWARD);
            }
            return;
        }
        if (position == slides.size() - 1) finishIntro();
        else showSlide(position + 1);
    }

    @Override public void onBackPressed() {
        if (position > 0) showSlide(position - 1);
        else super.onBackPressed();
    }

    private void finishIntro() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void showSlide(int newPosition) {
        position = newPosition;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mi_content, slides.get(position).getFragment())
                .commit();
        showBackground();
        updateButtons();
    }

    private void showBackground() {
        int background = slides.get(position).getBackground();
        if (background != 0) findViewById(R.id.mi_frame).setBackgroundColor(ContextCompat.getColor(this, background));
    }

    private void updateButtons() {
        if (buttonNext == null || position < 0) return;
        buttonNext.setText(position == slides.size() - 1 ? R.string.mi_label_button_done : R.string.mi_label_button_next);
        buttonSkip.setVisibility(skipEnabled && position < slides.size() - 1 ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
    }
}
