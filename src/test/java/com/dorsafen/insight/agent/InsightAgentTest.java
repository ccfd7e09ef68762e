package com.dorsafen.insight.agent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.dorsafen.insight.agent.api.ContentQuality;
import com.dorsafen.insight.agent.api.VodContent;
import com.dorsafen.insight.agent.api.enums.ErrorType;
import com.dorsafen.standin.StandInServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InsightAgentTest {
    /**
     * The agent is one shared instance across tests, so every test re-initialises it here and
     * stops it in tearDown.
     */
    private final InsightAgent agent = InsightAgent.getInstance();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Emptied so that posts() sees only this test's requests.
        server.clear();
        // Collector posts run on the main thread while the looper idles, so each step is settled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // A 60 s sampling and reporting interval keeps periodic reports out of tests that only
        // check what a stop sends. Tests that need a sample re-initialise with 1 s.
        initialise(server.url("/collector/"), 60);
    }

    @After
    public void tearDown() {
        agent.stop();
        // Runs the stop's posted work now, so it cannot send anything into the next test.
        shadowOf(getMainLooper()).idle();
        server.clear();
    }

    private void initialise(String collectorUrl, int interval) {
        initialise(collectorUrl, interval, interval);
    }

    private void initialise(String collectorUrl, int sampling, int reporting) {
        agent.initialise(RuntimeEnvironment.getApplication(), new InsightConfig(collectorUrl,
                "device-1", "operator-7", sampling, reporting, InsightConfig.DeviceType.STB, "Maker", "Box",
                "Jado", "1.0", "Android", "15", 1920, 1080, 320, "Europe/London", true, false,
                "ExoPlayer", "2.19.1", 60f), null);
        // Lets the initialisation's posted work finish before the test calls the agent.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * One whole session. Idling before stop settles the start, and stop flushes the session's
     * metrics and events.
     */
    private void playOnce(String contentId) {
        agent.setContentInformation(new VodContent(contentId, "Film", null, null, null, 600000L, null));
        agent.play();
        agent.playing();
        shadowOf(getMainLooper()).idle();
        agent.stop();
        shadowOf(getMainLooper()).idle();
    }

    private List<StandInServer.Request> posts(String list) {
        List<StandInServer.Request> found = new ArrayList<>();
        for (StandInServer.Request request : server.requests()) {
            // Paths are "/collector/" plus the list name, matched exactly.
            if (request.path.equals("/collector/" + list)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Polls in real time, idling the main looper every 20 ms so that posted sends run. It fails
     * after 5 s with no report.
     */
    private void awaitReport() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (posts("playback_metrics_list").isEmpty()) {
            if (System.currentTimeMillis() > end) fail("no sampled report reached the collector");
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static JSONArray body(StandInServer.Request request) throws Exception {
        return new JSONArray(request.body);
    }

    /** Content ids of the last metrics list the collector received. */
    private List<String> lastMetrics() throws Exception {
        List<StandInServer.Request> all = posts("playback_metrics_list");
        // The last metrics post only. It throws if none arrived.
        JSONArray list = body(all.get(all.size() - 1));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getJSONObject("contentInformation").getString("contentId"));
        }
        return ids;
    }

    @Test
    public void sessionSendsSampledMetricsAndEventsToCollector() throws Exception {
        // A sampling interval of 1 s gives a report about a second after play.
        initialise(server.url("/collector/"), 1);
        agent.setContentInformation(new VodContent("vod-1", "Film", null, null, null, 600000L, null));
        agent.play();
        agent.playing();
        agent.setBitrate(3000000);
        agent.buffering();
        agent.playing();
        agent.seeking();
        agent.seekTo(30000L);
        agent.pause();
        agent.addErrorEvent("E42", "decoder failed", ErrorType.CRITICAL);
        // The periodic sampler and reporter send the first report about a second after play.
        awaitReport();
        agent.stop();
        shadowOf(getMainLooper()).idle();

        StandInServer.Request metrics = posts("playback_metrics_list").get(0);
        assertEquals("POST", metrics.method);
        assertEquals("operator-7", metrics.header("X-Operator-Id"));
        JSONObject metric = body(metrics).getJSONObject(0);
        String sessionId = metric.getString("sessionId");
        assertEquals("vod-1", metric.getJSONObject("contentInformation").getString("contentId"));
        assertEquals("VOD", metric.getJSONObject("contentInformation").getString("type"));
        assertEquals(3000000, metric.getInt("averageBitrate"));
        // The seek to 30000 ms of a 600000 ms film is 5 percent.
        assertEquals(5, metric.getInt("contentCompletionPercent"));
        assertEquals(1, metric.getInt("samplingInterval"));
        assertEquals("device-1", metric.getJSONObject("playerContext").getJSONObject("device").getString("id"));

        List<String> names = new ArrayList<>();
        JSONObject error = null;
        for (StandInServer.Request events : posts("playback_events_list")) {
            assertEquals("operator-7", events.header("X-Operator-Id"));
            JSONArray entries = body(events);
            for (int i = 0; i < entries.length(); i++) {
                assertEquals(sessionId, entries.getJSONObject(i).getString("sessionId"));
                JSONArray list = entries.getJSONObject(i).getJSONArray("events");
                for (int j = 0; j < list.length(); j++) {
                    names.add(list.getJSONObject(j).getString("name"));
                    if ("error".equals(list.getJSONObject(j).getString("name"))) {
                        error = list.getJSONObject(j).getJSONObject("properties");
                    }
                }
            }
        }
        // buffering is sent as "stalled", and seeking then seekTo as "seeking" then "seeked".
        // timeToVideoStart goes out only at stop, after the error.
        assertEquals(List.of("play", "playing", "selectedBitrateChanged", "stalled", "playing", "seeking",
                "seeked", "pause", "error", "timeToVideoStart", "stop"), names);
        assertNotNull(error);
        assertEquals("E42", error.getString("errorCode"));
        assertEquals("Critical", error.getString("errorType"));
    }

    @Test
    public void timeToVideoStartWaitsForPlayingAndAnUnchangedQualitySendsNothing() throws Exception {
        initialise(server.url("/collector/"), 1);
        agent.setContentInformation(new VodContent("vod-1", "Film", null, null, null, 600000L, null));
        agent.play();
        agent.setContentQuality(ContentQuality.HD);
        // Setting the same quality twice gives one contentQualityChanged, not two.
        agent.setContentQuality(ContentQuality.HD);
        // A start slower than the sampling interval: a sample goes out before playing.
        awaitReport();
        agent.playing();
        agent.stop();
        shadowOf(getMainLooper()).idle();

        List<String> names = new ArrayList<>();
        long timeToVideoStart = 0;
        for (StandInServer.Request events : posts("playback_events_list")) {
            for (int i = 0; i < body(events).length(); i++) {
                JSONArray list = body(events).getJSONObject(i).getJSONArray("events");
                for (int j = 0; j < list.length(); j++) {
                    names.add(list.getJSONObject(j).getString("name"));
                    if ("timeToVideoStart".equals(names.get(names.size() - 1))) {
                        timeToVideoStart = list.getJSONObject(j).getJSONObject("properties").getLong("time");
                    }
                }
            }
        }
        assertEquals(List.of("play", "contentQualityChanged", "playing", "stop", "timeToVideoStart"), names);
        // Playing came after a report that arrives about a second after play. The 900 ms floor
        // leaves slack below that second.
        assertTrue(String.valueOf(timeToVideoStart), timeToVideoStart >= 900);
    }

    @Test
    public void samplerTickAfterStopLeavesNoSampleForTheNextPlay() throws Exception {
        // Sampling every 1 s, reporting every 60 s, so no report is sent during the sleep.
        initialise(server.url("/collector/"), 1, 60);
        agent.play();
        agent.playing();
        shadowOf(getMainLooper()).idle();
        // The main thread is busy after stop: a sampler tick lands before the posted stop work.
        agent.stop();
        // 1500 ms lets at least one 1 s sampler tick land after stop but before idle runs the
        // stop's posted work.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        playOnce("vod-b");
        // Only the new session's sample goes out: nothing from the tick after stop is left over.
        assertEquals(List.of("vod-b"), lastMetrics());
    }

    @Test
    public void serverErrorOpensCircuitRetriesLaterAndSuccessClearsBuffer() throws Exception {
        server.collectorStatus(503);
        playOnce("vod-a");
        // One send of each list fails, and neither is repeated at once.
        assertEquals(1, posts("playback_metrics_list").size());
        assertEquals(1, posts("playback_events_list").size());
        // Circuit open: the next session's data is kept, not sent.
        playOnce("vod-b");
        assertEquals(2, server.requests().size());

        server.collectorStatus(200);
        // Ten minutes of looper time covers the retry scheduled while the circuit is open.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        // The retried events post carries both sessions' entries.
        assertEquals(2, body(posts("playback_events_list").get(1)).length());
        assertEquals(List.of("vod-a", "vod-b"), lastMetrics());

        // Circuit closed again, and the 2xx emptied the buffer: only the new session goes out.
        playOnce("vod-c");
        assertEquals(List.of("vod-c"), lastMetrics());
    }

    @Test
    public void halfOpenCircuitClosesAfterRefusalAndRetriesAfterNoAnswer() throws Exception {
        server.collectorStatus(503);
        playOnce("vod-a");
        // The retry is refused for good (4xx): the data is dropped and the circuit closes.
        server.collectorStatus(400);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        server.collectorStatus(200);
        playOnce("vod-b");
        // vod-a was dropped after the 400, and the circuit is closed again.
        assertEquals(List.of("vod-b"), lastMetrics());

        // The collector goes away during the retry: no answer, so it retries again later.
        server.collectorStatus(503);
        playOnce("vod-c");
        int closedPort;
        // Takes a free port and closes it, so the address refuses connections and the retry gets
        // no HTTP answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        initialise("http://127.0.0.1:" + closedPort + "/collector/", 60);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        server.collectorStatus(200);
        initialise(server.url("/collector/"), 60);
        // A later retry reaches the server again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(20));
        playOnce("vod-d");
        // That retry succeeded and emptied the buffer, so vod-d goes out alone.
        assertEquals(List.of("vod-d"), lastMetrics());
    }
}
