/*
 * Base for the facade tests. Before each test it starts an AttributionService on a free port with
 * freshly read data and points the SDK's urls at it. After each test it shuts the SDK down with
 * data deletion and stops the server. The helpers pump the Robolectric main looper, where
 * listeners run, and read the service's list of received requests.
 */
package tracker.facade;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.deeplink.Deeplink;
import stub.AttributionService;

/**
 * Runs the SDK through Tracker.getInstance() against the stand-in, started on a free port with
 * stubs/data.json, which a test may change before it starts the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    protected final TrackerApi tracker = Tracker.getInstance();
    protected Context context;
    protected AttributionService service;

    @Before
    public void startStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server choose a free port. The data file is read again for each test, so
        // changes made through init() last only for that test.
        service = new AttributionService(0, new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8")));
        pointAtStandIn();
    }

    // Shutdown clears the "urls" instruction, so each new start needs it again
    protected void pointAtStandIn() throws Exception {
        tracker.executeAdvancedInstruction("urls", AttributionService.urls(service.base).toString());
    }

    @After
    public void stop() {
        tracker.shutdown(context, true);
        // shutdown(context, true) deletes stored data, so the next test starts as a first launch.
        // stop(0) closes the server without waiting for exchanges in progress.
        service.server.stop(0);
    }

    /**
     * Returns the live section object inside service.data, so puts change what /init answers from
     * then on.
     */
    protected JSONObject init(String section) throws Exception {
        return service.data.getJSONObject("init").getJSONObject(section);
    }

    /**
     * Runs the main looper, where the SDK calls its listeners, until the condition holds.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // A 10-second deadline makes the assertion fail the test instead of looping forever.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle() runs work posted to the main looper, where listeners are called. The sleep
            // gives SDK and server threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected List<String> requests(String path) {
        // Matches by prefix of "path?query", so "/smartlink" also counts "/smartlink?path=summer".
        return service.received.stream().filter(r -> r.startsWith(path)).collect(Collectors.toList());
    }

    /**
     * The body of the n-th request to path, once it has come.
     */
    protected JSONObject request(String path, int n) throws Exception {
        await(() -> requests(path).size() >= n);
        // n is 1-based. The text after the first space is the body, parsed as JSON, so a request
        // whose body is not JSON throws here.
        return new JSONObject(requests(path).get(n - 1).split(" ", 2)[1]);
    }

    protected List<Deeplink> process(String link, double seconds) {
        List<Deeplink> results = new CopyOnWriteArrayList<>();
        tracker.processDeeplink(link, seconds, deeplink -> {
            // Fails the test if a listener is called anywhere but on the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(deeplink);
        });
        return results;
    }

    protected String destination(String link, double seconds) throws Exception {
        List<Deeplink> results = process(link, seconds);
        await(() -> !results.isEmpty());
        // Only the first result is read. A second call of the listener is not checked here.
        return results.get(0).getDestination();
    }
}
