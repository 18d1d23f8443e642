/*
 * Pairs a servers URL with the app ids allowed to use it, exposing the URL only to the apps in
 * that list.
 */
package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.content.Context;

import java.util.List;

public class GetServers {

  @Expose
  @SerializedName("url")
  private String url = null;

  @Expose
  @SerializedName("appIds")
  private List<String> appIds = null;

  /**
   * A null or empty appIds list denies every app, so getUrl then returns null.
   */
  private boolean allowForAppId(Context context) {
    if (getAppIds() == null || getAppIds().isEmpty()) {
      return false;
    }
    String thisAppId = context.getApplicationContext().getPackageName();
    for (String appId : getAppIds()) {
      if (appId != null && appId.contentEquals(thisAppId)) {
        return true;
      }
    }

    return false;
  }

  public List<String> getAppIds() {
    return appIds;
  }

  /**
   * Returns url for a listed package, else null, so callers cannot tell an unlisted app from an
   * unset url.
   */
  public String getUrl(Context context) {
    if (allowForAppId(context)) {
      return url;
    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    return "GetServers{" + "url='" + url + '\'' + ", appIds=" + appIds + '}';
  }
}
