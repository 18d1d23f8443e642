package com.bradania.android.sdk.Models;

import java.util.List;

/**
 * This class holds data about download and upload samples
 */
public class SpeedTestSamples {

  /**
   * Original lists hold every sample; sliced lists hold the subset kept after trimming.
   */
  public List<Long> downloadSamplesOriginal;

  public List<Long> uploadSamplesOriginal;

  public List<Long> downloadSamplesSliced;

  public List<Long> uploadSamplesSliced;
}
