/*
 * Plays HLS, DASH and MP4 from StandInServer through OTVVideoView and checks listener events,
 * track selection, errors and statistics. Before each test the server is started, decoders are
 * registered with Robolectric's codec list and ExoPlayer, and the view's prepared, info, error and
 * completion callbacks are routed into a shared events list as strings. The until helper runs the
 * main looper and real time together until a condition holds, so each step waits on events or
 * player state rather than on fixed delays. addDecoders is also used by OTVDrmTest.
 */
package dorsafen.otv.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.dorsafen.standin.StandInServer;
import com.dorsafen.uk.jado.HostMedia;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import dorsafen.otv.sdk.statistics.OTVNetworkStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Playback, tracks, statistics and player errors: OTVVideoView on the servers' stand-in, as the app drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMedia.Surfaces.class)
public class OTVVideoViewPlaybackTest {
  static StandInServer server;
  OTVVideoView view;
  /**
   * Listener callbacks are appended in order; tests poll this list with until and search it by
   * prefix.
   */
  final List<String> events = new ArrayList<>();

  /** The device's decoders are the host's part: H.264 (clear and secure) and AAC pass their bytes through. */
  static void addDecoders() {
    // Baseline and constrained baseline profiles, both at level 3.1.
    CodecProfileLevel[] avc = {level(CodecProfileLevel.AVCProfileBaseline), level(CodecProfileLevel.AVCProfileConstrainedBaseline)};
    addDecoder("video/avc", avc, false);
    // A second H.264 decoder, this one with secure playback.
    addDecoder("video/avc", avc, true);
    // AAC lists no profile levels.
    addDecoder("audio/mp4a-latm", new CodecProfileLevel[0], false);
    // ExoPlayer keeps the lists it read in earlier tests.
    MediaCodecUtil.clearDecoderInfoCache();
  }

  private static CodecProfileLevel level(int profile) {
    CodecProfileLevel p = new CodecProfileLevel();
    p.profile = profile;
    p.level = CodecProfileLevel.AVCLevel31;
    return p;
  }

