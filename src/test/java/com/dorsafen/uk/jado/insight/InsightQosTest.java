package com.dorsafen.uk.jado.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.dorsafen.standin.StandInServer;
import com.dorsafen.uk.jado.HostMedia;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dorsafen.otv.sdk.OTVVideoView;

/** The player's sessions, through InsightQos as ExoPlayerController calls it, reach the collector. */
@RunWith(RobolectricTestRunner.class)
public class InsightQosTest {

    private static WritableMap content(String type, String contentId) {
        WritableMap data = Arguments.createMap();
        data.putString("type", type);
        data.putString("contentId", contentId);
        return data;
    }

    private static void until(BooleanSupplier condition) {
        // The limit is 20 s of real time, while each round advances the main looper by 10 ms of
        // simulated time so that player callbacks run.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void sessionsReachTheCollector() throws Exception {
        StandInServer server = StandInServer.start();
        // Clears the recorded requests so that only this test's posts are counted.
        server.clear();
        // AsyncTask work runs inline, so background tasks finish during the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        HostMedia.addDecoders();
        Context context = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID, the agent's default device id; Robolectric starts without one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        OTVVideoView player = new OTVVideoView(context);
        List<String> seen = new ArrayList<>();
        // Seek completion and errors are recorded in seen, which the waits below poll.
        player.setOnSeekCompleteListener(mp -> seen.add("seeked"));
        player.setOnErrorListener((mp, what, extra) -> seen.add("error"));
        VideoQos videoQos = new InsightQos();
        // The SDK is initialized before any session starts.
        videoQos.initializeSdk(context);

        player.setVideoPath(server.url("/media/side/dash/thumbs.mpd"));
        // startSession comes after setVideoPath and before start, so the session sees playback
        // from its first frame.
        videoQos.startSession(InsightUtil.createContentData(content("VOD", "film-1")), player);
        player.start();
        // More than 1 s of playback, then a pause and a seek to 2 s.
        until(() -> player.getCurrentPosition() > 1000);
        player.pause();
        player.seekTo(2000);
        until(() -> seen.contains("seeked"));
        videoQos.stopSession();

        player.setVideoPath(server.url("/media/side/missing.mpd"));
        videoQos.startSession(InsightUtil.createContentData(content("BTV_EVENT", "channel-7")), player);
        player.start();
        until(() -> seen.contains("error"));
        videoQos.stopSession();
        // Idles the looper so work queued by stopSession runs before the server's requests are
        // read.
        ShadowLooper.idleMainLooper();

        List<JSONObject> events = posted(server, "playback_events_list");
        List<JSONObject> metrics = posted(server, "playback_metrics_list");
        // One events list and one metrics list per session, two sessions in all.
        assertEquals(2, events.size());
        assertEquals(2, metrics.size());
        assertTrue(names(events.get(0)).toString(), names(events.get(0)).containsAll(Arrays.asList(
                "play", "selectedBitrateChanged", "playing", "pause", "seeking", "seeked", "stop")));
        JSONObject vod = metrics.get(0);
        assertEquals("film-1", vod.getJSONObject("contentInformation").getString("contentId"));
        assertEquals(30000, vod.getInt("averageBitrate"));
        // About 2 s of play is under a minute, so the completion minutes round to 0.
        assertEquals(0, vod.getInt("contentCompletionMinutes"));
        // Stopped at 2 s of the 4 s that the view knows once prepared, after the session start.
        assertEquals(50, vod.getInt("contentCompletionPercent"));

        JSONObject live = events.get(1);
        // BTV_EVENT content is reported with type LIVE and with its content id as channelId.
        assertEquals("LIVE", live.getJSONObject("contentInformation").getString("type"));
        assertEquals("channel-7", live.getJSONObject("contentInformation").getString("channelId"));
        // The names list follows the same order as the events array, so its index finds the error
        // event.
        JSONObject error = live.getJSONArray("events").getJSONObject(names(live).indexOf("error"));
        // errorCode joins what and extra: what 1 and extra -1004 give "1.-1004".
        assertEquals("1.-1004", error.getJSONObject("properties").getString("errorCode"));
        assertEquals("Unknown media error: IO error", error.getJSONObject("properties").getString("errorMessage"));
    }

    /**
     * Collects the objects from every request to /collector/<list> in order of arrival; each body
     * is a JSON array of session objects.
     */
    private static List<JSONObject> posted(StandInServer server, String list) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (StandInServer.Request request : server.requests()) {
            if (request.path.equals("/collector/" + list)) {
                JSONArray body = new JSONArray(request.body);
                for (int i = 0; i < body.length(); i++) {
                    found.add(body.getJSONObject(i));
                }
            }
        }
        return found;
    }

    private static List<String> names(JSONObject playbackEvents) throws Exception {
        List<String> names = new ArrayList<>();
        // Names are kept in array order, which the index lookup for the error event relies on.
        JSONArray events = playbackEvents.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("name"));
        }
        return names;
    }
}
