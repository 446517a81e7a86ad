/*
 * Checked exception that Verifier throws, with one message, for every licence or key failure.
 */
package app.pivo.android.prosdk.exceptions;

/**
 * The licence, or the public key that checks it, cannot be verified.
 */
public class InvalidLicenseException extends Exception {

  public InvalidLicenseException(String message) {
    super(message);
  }
}
