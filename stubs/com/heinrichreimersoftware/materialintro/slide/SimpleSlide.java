/*
 * Each slide's page is built in code from resource ids kept in its fragment arguments, where a
 * zero id leaves that view out. material-intro inflates the page from a layout resource instead.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for material-intro's SimpleSlide (com.heinrichreimersoftware:material-intro, a JitPack-era
 * library not served here): an image, a title and a description on a background colour. Only the
 * members this app calls.
 */
public class SimpleSlide implements Slide {
    private final Fragment fragment;
    private final int background;

    private SimpleSlide(Builder builder) {
        background = builder.background;
        Bundle args = new Bundle();
        args.putInt("image", builder.image);
        args.putInt("title", builder.title);
        args.putInt("description", builder.description);
        fragment = new SimpleSlideFragment();
        fragment.setArguments(args);
    }

    @Override public Fragment getFragment() {
        return fragment;
    }

    @Override public int getBackground() {
        return background;
    }

    @Override public boolean canGoForward() {
        return true;
    }

    public static class Builder {
        private int background;
        private int image;
        private int title;
        private int description;

        /** background: a colour resource. */
        public Builder background(int background) {
            this.background = background;
            return this;
        }

        /** image: a drawable resource. */
        public Builder image(int image) {
            this.image = image;
            return this;
        }

        /** title: a string resource. */
        public Builder title(int title) {
            this.title = title;
            return this;
        }

        /** description: a string resource. */
        public Builder description(int description) {
            this.description = description;
            return this;
        }

        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }

    /** The page of a SimpleSlide; public with a no-argument constructor so the system can restore it. */
    public static class SimpleSlideFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = requireArguments();
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            int padding = (int) (32 * inflater.getContext().getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            if (args.getInt("image") != 0) {
                ImageView image = new ImageView(inflater.getContext());
                image.setImageResource(args.getInt("image"));
                layout.addView(image);
            }
            if (args.getInt("title") != 0) {
                TextView title = new TextView(inflater.getContext());
                title.setText(args.getInt("title"));
                title.setTextSize(28);
                title.setGravity(Gravity.CENTER);
                layout.addView(title);
            }
            if (args.getInt("description") != 0) {
                TextView description = new TextView(inflater.getContext());
                description.setText(args.getInt("description"));
                description.setTextSize(16);
                description.setGravity(Gravity.CENTER);
                layout.addView(description);
            }
            return layout;
        }
    }
}
