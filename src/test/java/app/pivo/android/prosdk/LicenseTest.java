/*
 * Checks the licence gate: a null or empty key is rejected as not provided, any other key is
 * rejected as invalid when no key is there to check it against, and while locked, scan starts no
 * Bluetooth scan.
 */
package app.pivo.android.prosdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.pivo.android.prosdk.exceptions.InvalidLicenseException;
import app.pivo.android.prosdk.exceptions.LicenseNotProvidedException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest extends RotatorHarness {

    @Test
    public void aMissingLicenceIsNotProvided() {
        // Null and the empty string are both treated as no licence at all, so they get the
        // not-provided exception rather than the invalid one.
        assertThrows(LicenseNotProvidedException.class, () -> sdk.unlockWithLicenseKey(null));
        assertThrows(LicenseNotProvidedException.class, () -> sdk.unlockWithLicenseKey(""));
    }

    @Test
    public void withoutAKeyEveryLicenceIsRefusedAndNothingScans() throws Exception {
        // This licence is well-formed JSON with owner and signature fields, yet it must be refused
        // just like plain text.
        String licence = new JSONObject().put("owner", "example").put("signature", "c2lnbmF0dXJl").toString();
        assertThrows(InvalidLicenseException.class, () -> sdk.unlockWithLicenseKey(licence));
        assertThrows(InvalidLicenseException.class, () -> sdk.unlockWithLicenseKey("not a licence"));
        assertFalse(controller.isConnected());

        // The main looper is idled after scan so that any queued scan work would have run; the
        // Robolectric scanner must still have no active scan, and the controller must hold no scan
        // subscription.
        sdk.scan();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertNull(controller.scanSubscription);
    }
}
