/*
 * Holds a fixed table of six RGB colors, which getColors returns as one shared array instance.
 */
package app.speedtest3;

import android.graphics.Color;

public abstract class ColorPalette {

    private static final int[] COLORS = {Color.rgb(217, 80, 138), Color.rgb(254, 149, 7), Color.rgb(118, 174, 175), Color.rgb(64, 89, 128), Color.rgb(106, 167, 134), Color.rgb(53, 194, 209)};

    public static final int[] getColors() { return COLORS; }
}
