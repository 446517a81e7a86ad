package app.pivo.android.prosdk.drive;

/**
 * Holds the licence that PivoBleController.isConnected checks; Verifier is one.
 */
public interface LicenseHolder {
}
