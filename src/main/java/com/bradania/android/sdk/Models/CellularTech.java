/*
 * Classifies a network type id into 2G, 3G, 4G, 5G or unknown using NetworkUtils predicates, and
 * exposes the result as an int code or a label.
 */
package com.bradania.android.sdk.Models;

import com.bradania.android.sdk.util.NetworkUtils;

public class CellularTech {
    /**
     * Codes run from -1 to 3, with -1 meaning no predicate matched.
     */
    private static final int _UNKNOWN = -1;
    private static final int _2G = 0;
    private static final int _3G = 1;
    private static final int _4G = 2;
    private static final int _5G = 3;
    private int currentTech;

    /**
     * Predicates are tried from 2G to 5G and the first match wins, so an id accepted by two
     * predicates gets the lower generation.
     */
    public CellularTech(int networkTypeId) {
        if (NetworkUtils.is2G(networkTypeId)) {
            currentTech = _2G;
        } else if (NetworkUtils.is3G(networkTypeId)) {
            currentTech = _3G;
        } else if (NetworkUtils.is4G(networkTypeId)) {
            currentTech = _4G;
        } else if (NetworkUtils.is5G(networkTypeId)) {
            currentTech = _5G;
        } else {
            currentTech = _UNKNOWN;
        }
    }

    public int getTech() {
        return this.currentTech;
    }

    public String getTechStr() {
        if (currentTech == _2G) {
            return "2G";
        } else if (currentTech == _3G) {
            return "3G";
        } else if (currentTech == _4G) {
            return "4G";
        } else if (currentTech == _5G) {
            return "5G";
        }

        return "UNKNOWN";
    }

    /**
     * Returns false for null; two unknown instances compare equal.
     */
    public boolean isEqual(CellularTech cellularTech) {
        return cellularTech != null && currentTech == cellularTech.getTech();
    }
}
