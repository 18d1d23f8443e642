package com.quasarel.android.localwifispeedtesterpro;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: takes the place of Robolectric's ShadowTabHost (which keeps tabs in a list and
 * never shows or hides their views) and its ShadowTabSpec, so TabHost runs its own code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /**
     * With no shadowed methods, TabSpec runs its framework code, just as the outer shadow leaves
     * TabHost's own code running.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
