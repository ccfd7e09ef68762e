/*
 * Exercises the DRM key request callbacks against a StandInServer that refuses them, and OTVDRM's
 * capability query, under a MediaDrm shadow. refuse runs one key request, passes the resulting
 * exception to OTVDrmSessionEventListener and returns its cause. Each test can then check both the
 * exception's type and code and the (type, code) pair the player records as its latest error.
 * Licence and SSM callbacks are tested apart, and the server's recorded requests show the path and
 * headers sent. The capability test combines the shadow's Widevine L1 with decoders added by
 * OTVVideoViewPlaybackTest.
 */
package dorsafen.otv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Pair;

import com.dorsafen.standin.StandInServer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.sun.net.httpserver.HttpServer;

import dorsafen.otv.sdk.drm.OTVCommonMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVDRM;
import dorsafen.otv.sdk.drm.OTVDrmInfo;
import dorsafen.otv.sdk.drm.OTVDrmSecurityLevel;
import dorsafen.otv.sdk.drm.OTVHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.OTVSSMHttpMediaDrmCallback;
import dorsafen.otv.sdk.drm.SSMException;
import dorsafen.otv.sdk.drm.SSPException;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Licence and SSM requests to the refusing stand-in, their errors, and the DRM capability query. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OTVDrmTest.WidevineL1Drm.class)
public class OTVDrmTest {
  /** The device's part: a platform with Widevine at L1 and no other key system. */
  @Implements(MediaDrm.class)
  public static class WidevineL1Drm {
    @Implementation
    protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
      // Any UUID but Widevine's fails as an unsupported scheme, so capability queries for other
      // key systems find nothing.
      if (!C.WIDEVINE_UUID.equals(uuid)) {
        throw new UnsupportedSchemeException("unsupported " + uuid);
      }
    }

    @Implementation
    protected String getPropertyString(String name) {
      // Only the securityLevel property has a value; any other name gives an empty string.
      return "securityLevel".equals(name) ? "L1" : "";
    }

