/*
 * Carries a launch job as four public, JSON-mapped fields with no methods: target app ids, a
 * launch mode string, a launch frequency and a command list. Each stays null unless a value is
 * supplied.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LaunchJob {
    @SerializedName("appIds")
    @Expose
    public List<String> appIds = null;

    @SerializedName("launchMode")
    @Expose
    public String launchMode = null;

    @SerializedName("launchFrequency")
    @Expose
    public Double launchFrequency = null;

    @SerializedName("commands")
    @Expose
    public List<Command> commands = null;
}
