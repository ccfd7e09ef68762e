/*
 * Exercises the player module through script lines, mostly ExoPlayerController calls, with the
 * HostMedia shadow in place. Most tests create a player view, set an empty ad URL and start
 * content. They then advance the player with "play" steps until the expected JavaScript event
 * appears in app.out. Assertions match JS lines by substrings or read player state directly
 * through ExoPlayerViewManager. The player is stopped after every test.
 */
package com.dorsafen.uk.jado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsafen.standin.StandInServer;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerView;
import com.dorsafen.uk.jado.ExoPlayer.ExoPlayerViewManager;

import android.media.MediaPlayer;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The player module as JavaScript drives it, played as the launcher plays a script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.class)
public class PlayerTest {
    /**
     * Base URL of the served media; the paths under it pick streams such as sdk/master.m3u8 or
     * player/drm.mpd.
     */
    private static final String MEDIA = "http://127.0.0.1:18080/media/";
    private final JadoLauncher app = new JadoLauncher();

    private void play(String... lines) throws Exception {
        for (String line : lines) {
            app.step(line);
        }
    }

    private void playContent(String path, String token) throws Exception {
        // Argument order: 0, URL, 0, token, false, then an empty metadata map. The token is passed
        // as given, comma-joined for DRM as "content-token,device-token".
        play("call ExoPlayerController.playContentFromUrl [0, \"" + MEDIA + path + "\", 0, \"" + token + "\", false, {}]");
    }

    /** An event line to JavaScript holding all the given parts. */
    private boolean sent(String... parts) {
        // All parts must appear in one and the same JS line, so sent(a, b) is stricter than
        // sent(a) && sent(b).
        return app.out.stream().anyMatch(l -> l.startsWith("JS ") && java.util.Arrays.stream(parts).allMatch(l::contains));
    }

