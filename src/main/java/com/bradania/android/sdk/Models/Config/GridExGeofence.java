/*
 * Extends an ExGeofence with a grid index string, either copying id, position and radius from an
 * existing geofence or taking them directly.
 */
package com.bradania.android.sdk.Models.Config;

public class GridExGeofence extends ExGeofence {

  private String gridIndex;

  /**
   * Copies the four base values into a new object; the source geofence itself is not kept.
   */
  public GridExGeofence(ExGeofence geofence, String gridIndex) {
    super(geofence.getId(), geofence.getLat(), geofence.getLon(), geofence.getRadius());
    this.gridIndex = gridIndex;
  }

  public GridExGeofence(String id, double latitude, double longitude,
                        long radius, String gridIndex) {
    super(id, latitude, longitude, radius);
    this.gridIndex = gridIndex;
  }

  public String getGridIndex() {
    return gridIndex;
  }

  public void setGridIndex(String gridIndex) {
    this.gridIndex = gridIndex;
  }
}
