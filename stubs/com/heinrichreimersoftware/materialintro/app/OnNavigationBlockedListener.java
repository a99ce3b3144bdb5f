package com.heinrichreimersoftware.materialintro.app;

/**
 * Stand-in for material-intro's OnNavigationBlockedListener (com.heinrichreimersoftware:material-intro,
 * a JitPack-era library not served here): told when a slide refuses to let the user go on.
 */
public interface OnNavigationBlockedListener {
    int DIRECTION_FORWARD = 1;
    int DIRECTION_BACKWARD = -1;

    void onNavigationBlocked(int position, int direction);
}
