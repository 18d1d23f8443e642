package com.bradania.android.sdk.Models.Config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson fills the exposed fields. A key missing from the JSON leaves its field at 0.
 */
public class TestArea {

  @Expose
  @SerializedName("latitude")
  private double latitude;

  @Expose
  @SerializedName("longitude")
  private double longitude;

  @Expose
  @SerializedName("radius")
  private long radius;

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public long getRadius() {
    return radius;
  }
}
