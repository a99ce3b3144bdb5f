package com.heinrichreimersoftware.materialintro.slide;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for material-intro's Slide (com.heinrichreimersoftware:material-intro, a JitPack-era library
 * not served here): one page of the intro, shown as a fragment on a background colour.
 */
public interface Slide {
    Fragment getFragment();

    int getBackground();

    boolean canGoForward();
}
