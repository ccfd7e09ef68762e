/*
 * Robolectric tests of the SDK's thumbnail support, fed by StandInServer's media on the local
 * port. The DASH and HLS tests play a stream through OTVVideoView with the shared play helper,
 * which pumps the main looper until a condition on the Listener holds. The live test calls
 * DashThumbnailParser directly with made-up live timelines. The Listener only records callbacks,
 * and each test asserts on those records once its wait ends, whether or not the condition was met.
 * The decoder cache is cleared around every test.
 */
package dorsafen.otv.sdk.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import com.dorsafen.standin.StandInServer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorsafen.otv.sdk.OTVVideoView;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
    /**
     * Callbacks may come on threads other than the test thread that polls these fields, so each
     * field is volatile. removed starts at -1 so that an update with removeCount 0 still differs
     * from no update at all, and error 0 means no error was reported.
     */
    private static class Listener implements IOTVThumbnailListener {
        volatile boolean none;
        volatile boolean preparing;
        volatile OTVThumbnailView view;
        volatile int prepared;
        volatile int removed = -1;
        volatile int error;

        @Override public void noThumbnails() { none = true; }
        @Override public void preparing() { preparing = true; }
        /**
         * Synchronized because prepared++ reads and then writes, and volatile alone would not keep
         * concurrent calls from losing a count; the live test expects exactly 1.
         */
        @Override public synchronized void prepared(OTVThumbnailView thumbnails) { view = thumbnails; prepared++; }
        @Override public void prepared(OTVIFrameThumbnailView thumbnails) { }
        @Override public void thumbnailsUpdate(List<OTVThumbnail> thumbnails, int removeCount) { removed = removeCount; }
        @Override public void error(int code) { error = code; }
    }

    /**
     * The listener is set before the path so that the first callbacks reach it. Each of the up to
     * 300 rounds advances the main looper by 20 ms and sleeps 5 ms of real time for the player's
     * other threads. If the condition never holds, the helper still returns, and the caller's
     * asserts then fail.
     */
    private static Listener play(String path, BooleanSupplier until, Listener listener) throws Exception {
        OTVVideoView view = new OTVVideoView(RuntimeEnvironment.getApplication());
        view.setThumbnailListener(listener);
        view.setVideoPath(StandInServer.start().url(path));
        for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        view.stopPlayback();
        return listener;
    }

    /** ExoPlayer keeps the decoders it found across tests; Robolectric's codec list does not. */
    @Before
    @After
    public void forgetDecoders() {
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void dashImageAdaptationSetIsCutIntoTiles() throws Exception {
        Listener listener = new Listener();
        play("/media/side/dash/thumbs.mpd", () -> listener.view != null || listener.error != 0, listener);

        assertTrue(listener.preparing);
        List<OTVThumbnail> tiles = listener.view.getThumbnails();
        // Two 2 s sprites of 2x2 tiles (label "2x2") over 4 s: one 32x18 tile every 500 ms.
        assertEquals(8, tiles.size());
        // Tiles come every 500 ms, so index 5 starts at 5 × 500 = 2500 ms: the second tile of the
        // second sprite, which starts at 2000 ms.
        assertEquals(2500, tiles.get(5).startTime);
        byte[] image = tiles.get(5).mData;
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, which fills outWidth and outHeight without building a
        // bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, size);
        assertEquals(32, size.outWidth);
        assertEquals(18, size.outHeight);
    }

    /**
     * Must match the availabilityStartTime written into the manifest below, so that window start
     * times and the manifest agree.
     */
    private static final long AVAILABILITY_START_MS = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli();

    /** A live window that starts startMs into the period; its start time is wall-clock time. */
    private static Timeline liveWindowAt(long startMs) {
        // The window start time is in epoch milliseconds, while the duration and the position in
        // the period are in microseconds. For startMs 1000 this gives a 3_000_000 µs window at
        // position 1_000_000 µs, starting AVAILABILITY_START_MS + 1000.
        return new SinglePeriodTimeline(C.TIME_UNSET, AVAILABILITY_START_MS + startMs, C.TIME_UNSET, C.TIME_UNSET,
                4_000_000 - startMs * 1000, startMs * 1000, 0, true, true, null, MediaItem.EMPTY, MediaItem.LiveConfiguration.UNSET);
    }

    @Test
    public void liveManifestRefreshesUpdateTheTiles() throws Exception {
        String url = StandInServer.start().url("/media/side/dash/thumbs.mpd");
        // The manifest is made live, and every duration="2" also gains a presentation time offset.
        String live = new String(getClass().getResourceAsStream("/media/side/dash/thumbs.mpd").readAllBytes(), UTF_8)
                .replace("type=\"static\"", "type=\"dynamic\" availabilityStartTime=\"2026-01-01T00:00:00Z\"")
                .replace("duration=\"2\"", "duration=\"2\" presentationTimeOffset=\"10\"");
        DashThumbnailParser parser = new DashThumbnailParser(RuntimeEnvironment.getApplication());
        Listener listener = new Listener();
        // A refresh while the first tiles still download is skipped: one view, its tiles timed from the
        // period start whatever the presentation time offset.
        parser.parse(url, live, listener, liveWindowAt(0));
        // The immediate second parse is the refresh under test; the assert that prepared is 1
        // checks that it made no second view.
        parser.parse(url, live, listener, liveWindowAt(0));
        // This wait only sleeps and does not idle the main looper.
        for (int i = 0; i < 300 && listener.view == null; i++) {
            Thread.sleep(10);
        }
        // Once the window starts 1 s into the period, the tiles at 0 and 500 ms have left it.
        for (int i = 0; i < 300 && listener.removed < 0; i++) {
            parser.parse(url, live, listener, liveWindowAt(1000));
            Thread.sleep(10);
        }
        assertEquals(1, listener.prepared);
        assertEquals(0, listener.view.getThumbnails().get(0).startTime);
        // The tile at 1000 ms is kept: only the tiles at 0 and 500 ms are removed.
        assertEquals(2, listener.removed);
    }

    @Test
    public void hlsIFrameTrackIsFound() throws Exception {
        Listener listener = new Listener();
        // Waits only for preparing or none, so this test checks that an I-frame track is found,
        // not that images arrive.
        play("/media/side/hls/master.m3u8", () -> listener.preparing || listener.none, listener);

        assertTrue(listener.preparing);
        assertFalse(listener.none);
    }
}
