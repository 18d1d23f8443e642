package com.bradania.android.sdk.Models.Config;

/**
 * A circular area: id, centre and radius in metres.
 */
public class ExGeofence {

  private String id;
  private double lat;
  private double lon;
  private long radius;

  /**
   * All fields are set once here and there are no setters, so a geofence never changes after it is
   * built.
   */
  public ExGeofence(String id, double lat, double lon, long radius) {
    this.id = id;
    this.lat = lat;
    this.lon = lon;
    this.radius = radius;
  }

  public String getId() {
    return id;
  }

  public double getLat() {
    return lat;
  }

  public double getLon() {
    return lon;
  }

  public long getRadius() {
    return radius;
  }

  @Override
  public String toString() {
    return "ExGeofence{" + "id='" + id + '\'' + ", lat=" + lat + ", lon=" + lon + ", radius=" + radius + '}';
  }
}
