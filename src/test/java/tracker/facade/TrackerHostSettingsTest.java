/*
 * Tests host-side settings: log level, LAT and privacy profiles, sleep, identity links and custom
 * device identifiers, and the instant-app, wrapper and networking-transaction instructions.
 * Effects are read from ShadowLog messages under the tag "Tracker" and from the JSON bodies the
 * local service receives.
 */
package tracker.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.deeplink.Deeplink;
import sdk.tracker.facade.log.LogLevel;

public class TrackerHostSettingsTest extends StandInTestBase {

    private boolean logged(String text) {
        // Reads the logs Robolectric captured under this tag, matching a substring of each
        // message.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void logLevelFiltersTheLogAndShutdownResetsIt() {
        // At WARN, the message logged by setLatEnabled is expected to be left out. clear() drops
        // the logs from earlier calls first.
        tracker.setLogLevel(LogLevel.WARN);
        ShadowLog.clear();
        tracker.setLatEnabled(true);
        assertFalse(logged("Set LAT"));

        tracker.setLogLevel(LogLevel.DEBUG);
        // A null level is refused: the level stays DEBUG and a failure message is logged.
        tracker.setLogLevel(null);
        assertEquals(LogLevel.DEBUG, ((Tracker) tracker).getLogLevel());
        assertTrue(logged("DEBUG log level detected"));
        assertTrue(logged("setLogLevel failed"));

        // Shutdown puts the level back to INFO, the same default fromValue falls back to.
        tracker.shutdown(context, false);
        assertEquals(LogLevel.INFO, ((Tracker) tracker).getLogLevel());
    }

    @Test
    public void latAndPrivacyProfilesShapeThePayloadsBeforeAndAfterStart() throws Exception {
        tracker.setLatEnabled(true);
        // Profiles can be registered and enabled before start, and then device_id is missing from
        // /init.
        tracker.registerPrivacyProfile("no-device", new String[] {"device_id"});
        tracker.setPrivacyProfileEnabled("no-device", true);
        // The test expects this underscore-named profile to have no effect, since source still
        // reaches /init.
        tracker.registerPrivacyProfile("_reserved", new String[] {"source"});
        tracker.setPrivacyProfileEnabled("_reserved", true);
        tracker.startWithAppGuid(context, "guid");
        JSONObject init = request("/init", 1);
        assertTrue(init.getBoolean("lat"));
        assertFalse(init.has("device_id"));
        assertEquals("android", init.getString("source"));

        // Changes made after start apply to later payloads. state_active false triggers a /session
        // request that shows them.
        tracker.setLatEnabled(false);
        tracker.setPrivacyProfileEnabled("no-device", false);
        tracker.executeAdvancedInstruction("state_active", "false");
        JSONObject session = request("/session", 1);
        assertFalse(session.getBoolean("lat"));
        assertEquals(tracker.getDeviceId(), session.getString("device_id"));
    }

    @Test
    public void sleepHoldsStartAndDeeplinksUntilWoken() throws Exception {
        // While asleep, both the start and the deeplink are held: after 500 ms neither a request
        // nor a result has come.
        tracker.sleep(true);
        tracker.startWithAppGuid(context, "guid");
        List<Deeplink> results = process("summer", 10);
        Thread.sleep(500);
        assertTrue(service.received.isEmpty());
        assertTrue(results.isEmpty());

        // Waking runs the held work once: one /init request and the smartlink result.
        tracker.sleep(false);
        await(() -> !results.isEmpty());
        assertEquals("app://promo/summer", results.get(0).getDestination());
        assertEquals(1, requests("/init").size());
    }

    @Test
    public void identityLinksAndCustomIdentifiersKeepTheirFirstValidValues() throws Exception {
        // For each name, only the first valid value is kept, and it is trimmed: "bob" is ignored
        // and a blank value is dropped.
        tracker.registerIdentityLink("user", " alice ");
        tracker.registerIdentityLink("user", "bob");
        tracker.registerIdentityLink("blank", " ");
        // A name of 129 characters is dropped as well.
        tracker.registerIdentityLink(new String(new char[129]).replace('\0', 'n'), "long");
        // 101 identifiers are registered, and only the first 100, id0 to id99, are expected in
        // /init.
        for (int i = 0; i <= 100; i++) {
            tracker.registerCustomDeviceIdentifier("id" + i, "v" + i);
        }
        tracker.startWithAppGuid(context, "guid");
        JSONObject init = request("/init", 1);
        assertEquals("{\"user\":\"alice\"}", init.getJSONObject("identity_link").toString());
        JSONObject custom = init.getJSONObject("custom_device_ids");
        assertEquals(100, custom.length());
        assertEquals("v99", custom.getString("id99"));
    }

    @Test
    public void instantAppsWrapperAndTransactionsReachTheNextStart() throws Exception {
        tracker.enableInstantApps("instant-guid");
        tracker.executeAdvancedInstruction("instant_app", "true");
        // The wrapper and transactions are set before start. Each transaction's data is merged
        // into the payload of its type only.
        tracker.executeAdvancedInstruction("wrapper", "{\"name\": \"engine\", \"version\": \"2\"}");
        tracker.executeAdvancedInstruction("networking_transactions",
                "[{\"type\": \"init\", \"data\": {\"extra\": 1}}, {\"type\": \"session\", \"data\": {\"other\": 2}}]");
        // Malformed urls JSON and an unknown instruction must be ignored. The /init request below
        // arriving shows the earlier urls were kept.
        tracker.executeAdvancedInstruction("urls", "{bad json");
        tracker.executeAdvancedInstruction("unknown", "x");
        tracker.startWithAppGuid(context, "guid");
        JSONObject init = request("/init", 1);
        assertEquals("instant-guid", init.getString("instant_app_guid"));
        assertEquals("android-instantapp", init.getString("source"));
        assertEquals("engine", init.getJSONObject("wrapper").getString("name"));
        // extra belongs to the init transaction. other belongs to session, so it stays out of
        // /init.
        assertEquals(1, init.getInt("extra"));
        assertFalse(init.has("other"));

        // A null instant_app clears the override; shutdown clears the rest
        tracker.executeAdvancedInstruction("instant_app", null);
        tracker.shutdown(context, false);
        pointAtStandIn();
        tracker.startWithAppGuid(context, "guid");
        // n is 2 because received still holds the first /init.
        init = request("/init", 2);
        assertEquals("android", init.getString("source"));
        assertFalse(init.has("instant_app_guid") || init.has("extra"));
        // The wrapper key is still sent, now as an empty object.
        assertEquals(0, init.getJSONObject("wrapper").length());
    }
}
