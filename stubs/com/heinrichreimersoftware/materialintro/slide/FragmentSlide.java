package com.heinrichreimersoftware.materialintro.slide;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for material-intro's FragmentSlide (com.heinrichreimersoftware:material-intro, a JitPack-era
 * library not served here): a slide that shows the given fragment. Only the members this app calls.
 */
public class FragmentSlide implements Slide {
    private final Fragment fragment;
    private final int background;

    private FragmentSlide(Builder builder) {
        fragment = builder.fragment;
        background = builder.background;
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
        private Fragment fragment;
        private int background;

        /** background: a colour resource. */
        public Builder background(int background) {
            this.background = background;
            return this;
        }

        public Builder fragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public FragmentSlide build() {
            if (fragment == null) throw new IllegalArgumentException("You must set a fragment");
            return new FragmentSlide(this);
        }
    }
}
