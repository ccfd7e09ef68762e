package dorsafen.otv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;


import com.dorsafen.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** J18: OTVVideoView plays HLS, DASH and MP4 from the servers' stand-in as the app drives it. */
@RunWith(RobolectricTestRunner.class)
public class OTVVideoViewPlaybackTest {
  static StandInServer server;
  OTVVideoView view;
  final List<String> events = new ArrayList<>();

  /** The device's decoders are the host's part: H.264 and AAC pass their bytes through. */
  static void addDecoders() {
    addDecoder("video/avc", new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileBaseline),
        level(CodecProfileLevel.AVCProfileConstrainedBaseline)});
    addDecoder("audio/mp4a-latm", new CodecProfileLevel[0]);
  }

  private static CodecProfileLevel level(int profile) {
    CodecProfileLevel p = new CodecProfileLevel();
    p.profile = profile;
    p.level = CodecProfileLevel.AVCLevel31;
    return p;
  }

  private static void addDecoder(String mime, CodecProfileLevel[] levels) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mime);
    String name = "host." + mime.replace('/', '.');
    MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
        .newBuilder().setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels);
    if (mime.startsWith("video/")) {
      caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
    }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
        .setCapabilities(caps.build()).build());
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
        (in, out) -> out.put(in)));
  }

  /** Lets the main looper and the clock run until the condition holds. */
  static void until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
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
    view.setOnInfoListener((mp, what, extra) -> events.add("info " + what) || true);
    view.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra) || true);
    view.setOnCompletionListener(mp -> events.add("completed"));
  }

  @After
  public void tearDown() {
    view.stopPlayback();
  }

  private void plays(String path) {
    view.setVideoPath(server.url(path));
    until(() -> events.contains("prepared"));
    assertTrue(events.toString(), events.contains("info " + MediaPlayer.MEDIA_INFO_METADATA_UPDATE));
    assertEquals(2000, view.getDuration(), 100);
    view.start();
    until(() -> view.getCurrentPosition() > 500);
    assertTrue(view.isPlaying());
    view.pause();
    until(() -> !view.isPlaying());
    view.seekTo(100);
    until(() -> view.getCurrentPosition() < 500);
    view.start();
    until(() -> events.contains("completed"));
    assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
  }

  @Test
  public void playsHls() {
    plays("/media/sdk/master.m3u8");
  }

  @Test
  public void playsDash() {
    plays("/media/sdk/dash/manifest.mpd");
  }

  /** No extension: the type comes from a HEAD request's Content-Type. */
  @Test
  public void playsMp4() {
    plays("/media/sdk/clip.mp4/");
    assertEquals("HEAD", server.requests().get(0).method);
  }
}
