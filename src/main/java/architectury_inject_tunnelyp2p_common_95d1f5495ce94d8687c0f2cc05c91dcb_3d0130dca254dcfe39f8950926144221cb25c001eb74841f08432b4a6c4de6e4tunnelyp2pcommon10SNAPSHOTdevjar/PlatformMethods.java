/*
 * Reports the mod loader target as the fixed string "fabric"; nothing is detected at run time.
 */
package architectury_inject_tunnelyp2p_common_95d1f5495ce94d8687c0f2cc05c91dcb_3d0130dca254dcfe39f8950926144221cb25c001eb74841f08432b4a6c4de6e4tunnelyp2pcommon10SNAPSHOTdevjar;

public final class PlatformMethods {
  public static String getCurrentTarget() {
    return "fabric";
  }
}
