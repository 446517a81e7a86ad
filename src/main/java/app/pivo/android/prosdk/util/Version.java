/*
 * Holds the firmware number. isV0, isAboveV0 and isAboveV1 are strict comparisons, so version 1 is
 * above V0 but not above V1, and a negative version passes none of them.
 */
package app.pivo.android.prosdk.util;

/**
 * Firmware version number and model of the connected rotator.
 */
public class Version {

  public int version;
  public PivoType type;

  public Version(int version, PivoType type) {
    this.version = version;
    this.type = type;
  }

  public int getVersion() {
    return version;
  }

  public boolean isV0() {
    return version == 0;
  }

  public boolean isAboveV0() {
    return version > 0;
  }

  public boolean isAboveV1() {
    return version > 1;
  }
}
