/*
 * Tests deeplink processing against the local service. It covers a known smartlink path, unknown
 * paths, an unreachable or silent service, deferred deeplinks from the attribution or a prefetch,
 * denied or disabled payloads, the limit on calls queued before start, and the instant-app record.
 * Results are read through process, destination and await, which pump the main looper.
 */
package tracker.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.deeplink.Deeplink;

public class DeeplinkJobsTest extends StandInTestBase {

    @Test
    public void knownPathGivesTheServiceDestinationOnceAndSendsTheClick() throws Exception {
        tracker.startWithAppGuid(context, "guid");
        List<Deeplink> results = process("summer", 10);
        await(() -> !results.isEmpty());
        assertEquals("app://promo/summer", results.get(0).getDestination());
        String deviceId = tracker.getDeviceId();
        // Exactly one smartlink request carries the path as a query parameter.
        assertEquals(1, requests("/smartlink?path=summer").size());
        // Waits for the click. Its query carries the device id and an empty type.
        request("/click?device=" + deviceId + "&type=", 1);
        // Running the looper again after the click, then checking there is still one result, shows
        // the listener is not called a second time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }

    @Test
    public void unknownPathFailureAndDefaultDelayGiveTheLinkBack() throws Exception {
        tracker.startWithAppGuid(context, "guid");
        // A path the service has no smartlink for comes back as the link itself.
        assertEquals("nowhere", destination("nowhere", 10));

        // No service at the smartlink url
        tracker.executeAdvancedInstruction("urls", "{\"smartlink\": \"http://127.0.0.1:1/smartlink\"}");
        List<Deeplink> results = new CopyOnWriteArrayList<>();
        // This variant takes no timeout. The refused connection to port 1 still yields the
        // original link.
        tracker.processDeeplinkWithDefaultDelay("summer", results::add);
        await(() -> !results.isEmpty());
        assertEquals("summer", results.get(0).getDestination());
    }

    @Test
    public void slowServiceTimesOutAfterTheClampedTimeout() throws Exception {
        // init() returns the live data, so this value reaches the /init answer. The test expects
        // 1.0 to raise the 0.01 s timeout below to one second, which the window of 1 to 5 s
        // checks.
        init("deeplinks").put("timeout_minimum", 1.0);
        tracker.startWithAppGuid(context, "guid");
        // Waits until the SDK has fetched the init answer that carries timeout_minimum, before the
        // deeplink is asked for.
        request("/init", 1);
        // Port 0 picks a free port. The socket listens but never answers, so the smartlink request
        // hangs until the SDK times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            tracker.executeAdvancedInstruction("urls", "{\"smartlink\": \"http://127.0.0.1:" + silent.getLocalPort() + "/\"}");
            long start = System.currentTimeMillis();
            assertEquals("summer", destination("summer", 0.01));
            long elapsed = System.currentTimeMillis() - start;
            assertTrue("took " + elapsed, elapsed >= 1000 && elapsed < 5000);
        }
    }

    @Test
    public void deferredDeeplinkOnFirstLaunchComesFromTheAttributionThenNotAgain() throws Exception {
        tracker.startWithAppGuid(context, "guid");
        // An empty link asks for the deferred deeplink. On a first launch it comes from the
        // get_attribution answer, and the attribution is then kept as retrieved.
        assertEquals("app://promo/deferred", destination("", 10));
        assertTrue(tracker.getInstallAttribution().isRetrieved());

        // False keeps the data, so the next start is not a first launch. A null link there gives
        // an empty destination, with no deferred deeplink.
        tracker.shutdown(context, false);
        pointAtStandIn();
        tracker.startWithAppGuid(context, "guid");
        assertEquals("", destination(null, 10));
    }

    @Test
    public void deferredDeeplinkTimesOutWhenTheAttributionServiceIsAbsent() throws Exception {
        // Only init and get_attribution are set, and get_attribution points at port 1, where
        // nothing listens. The 0.5 s timeout ends the wait with an empty destination and nothing
        // retrieved.
        tracker.executeAdvancedInstruction("urls", "{\"init\": \"" + service.base + "/init\", \"get_attribution\": \"http://127.0.0.1:1/\"}");
        tracker.startWithAppGuid(context, "guid");
        assertEquals("", destination("", 0.5));
        assertFalse(tracker.getInstallAttribution().isRetrieved());
    }

    @Test
    public void deferredDeeplinkPrefersThePrefetchAndHonoursAllowDeferred() throws Exception {
        // A prefetch destination in the init answer is used without any get_attribution request.
        init("deeplinks").put("prefetch", new JSONObject().put("destination", "app://prefetched"));
        tracker.startWithAppGuid(context, "guid");
        assertEquals("app://prefetched", destination("", 10));
        assertEquals(0, requests("/get_attribution").size());

        // True deletes data, so the next start is a first launch again. allow_deferred false then
        // gives an empty destination, even though the service still has a deferred deeplink.
        tracker.shutdown(context, true);
        init("deeplinks").put("allow_deferred", false);
        pointAtStandIn();
        tracker.startWithAppGuid(context, "guid");
        assertEquals("", destination("", 10));
    }

    @Test
    public void disabledSdkOrDeniedSmartlinkSendsNothing() throws Exception {
        init("general").put("deny_payloads", new JSONArray().put("smartlink"));
        tracker.startWithAppGuid(context, "guid");
        assertEquals("summer", destination("summer", 10));
        assertEquals("", destination("", 10));

        tracker.shutdown(context, true);
        // The deny list is emptied explicitly because init() returns the same data object, so the
        // earlier deny would otherwise still hold.
        init("general").put("deny_payloads", new JSONArray()).put("sdk_disabled", true);
        pointAtStandIn();
        tracker.startWithAppGuid(context, "guid");
        assertEquals("summer", destination("summer", 10));
        assertEquals("", destination("", 10));
        // Neither path got a request in either phase.
        assertEquals(0, requests("/smartlink").size());
        assertEquals(0, requests("/get_attribution").size());
    }

    @Test
    public void deeplinksBeyondTheQueueBeforeStartDoNotThrow() throws Exception {
        // With the SDK disabled, every listener is answered without any request.
        init("general").put("sdk_disabled", true);
        List<Deeplink> results = new CopyOnWriteArrayList<>();
        // 101 calls are queued before start, and the test waits for 100 answers without any
        // exception being thrown.
        for (int i = 0; i <= 100; i++) {
            tracker.processDeeplink("summer", 10, results::add);
        }
        tracker.startWithAppGuid(context, "guid");
        await(() -> results.size() == 100);
    }

    @Test
    public void instantAppStoresItsDeeplinkRecord() throws Exception {
        // With instant_app true, the SDK runs as an instant app with the guid given to
        // enableInstantApps.
        tracker.enableInstantApps("instant-guid");
        tracker.executeAdvancedInstruction("instant_app", "true");
        tracker.startWithAppGuid(context, "guid");
        assertEquals("app://promo/summer", destination("summer", 10));
        // Mode 0 is Context.MODE_PRIVATE. The record is a JSON string under instant_app_deeplink,
        // and the "{}" default would make the getString calls below throw.
        JSONObject record = new JSONObject(context.getSharedPreferences("sdk.tracker.profile", 0).getString("instant_app_deeplink", "{}"));
        assertEquals("instant-guid", record.getString("install_app_id"));
        assertEquals("summer", record.getString("install_url"));
    }
}
