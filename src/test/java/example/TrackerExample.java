/*
 * Runs the SDK once from start to result under Robolectric. It sets the urls, starts with an app
 * guid, processes one deeplink with a 10-second timeout, then prints the deeplink, device id and
 * install attribution before shutting down.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import app.deeplink.Deeplink;
import app.deeplink.DeeplinkListener;
import stub.AttributionService;
import tracker.facade.Tracker;
import tracker.facade.TrackerApi;

/**
 * Uses the SDK as an app would, against the stand-in started by the README's command:
 * mvn -q test -Dtest=TrackerExample -Dport=8080 -Dlink=summer (an empty link for the deferred one).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TrackerApi tracker = Tracker.getInstance();
        // The urls instruction is set before the start. The port property defaults to 8080, so
        // without -Dport the local service must listen there.
        tracker.executeAdvancedInstruction("urls", AttributionService.urls("http://127.0.0.1:" + System.getProperty("port", "8080")).toString());
        tracker.startWithAppGuid(context, "example-app-guid");
        final AtomicReference<Deeplink> result = new AtomicReference<>();
        // The second argument is the timeout in seconds. DeeplinkJobsTest also passes fractions of
        // a second here.
        tracker.processDeeplink(System.getProperty("link", ""), 10, new DeeplinkListener() {
            @Override
            public void onResult(Deeplink deeplink) {
                result.set(deeplink);
            }
        });
        // The listener is called on the main thread, which this test drives.
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("Deeplink: " + result.get().getDestination() + " " + result.get().toJson());
        System.out.println("Device id: " + tracker.getDeviceId());
        System.out.println("Install attribution: " + tracker.getInstallAttribution().toJson());
        // False keeps stored data, so the next run reuses the same device id, as TrackerStartTest
        // expects.
        tracker.shutdown(context, false);
    }
}
