package me.saket.inboxrecyclerview.dimming;

/**
 * Stand-in for InboxRecyclerView's TintPainter (me.saket:inboxrecyclerview, not served here): it only
 * holds the colour and opacity of the tint laid over the list while a page is open; nothing is drawn.
 */
public class TintPainter {
    public final int color;
    public final float opacity;

    private TintPainter(int color, float opacity) {
        this.color = color;
        this.opacity = opacity;
    }

    /** A tint of this colour and opacity (0..1) over the list area not covered by the page. */
    public static TintPainter uncoveredArea(int color, float opacity) {
        return new TintPainter(color, opacity);
    }

    public static TintPainter noOp() {
        return new TintPainter(0, 0f);
    }
}
