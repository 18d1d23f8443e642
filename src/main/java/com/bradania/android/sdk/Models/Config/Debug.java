/*
 * Holds Gson-mapped debug commands and a sendUniqueID mode string, whose accepted values are the
 * three mode constants.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Debug {

  public static final String UNIQUE_ID_NO_MODE = "no";

  public static final String UNIQUE_ID_GDPR_MODE = "gdpr";

  public static final String UNIQUE_ID_YES_MODE = "yes";

  @Expose
  @SerializedName("debugCommands")
  private List<DebugCmd> debugCmds = null;

  /**
   * Stays gdpr when the JSON omits the key, because Gson keeps field initialisers for a class with
   * a no-argument constructor.
   */
  @Expose
  @SerializedName("sendUniqueID")
  private String sendUniqueID = UNIQUE_ID_GDPR_MODE;

  public List<DebugCmd> getDebugCmds() {
    return debugCmds;
  }

  public String getSendUniqueID() {
    return sendUniqueID;
  }

  public void setSendUniqueID(String sendUniqueID) {
    this.sendUniqueID = sendUniqueID;
  }

}
