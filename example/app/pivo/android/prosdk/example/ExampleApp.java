/*
 * Runs the SDK from an app's side under Robolectric as one JUnit test. It initialises PivoProSdk
 * with the test application, prints every event from channels 0 to 6, tries a licence that cannot
 * verify, prints the tracking modes and asks for a scan. init must come before getInstance, and
 * the subscriptions come first so that the later calls' events get printed.
 */
package app.pivo.android.prosdk.example;

import android.content.Context;

import app.pivo.android.prosdk.PivoProSdk;
import app.pivo.android.prosdk.events.PivoEventBus;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, run under Robolectric by `mvn -Pexample test`: init, the event channels, a
 * licence, the tracking modes and a scan. No licence key ships, so the licence is refused and the
 * scan does not start.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        PivoProSdk.init(context);
        PivoProSdk sdk = PivoProSdk.getInstance();

        for (int channel = 0; channel <= 6; channel++) {
            // The lambda needs an effectively final copy of the loop counter to label its output.
            int c = channel;
            PivoEventBus.subscribe(c, event ->
                    System.out.println("channel " + c + ": " + event.getClass().getSimpleName()));
        }

        // The refusal is caught so the run goes on to the tracking modes and the scan.
        try {
            sdk.unlockWithLicenseKey("{\"owner\":\"example\",\"signature\":\"c2lnbmF0dXJl\"}");
            System.out.println("licence accepted");
        } catch (Exception e) {
            System.out.println("licence refused: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        System.out.println("tracking modes: " + Arrays.toString(sdk.getSupportedTrackingModes()));

        sdk.scan();
        System.out.println("scan requested");
    }
}
