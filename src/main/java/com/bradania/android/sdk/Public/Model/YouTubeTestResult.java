package com.bradania.android.sdk.Public.Model;

import java.util.List;

/**
 * Result of the YouTube page-load test: the probe's result text and the cells of every SIM when it
 * finished.
 */
public class YouTubeTestResult {
    private final String result;
    private List<SCellInfo> cellInfoList;

    public YouTubeTestResult(String result) {
        this.result = result;
    }

    public void setCellInfoList(List<SCellInfo> cellInfoList) {
        this.cellInfoList = cellInfoList;
    }

    /**
     * This prints "cells=null" until setCellInfoList is called.
     */
    @Override
    public String toString() {
        return result + " cells=" + cellInfoList;
    }
}