  private static void addDecoder(String mime, CodecProfileLevel[] levels, boolean secure) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mime);
    format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, secure);
    // For example, video/avc with secure gives host.video.avc.secure, so the clear and secure
    // decoders get different names.
    String name = "host." + mime.replace('/', '.') + (secure ? ".secure" : "");
    MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
        .newBuilder().setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels);
    if (mime.startsWith("video/")) {
      // Only video decoders get a colour format, the flexible YUV420 one.
      caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
    }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
        .setCapabilities(caps.build()).build());
    // 64 KiB buffers each way, and the codec copies input to output unchanged.
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
        (in, out) -> out.put(in)));
  }

  /** Lets the main looper and the clock run, at about real speed, until the condition holds. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    // A 20 s limit, after which the assertion fails with "timed out".
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Each round advances the looper 10 ms, then sleeps 10 ms so that background loading and
      // decoding keep pace.
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    }
  }

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
    server.clear();
    addDecoders();
    Context context = RuntimeEnvironment.getApplication();
    view = new OTVVideoView(context);
    view.setOnPreparedListener(mp -> events.add("prepared"));
    // add returns true, so both the info and error listeners report each event as handled.
    view.setOnInfoListener((mp, what, extra) -> events.add("info " + what) || true);
    view.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra) || true);
    view.setOnCompletionListener(mp -> events.add("completed"));
  }

  @After
  public void tearDown() {
    // Releases the player so it does not keep running into the next test.
    view.stopPlayback();
  }

  private void plays(String path) throws InterruptedException {
    view.setVideoPath(server.url(path));
    until(() -> events.contains("prepared"));
    // Preparation must post a metadata update info event, and the duration is 2000 ms within 100.
    assertTrue(events.toString(), events.contains("info " + MediaPlayer.MEDIA_INFO_METADATA_UPDATE));
    assertEquals(2000, view.getDuration(), 100);
    view.start();
    // Waits past 500 ms of position before pausing, so the seek back to 100 shows as a drop below
    // 500.
    until(() -> view.getCurrentPosition() > 500);
    assertTrue(view.isPlaying());
    view.pause();
    until(() -> !view.isPlaying());
    view.seekTo(100);
    until(() -> view.getCurrentPosition() < 500);
    view.start();
    // Plays to the end after the seek; no error event may appear at any point.
    until(() -> events.contains("completed"));
    assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
  }

  @Test
  public void playsHls() throws InterruptedException {
    plays("/media/sdk/master.m3u8");
  }

  @Test
  public void playsDash() throws InterruptedException {
    plays("/media/sdk/dash/manifest.mpd");
  }

  /** No extension: the type comes from a HEAD request's Content-Type. */
  @Test
  public void playsMp4() throws InterruptedException {
    plays("/media/sdk/clip.mp4/");
    // The path ends in a slash with no extension, so the first request is a HEAD for the
    // Content-Type.
    assertEquals("HEAD", server.requests().get(0).method);
  }

  private OTVTrackInfo track(int type, String language) {
    for (OTVTrackInfo t : view.getOTVTrackInfo()) {
      // First track with this type and language; if none matches, the helper fails and lists all
      // tracks.
      if (t.getTrackType() == type && language.equals(t.getLanguage())) {
        return t;
      }
    }
    throw new AssertionError(type + " " + language + " not in " + Arrays.toString(view.getOTVTrackInfo()));
  }

  private int index(OTVTrackInfo track) {
    // selectTrack and deselectTrack take the track's position in getOTVTrackInfo, found here by
    // equals.
    return Arrays.asList(view.getOTVTrackInfo()).indexOf(track);
  }

  @Test
  public void listsAndSelectsTracks() throws InterruptedException {
    view.setVideoPath(server.url("/media/sdk/master.m3u8"));
    // Track info may still be null right after prepared, so the wait checks it too.
    until(() -> events.contains("prepared") && view.getOTVTrackInfo() != null);
    // English of type 2 starts active; French and the type 3 English track do not.
    assertTrue(track(2, "en").isActive());
    assertFalse(track(2, "fr").isActive());
    assertFalse(track(3, "en").isActive());
    view.selectTrack(index(track(2, "fr")));
    until(() -> track(2, "fr").isActive());
    // Selecting French turns English off.
    assertFalse(track(2, "en").isActive());
    view.selectTrack(index(track(3, "en")));
    until(() -> track(3, "en").isActive());
    view.deselectTrack(index(track(3, "en")));
    until(() -> !track(3, "en").isActive());
  }

  @Test
  public void missingStreamReportsIoError() throws InterruptedException {
    view.setVideoPath(server.url("/media/sdk/missing.m3u8"));
    // A missing playlist reaches the error listener as unknown, with IO as the extra.
    String error = "error " + MediaPlayer.MEDIA_ERROR_UNKNOWN + " " + MediaPlayer.MEDIA_ERROR_IO;
    until(() -> events.contains(error));
  }

  @Test
  public void statisticsHaveValuesAfterPlayback() throws InterruptedException {
    view.setVideoPath(server.url("/media/sdk/master.m3u8"));
    // The host's part: the OS hands the view's SurfaceView a surface to draw on.
    HostMedia.giveSurface((SurfaceView) view.getChildAt(0));
    // Waits for buffered data before starting, so the playback statistics have values.
    until(() -> events.contains("prepared") && view.getPlaybackStatistics().getBufferedDuration() > 0);
    view.start();
    until(() -> view.getRenderingStatistics().getFramesPerSecond() > 0);
    OTVNetworkStatistics network = view.getNetworkStatistics();
    // 60000 is both the selected bitrate and the only available one, and the stream bitrate
    // matches it.
    assertEquals(60000, network.getAdaptiveStreaming().getSelectedBitrate());
    assertArrayEquals(new int[] {60000}, network.getAdaptiveStreaming().getAvailableBitrates());
    assertTrue(network.getUsage().getBytesDownloaded() > 0);
    assertTrue(network.getUsage().getDownloadBitrate() > 0);
    assertEquals(60000, view.getPlaybackStatistics().getStreamBitrate());
  }
}