    @Implementation
    protected void close() {}
  }

  StandInServer server;
  OTVMediaPlayer player;

  @Before
  public void setUp() throws Exception {
    server = StandInServer.start();
    // Clearing drops requests logged by earlier tests, so index 0 is this test's first request.
    server.clear();
    Context context = RuntimeEnvironment.getApplication();
    // The session listener records errors on this player, read back with getLatestError.
    player = new OTVMediaPlayer(context, new ExoPlayer.Builder(context).build());
  }

  /**
   * Runs the key request (to url, or to the callback's own URL when empty) as the DRM session does
   * and hands its error to the session listener.
   */
  private Throwable refuse(OTVCommonMediaDrmCallback callback, String url) {
    // Headers the callback must forward; the SSM setup request carries only the part of the
    // authorizations value before the comma.
    callback.setKeyRequestProperty("nv-tenant-id", "tenant-1");
    callback.setKeyRequestProperty("nv-authorizations", "content-token,extra");
    try {
      callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1, 2}, url));
      fail("the licence server refuses");
    } catch (MediaDrmCallbackException e) {
      // Passing the error through the session listener is what sets the player's latest error.
      new OTVDrmSessionEventListener(player).onDrmSessionManagerError(0, null, e);
      // The cause holds the specific error: an SSPException, an SSMException or a network
      // exception.
      return e.getCause();
    }
    // fail throws an AssertionError, so this return is never reached.
    return null;
  }

  @Test
  public void licenceRefusalGivesServerCode() {
    // The server's 403 becomes the SSPException code and the player's (-3100, 403) pair.
    SSPException e = (SSPException) refuse(new OTVHttpMediaDrmCallback(server.url("/licence/widevine")), "");
    assertEquals(403, e.getErrorCode());
    assertEquals(new Pair<>(-3100, 403), player.getLatestError());
    StandInServer.Request request = server.requests().get(0);
    assertEquals("/licence/widevine", request.path);
    assertEquals("tenant-1", request.header("nv-tenant-id"));
    assertEquals("content-token,extra", request.header("nv-authorizations"));
  }

  @Test
  public void eachLicenceRefusalGivesItsOwnError() throws Exception {
    // A proxy in front of the licence server refuses with an HTML page; then its port is closed.
    HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    proxy.createContext("/", exchange -> {
      byte[] page = "<html><body>Bad gateway</body></html>".getBytes();
      exchange.sendResponseHeaders(502, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    proxy.start();
    String url = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/licence";
    OTVHttpMediaDrmCallback callback = new OTVHttpMediaDrmCallback(server.url("/licence/widevine"));
    // A 502 HTML page gives a generic IO error, recorded as (-1361, 0) rather than with the HTTP
    // status.
    assertEquals("Generic IO Error", refuse(callback, url).getMessage());
    assertEquals(new Pair<>(-1361, 0), player.getLatestError());
    proxy.stop(0);
    // With the proxy stopped, the same URL refuses the connection, and the cause is the raw
    // ConnectException.
    assertTrue(refuse(callback, url) instanceof ConnectException);
    // An empty URL falls back to the callback's own licence server, which again answers 403.
    assertEquals(403, ((SSPException) refuse(callback, "")).getErrorCode());
    assertEquals(new Pair<>(-3100, 403), player.getLatestError());
  }

  @Test
  public void callbackErrorWithoutCauseIsRecorded() {
    // An exception with no cause still records (-1361, 0).
    new OTVDrmSessionEventListener(player).onDrmSessionManagerError(0, null, new MediaDrmCallbackException(null, null, null, 0, null));
    assertEquals(new Pair<>(-1361, 0), player.getLatestError());
  }

  @Test
  public void ssmSetupWithoutResultFailsKeyRequest() {
    // No setup was started, and the wait for its result ends at once: the thread is interrupted.
    OTVSSMHttpMediaDrmCallback callback = new OTVSSMHttpMediaDrmCallback(server.url("/licence/widevine"), server.url("/ssm"));
    // Setting the interrupt flag makes the wait for the SSM result return at once.
    Thread.currentThread().interrupt();
    try {
      callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1, 2}, ""));
      fail("no licence without an SSM session");
    } catch (MediaDrmCallbackException e) {
      // The same type, -1352, appears in the refusal test, there with the server's 403 as the
      // code.
      assertEquals(-1352, ((SSMException) e.getCause()).mErrorType);
    } finally {
      // Clears the interrupt flag so later tests on this thread are not interrupted.
      Thread.interrupted();
    }
  }

  @Test
  public void ssmSetupRefusalGivesServerCode() {
    // With an SSM callback the setup request goes out first, and its refusal ends the key request.
    SSMException e = (SSMException) refuse(new OTVSSMHttpMediaDrmCallback(server.url("/licence/widevine"), server.url("/ssm")), "");
    assertEquals(-1352, e.mErrorType);
    assertEquals(403, e.mErrorCode);
    assertEquals(new Pair<>(-1352, 403), player.getLatestError());
    StandInServer.Request request = server.requests().get(0);
    // The setup call is the first request, and it carries only the first authorization token.
    assertEquals("/ssm/v1/sessions/setup", request.path);
    assertEquals("content-token", request.header("nv-authorizations"));
  }

  @Test
  public void drmInfoComesFromPlatformDrmAndDecoders() {
    // Reuses the playback test's decoder list, which has H.264 but no HEVC.
    OTVVideoViewPlaybackTest.addDecoders();
    // With an empty key system name the result holds just the Widevine entry, the only scheme the
    // shadow accepts.
    OTVDrmInfo[] infos = OTVDRM.getOTVDrmInfo("", "video", "video/avc;codecs=avc1.42c00a");
    assertEquals(1, infos.length);
    assertEquals("com.widevine.alpha", infos[0].name());
    // L1 with the listed decoders is reported as hardware decode.
    assertEquals(OTVDrmSecurityLevel.OTVDRMSL_HW_DECODE, infos[0].securityLevel());
    // No HEVC decoder was added, so the query finds no entry.
    assertEquals(0, OTVDRM.getOTVDrmInfo("", "video", "video/hevc;codecs=hev1.1.6.L93.B0").length);
    // The shadow constructor rejects any other key system's UUID, so this query finds no entry.
    assertEquals(0, OTVDRM.getOTVDrmInfo("com.microsoft.playready", "video", "video/avc;codecs=avc1.42c00a").length);
  }
}
