package app.pivo.android.prosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.pivo.android.prosdk.events.PivoEvent;
import app.pivo.android.prosdk.util.Direction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotatorTest extends RotatorHarness {

    @Test
    public void scanFindsTheRotatorAndAV0ConnectionCompletes() {
        connect(0, 0);
        PivoEvent.Scanning found = event(2, PivoEvent.Scanning.class);
        assertEquals("Pivo-Test", found.device.getName());
        assertEquals(MAC, found.device.getMacAddress());
        assertNotNull(event(0, PivoEvent.ConnectionComplete.class));
        assertTrue(sdk.isPivoConnected());
        assertEquals("VERSION_0", sdk.getPivoVersion());
        assertTrue(sdk.getVersion().isV0());
        // the timer asks for the battery as soon as the connection completes
        assertEquals(87, awaitEvent(5, PivoEvent.BatteryChanged.class).level);
    }
}