    /** Lets the player run (up to 10 s) until the condition holds; each try may first play a step. */
    private void until(java.util.function.BooleanSupplier condition, String... each) throws Exception {
        // At most 100 rounds of 100 ms of play, about 10 s. It returns silently when time runs
        // out, so the condition has to be asserted afterwards where it matters.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            // The "each" steps run before every play step, for example "requests" so that newly
            // received request lines get printed.
            play(each);
            play("play 100");
        }
    }

    @After
    public void stop() throws Exception {
        // Stopping after every test, even a failed one, keeps a playing player reached through
        // ExoPlayerViewManager's static getter from carrying into the next test.
        play("call ExoPlayerController.stop [false]");
    }

    @Test
    public void playsToTheEndWithStatusEvents() throws Exception {
        // "view PlayerController 7" creates the player view under tag 7; the empty ad URL is set
        // before the content is started.
        play("view PlayerController 7", "call ExoPlayerController.setAdUrl [\"\"]");
        playContent("sdk/master.m3u8", "");
        until(() -> sent("\"ENDED\""));
        play("call ExoPlayerController.getSdkVersion");
        assertTrue(sent("\"urlChanged\" {\"urlChanged\":\"" + MEDIA + "sdk/master.m3u8\"}"));
        assertTrue(sent("\"playerNotification\" {\"playerState\":\"BUFFERING\",\"initialPlayback\":true}"));
        // For the same 2 s stream, a duration of "2000" and a seekable range of 0 to 2 show the
        // duration in milliseconds and the range in seconds.
        assertTrue(sent("\"initialPlayback\":true,\"isLive\":false,\"playerState\":\"PLAYING\"", "\"duration\":\"2000\"",
                "\"seekableRange\":{\"start\":0,\"end\":2}"));
        assertTrue(sent("{\"playerState\":\"ENDED\",\"playBackRate\":\"0.0\"}"));
        // getSdkVersion answers with a RETURN line, not a JS event.
        assertTrue(app.out.contains("RETURN ExoPlayerController.getSdkVersion \"5.20.0.1651764240.noprmProduction\""));
        // The player takes platformconfig's features.LIVE_PRESENTATION_DELAY_MS.
        assertEquals(20000, ExoPlayerViewManager.getPlayer().getOtvVideoView().getPlayerConfiguration().dashLiveStart.livePresentationDelayMs);
    }

    @Test
    public void listsAndSelectsTracks() throws Exception {
        play("view PlayerController 7", "call ExoPlayerController.setAdUrl [\"\"]");
        playContent("sdk/master.m3u8", "");
        play("play 400", "call ExoPlayerController.activateAudioTrack [2]", "call ExoPlayerController.activateSubtitleTrack [3, 1]",
                "play 300");
        // Audio tracks have type 0 and subtitle tracks type 1; the ids are the ones the activate
        // calls use.
        assertTrue(sent("{\"audioTracksChanged\":[{\"id\":1,\"language\":\"en\",\"type\":0},{\"id\":2,\"language\":\"fr\",\"type\":0}]}"));
        assertTrue(sent("{\"subtitleTracksChanged\":[{\"id\":3,\"language\":\"en\",\"type\":1}]}"));
        assertTrue(sent("{\"audioTrackSelected\":{\"idx\":2}}"));
        assertTrue(sent("{\"subtitleTrackSelected\":{\"idx\":3}}"));
        play("call ExoPlayerController.deactivateSubtitleTrack [3, 1]", "play 300");
        // The last subtitleTrackSelected line is taken; idx -1 there means no subtitle track is
        // selected after deactivation.
        assertTrue(app.out.stream().filter(l -> l.contains("\"subtitleTrackSelected\" ")).reduce((a, b) -> b).get()
                .endsWith("{\"idx\":-1}}"));
    }

    @Test
    public void ssmRefusalReachesJavaScript() throws Exception {
        play("view PlayerController 7", "call ExoPlayerController.setAdUrl [\"\"]");
        // Only the first part of the comma-joined token, content-token, goes out as the
        // nv-authorizations header of the session setup request.
        playContent("player/drm.mpd", "content-token,device-token");
        until(() -> sent("\"FAILED\""));
        // "requests" prints the request lines the media server has received.
        play("requests");
        assertTrue(app.out.toString(), app.out.contains("REQUEST POST /ssm/jado/ssm/v1/sessions/setup nv-authorizations=content-token"));
        // The server's 403 refusal reaches JavaScript as the FAILED state's error code.
        assertTrue(sent("\"playerNotification\" {\"playerState\":\"FAILED\",\"error\":\"403\"}"));
    }

    /** The SDK reports (what, extra); JavaScript gets the state and code the controller maps. */
    @Test
    public void playerErrorsMapToJavaScriptStates() throws Exception {
        play("view PlayerController 7");
        // The SDK view's private error listener is fetched by reflection and called directly, so
        // SDK errors are simulated without playing any media.
        MediaPlayer.OnErrorListener sdk = ReflectionHelpers.getField(ExoPlayerViewManager.getPlayer().getOtvVideoView(), "mErrorListener");
        // Pairs of (what, extra). Expected results: -3100 gives FAILED with error 403, 1 gives
        // FAILED with error -1004, -1361 and -1352 give FAILED_RETUNE with a null error, and -1353
        // sends nothing.
        int[][] errors = {{-3100, 403}, {1, -1004}, {-1361, 0}, {-1352, 0}, {-1353, 0}};
        List<String> sent = new ArrayList<>();
        for (int[] e : errors) {
            int before = app.out.size();
            sdk.onError(null, e[0], e[1]);
            // Keeps only the first line each error prints, cut down to its JSON payload, or "none"
            // when no line was printed.
            sent.add(app.out.size() == before ? "none" : app.out.get(before).replaceAll(".*\"playerNotification\" ", ""));
        }
        assertEquals(List.of("{\"playerState\":\"FAILED\",\"error\":\"403\"}", "{\"playerState\":\"FAILED\",\"error\":\"-1004\"}",
                "{\"playerState\":\"FAILED_RETUNE\",\"error\":null}", "{\"playerState\":\"FAILED_RETUNE\",\"error\":null}", "none"), sent);
    }

    @Test
    public void propsAndOrientation() throws Exception {
        // playerPosterTop, playerPosterWidth and playerPosterHeight land in defaultDimensions as
        // top, right and bottom.
        play("view PlayerController 7 {\"playerPosterTop\": 80, \"playerPosterWidth\": 640, \"playerPosterHeight\": 360, \"playerControlsID\": 12}",
                "rotate landscape", "rotate portrait");
        assertEquals(80, ExoPlayerView.defaultDimensions.top);
        assertEquals(640, ExoPlayerView.defaultDimensions.right);
        assertEquals(360, ExoPlayerView.defaultDimensions.bottom);
        assertEquals(12, ExoPlayerViewManager.playerControlsID);
        // Landscape reports full screen YES; the NO from portrait must come after that line.
        int landscape = app.out.indexOf("JS RCTNativeAppEventEmitter.emit \"playerNotification\" {\"isPlayerFullScreen\":\"YES\"}");
        assertTrue(landscape > 0);
        assertTrue(app.out.subList(landscape, app.out.size())
                .contains("JS RCTNativeAppEventEmitter.emit \"playerNotification\" {\"isPlayerFullScreen\":\"NO\"}"));
    }

    @Test
    public void audioFocusMutesOnLossAndIsGivenUpOnStop() throws Exception {
        play("view PlayerController 7", "call ExoPlayerController.setAdUrl [\"\"]");
        playContent("sdk/master.m3u8", "");
        // Every focus step prints a FOCUS line. Loss and loss_transient drop the volume to 0.0
        // while focus stays requested, and play or gain restore 1.0. After stop, the final bare
        // "focus" shows focus abandoned.
        play("play 300", "focus", "focus loss", "call ExoPlayerController.play", "focus", "focus loss_transient", "focus gain",
                "call ExoPlayerController.stop [false]", "focus");
        List<String> focus = app.out.stream().filter(l -> l.startsWith("FOCUS")).collect(Collectors.toList());
        assertEquals(List.of("FOCUS requested=true abandoned=false volume=1.0", "FOCUS requested=true abandoned=false volume=0.0",
                "FOCUS requested=true abandoned=false volume=1.0", "FOCUS requested=true abandoned=false volume=0.0",
                "FOCUS requested=true abandoned=false volume=1.0"), focus.subList(0, 5));
        assertTrue(focus.get(5).startsWith("FOCUS requested=true abandoned=true"));
    }

    /** The shipped ad tag's 2 s ad plays over the paused content and holds while paused; then the content plays, with its session. */
    @Test
    public void adPlaysBeforeTheContent() throws Exception {
        StandInServer server = StandInServer.start();
        // The content metadata (type VOD, contentId c-9) is what later identifies this session in
        // the collector request.
        play("view PlayerController 7", "requests", "call ExoPlayerController.setAdUrl [\"" + MEDIA + "ads/vast.xml\"]",
                "call ExoPlayerController.playContentFromUrl [0, \"" + MEDIA + "sdk/video.m3u8\", 0, \"\", false, {\"type\": \"VOD\", \"contentId\": \"c-9\"}]");
        until(() -> sent("\"AD_PLAYING\""));
        // Paused for longer than the ad lasts: the ad goes on after play, and only then the content.
        play("call ExoPlayerController.pause", "play 2500", "call ExoPlayerController.play");
        // Index where the resume begins; only lines after it count when checking that the ad is
        // still playing.
        int resumed = app.out.size();
        until(() -> sent("\"playerState\":\"PLAYING\""));
        assertTrue(app.out.subList(resumed, app.out.size()).stream().anyMatch(l -> l.contains("\"AD_PLAYING\"")));
        // The first PLAYING line must be the content's initial playback, not a resumed one.
        assertTrue(app.out.stream().filter(l -> l.contains("\"playerState\":\"PLAYING\"")).findFirst().get()
                .contains("\"initialPlayback\":true"));
        // The content renders into a SurfaceView placed as the SDK view's first child.
        assertTrue(ExoPlayerViewManager.getPlayer().getOtvVideoView().getChildAt(0) instanceof SurfaceView);
        play("call ExoPlayerController.stop [false]");
        // The session is reported after stop; the collector request must carry the content id and
        // a playing event.
        java.util.function.BooleanSupplier reported = () -> server.requests().stream().anyMatch(r -> r.path.endsWith("/playback_events_list")
                && r.body.contains("\"contentId\":\"c-9\"") && r.body.contains("\"playing\""));
        until(reported);
        assertTrue(reported.getAsBoolean());
    }

    @Test
    public void sessionReachesTheCollector() throws Exception {
        play("view PlayerController 7", "call ExoPlayerController.setAdUrl [\"\"]");
        playContent("sdk/master.m3u8", "");
        // The content started after the ad request failed has a session, and so has the stream changed to.
        play("play 500", "requests", "call ExoPlayerController.changeUrl [\"" + MEDIA + "sdk/dash/manifest.mpd\", 0, \"\", false, {}]",
                "play 1500", "call ExoPlayerController.stop [false]");
        until(() -> app.out.contains("REQUEST POST /collector/playback_events_list"), "requests");
        assertTrue(app.out.toString(), app.out.contains("REQUEST POST /collector/playback_events_list"));
    }

    @Test
    public void landscapeNotificationCarriesStatistics() throws Exception {
        // Rotating before the content starts makes the PLAYING event carry full screen YES; the
        // DASH stream offers a single 20000 bitrate.
        play("view PlayerController 7", "call ExoPlayerController.setAdUrl [\"\"]", "rotate landscape");
        playContent("sdk/dash/manifest.mpd", "");
        until(() -> sent("\"playerState\":\"PLAYING\""));
        assertTrue(sent("\"playerState\":\"PLAYING\"", "\"isPlayerFullScreen\":\"YES\"", "\"selectedBitRate\":20000",
                "\"availableBitRates\":\"[20000]\"", "\"streamBitrate\":20000"));
    }
}
