/*
 * Speech quality levels as ascending ints, 0 for inactive through 3 for high, so levels compare
 * with < or >.
 */
package com.garvaren.android.sdk.swig;

public final class TentacleSpeechQuality {
  public final static int TentacleSpeechQualityInactive = 0;
  public final static int TentacleSpeechQualityLow = 1;
  public final static int TentacleSpeechQualityMedium = 2;
  public final static int TentacleSpeechQualityHigh = 3;
}
