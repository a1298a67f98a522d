/*
 * Tests starting and restarting the SDK. It covers which starts are refused, that /init goes once
 * per start, how the device id and launch count survive shutdown(…, false) and reset after
 * shutdown(…, true), attribution requests queued before start, and the session and update payloads
 * driven by advanced instructions.
 */
package tracker.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.tracker.facade.attribution.AttributionResult;

public class TrackerStartTest extends StandInTestBase {

    private void restart() throws Exception {
        pointAtStandIn();
        tracker.startWithAppGuid(context, "guid");
    }

    @Test
    public void startSendsInitOnceAndRefusesBadStarts() throws Exception {
        // A blank guid, a null context, an empty partner name and a non-main process (package name
        // plus ":remote") must all leave the SDK unstarted.
        tracker.startWithAppGuid(context, " ");
        tracker.startWithAppGuid(null, "guid");
        tracker.startWithPartnerName(context, "");
        ShadowApplication.setProcessName(context.getPackageName() + ":remote");
        tracker.startWithAppGuid(context, "guid");
        assertFalse(tracker.isStarted());

        // Restores the main process name so the next start is accepted.
        ShadowApplication.setProcessName(context.getPackageName());

        tracker.startWithAppGuid(context, "guid");
        // A second start with another guid is ignored: /init carries "guid" and is sent once,
        // counted after a 200 ms pause.
        tracker.startWithAppGuid(context, "other");
        assertTrue(tracker.isStarted());
        JSONObject init = request("/init", 1);
        assertEquals("guid", init.getString("app_guid"));
        assertEquals(tracker.getDeviceId(), init.getString("device_id"));
        assertEquals(1, init.getInt("launch_count"));
        Thread.sleep(200);
        assertEquals(1, requests("/init").size());

        tracker.shutdown(context, false);
        pointAtStandIn();
        // A partner-name start sends partner_name and no app_guid.
        tracker.startWithPartnerName(context, "partner");
        init = request("/init", 2);
        assertEquals("partner", init.getString("partner_name"));
        assertFalse(init.has("app_guid"));
    }

    @Test
    public void deviceIdIsKeptAcrossRestartsUntilDataIsDeleted() throws Exception {
        // Before any start, the device id is an empty string.
        assertEquals("", tracker.getDeviceId());
        tracker.startWithAppGuid(context, "guid");
        String deviceId = tracker.getDeviceId();
        assertEquals(deviceId, request("/init", 1).getString("device_id"));

        tracker.shutdown(context, false);
        assertFalse(tracker.isStarted());
        restart();
        assertEquals(deviceId, tracker.getDeviceId());
        // launch_count counts starts while data is kept, so it is 2 on the second start.
        assertEquals(2, request("/init", 2).getInt("launch_count"));

        // Deleted through the running SDK
        tracker.shutdown(context, true);
        restart();
        String second = tracker.getDeviceId();
        assertNotEquals(deviceId, second);
        request("/init", 3);

        // Deleted while not started
        tracker.shutdown(context, false);
        // Deletion also works while stopped: after it, the id changes and launch_count goes back
        // to 1.
        tracker.shutdown(context, true);
        Thread.sleep(300);
        restart();
        assertNotEquals(second, tracker.getDeviceId());
        assertEquals(1, request("/init", 4).getInt("launch_count"));
    }

    @Test
    public void attributionRequestedBeforeStartIsRetrievedOnceAndStored() throws Exception {
        List<AttributionResult> results = new CopyOnWriteArrayList<>();
        // A null listener is accepted. Listeners registered before start wait for it and are
        // called on the main thread.
        tracker.requestInstallAttribution(null);
        tracker.requestInstallAttribution(result -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(result);
        });
        assertFalse(tracker.getInstallAttribution().isRetrieved());

        tracker.startWithAppGuid(context, "guid");
        await(() -> !results.isEmpty());
        // The result's JSON keeps the service answer under raw.
        JSONObject raw = results.get(0).toJson().getJSONObject("raw");
        assertEquals("stand-in network", raw.getJSONObject("attribution").getString("network"));
        assertTrue(tracker.getInstallAttribution().isRetrieved());

        // A later request is answered from the stored attribution, with no second get_attribution
        // call.
        tracker.requestInstallAttribution(results::add);
        await(() -> results.size() == 2);
        assertEquals(1, requests("/get_attribution").size());
    }

    @Test
    public void attributionRequestsBeyondTheQueueBeforeStartDoNotThrow() throws Exception {
        List<AttributionResult> results = new CopyOnWriteArrayList<>();
        // 101 requests are queued before start. The test expects 100 answers and one network
        // request shared by all.
        for (int i = 0; i <= 100; i++) {
            tracker.requestInstallAttribution(results::add);
        }
        tracker.startWithAppGuid(context, "guid");
        await(() -> results.size() == 100);
        assertEquals(1, requests("/get_attribution").size());
    }

    @Test
    public void activeStateSendsASessionOnChangeOnly() throws Exception {
        tracker.startWithAppGuid(context, "guid");
        // The test expects only the false and the final true to send sessions: the first true
        // sends nothing, "maybe" is invalid and the repeated false is no change.
        tracker.executeAdvancedInstruction("state_active", "true");
        tracker.executeAdvancedInstruction("state_active", "maybe");
        tracker.executeAdvancedInstruction("state_active", "false");
        tracker.executeAdvancedInstruction("state_active", "false");
        tracker.executeAdvancedInstruction("state_active", "true");
        assertEquals("inactive", request("/session", 1).getString("state"));
        assertEquals("active", request("/session", 2).getString("state"));
        // The pause lets any extra session arrive before the count.
        Thread.sleep(200);
        assertEquals(2, requests("/session").size());
    }

    @Test
    public void watchedValuesSendOnlyWhatChanged() throws Exception {
        tracker.startWithAppGuid(context, "guid");
        // The first set is sent whole. The repeat and the invalid JSON send nothing, and the last
        // set sends only the changed key b.
        tracker.executeAdvancedInstruction("install_watched_values", "{\"a\": 1, \"b\": \"x\"}");
        tracker.executeAdvancedInstruction("install_watched_values", "{\"a\": 1, \"b\": \"x\"}");
        tracker.executeAdvancedInstruction("install_watched_values", "not json");
        tracker.executeAdvancedInstruction("install_watched_values", "{\"a\": 1, \"b\": \"y\"}");
        // Push-notification values go to their own path and not to /update.
        tracker.executeAdvancedInstruction("push_notifications_watched_values", "{\"token\": \"t\"}");
        assertEquals("{\"a\":1,\"b\":\"x\"}", request("/update", 1).getJSONObject("data").toString());
        assertEquals("{\"b\":\"y\"}", request("/update", 2).getJSONObject("data").toString());
        assertEquals("t", request("/push_notifications", 1).getJSONObject("data").getString("token"));
        assertEquals(2, requests("/update").size());
    }
}
