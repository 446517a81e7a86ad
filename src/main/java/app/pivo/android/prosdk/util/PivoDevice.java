/*
 * A scan result's name and MAC address, published in a Scanning event on channel 2; both are plain
 * mutable fields.
 */
package app.pivo.android.prosdk.util;

/**
 * A rotator found by a scan; connectTo takes it.
 */
public class PivoDevice {

  public String name;
  public String macAddress;

  public PivoDevice(String name, String macAddress) {
    this.name = name;
    this.macAddress = macAddress;
  }

  public String getName() {
    return name;
  }

  public String getMacAddress() {
    return macAddress;
  }
}
