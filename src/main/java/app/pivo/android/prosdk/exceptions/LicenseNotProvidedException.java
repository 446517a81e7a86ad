/*
 * Checked exception for licence text that was never given.
 */
package app.pivo.android.prosdk.exceptions;

/**
 * No licence text was given.
 */
public class LicenseNotProvidedException extends Exception {

  public LicenseNotProvidedException(String message) {
    super(message);
  }
}
