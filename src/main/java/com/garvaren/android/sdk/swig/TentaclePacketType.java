/*
 * Int codes for the kind of payload a packet carries, from status only (0) to user bits (4),
 * compared with ==.
 */
package com.garvaren.android.sdk.swig;

public final class TentaclePacketType {
  public final static int TentaclePacketTypeStatusOnly = 0;
  public final static int TentaclePacketTypeSimpleTimestamp = 1;
  public final static int TentaclePacketTypeMicroseconds = 2;
  public final static int TentaclePacketTypeMicrosecondsSinceMidnight = 3;
  public final static int TentaclePacketTypeUserBits = 4;
}
