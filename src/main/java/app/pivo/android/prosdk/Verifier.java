/*
 * Verifies a licence with an RSA key kept as an app asset. getPublicKey reads and checks the
 * Base64 key text, and verify checks the Base64 signature over the JSON text with SHA256withRSA.
 * publicKey and signature must be set before verify, since verify reads those fields. Every
 * failure, from a missing asset to a signature that does not match, ends in the same
 * InvalidLicenseException message.
 */
package app.pivo.android.prosdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import app.pivo.android.prosdk.drive.LicenseHolder;
import app.pivo.android.prosdk.exceptions.InvalidLicenseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

/**
 * Holds the licence: its signature, the signed data and the public key that checks them. The key
 * is the app's asset {@link #PUBLIC_KEY_ASSET}, Base64 X.509 text.
 */
public class Verifier implements LicenseHolder {

    public static final String PUBLIC_KEY_ASSET = "pivo_license_public_key.txt";

    public Context context;

    public PublicKey publicKey;

    public String signature;

    public String data;

    public boolean verified;

    public boolean enabled;

    public Verifier(Context context) {
        this.context = context;
    }

    /**
     * Reads the public key text from the assets; a missing asset or text that is no Base64 is an
     * invalid licence.
     */
    public String getPublicKey(AssetManager assets) throws InvalidLicenseException {
        // try-with-resources closes the asset stream on every path, the failures included.
        try (InputStream in = assets.open(PUBLIC_KEY_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the asset in 1024-byte chunks until read returns -1, so a key of any length
            // is read whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            String key = new String(out.toByteArray(), StandardCharsets.US_ASCII).trim();
            // The decoded bytes are dropped: the call only proves that the text is Base64,
            // throwing IllegalArgumentException otherwise, and the text itself is returned.
            Base64.decode(key, Base64.DEFAULT);
            return key;
        } catch (IOException | IllegalArgumentException e) {
            throw new InvalidLicenseException("Invalid license is provided.");
        }
    }

    /** The KeyFactory algorithm of the public key. */
    public String getType() {
        return "RSA";
    }

    /** The Signature algorithm of the licence. */
    public String getFunc() {
        return "SHA256withRSA";
    }

    /**
     * Checks the signature over the licence without its signature field, as isConnected does, and
     * enables the licence only when it holds.
     */
    public void verify(JSONObject json) throws InvalidLicenseException {
        // Cleared first, so that any failure below leaves the licence disabled.
        enabled = false;
        try {
            Signature check = Signature.getInstance(getFunc());
            check.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the signed bytes must match the
            // JSON text encoded that way.
            check.update(json.toString().getBytes());
            // A signature that is not Base64 throws IllegalArgumentException, which is caught with
            // the security errors.
            enabled = check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidLicenseException("Invalid license is provided.");
        }
        if (!enabled) {
            throw new InvalidLicenseException("Invalid license is provided.");
        }
    }
}
