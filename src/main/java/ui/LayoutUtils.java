package ui;

import android.widget.LinearLayout;

public class LayoutUtils {

    /** Gives a screen's root layout a margin of a twentieth of the screen width on each side. */
    public static void adjustLayout(LinearLayout layout) {
        // Integer division: a 1080-pixel-wide screen gets 54 pixels on all four sides.
        int pad = layout.getResources().getDisplayMetrics().widthPixels / 20;
        layout.setPadding(pad, pad, pad, pad);
    }
}
