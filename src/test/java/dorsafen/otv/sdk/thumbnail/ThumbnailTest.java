package dorsafen.otv.sdk.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import com.dorsafen.standin.StandInServer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.time.Duration;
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
    private static class Listener implements IOTVThumbnailListener {
        volatile boolean none;
        volatile boolean preparing;
        volatile OTVThumbnailView view;
        volatile int error;

        @Override public void noThumbnails() { none = true; }
        @Override public void preparing() { preparing = true; }
        @Override public void prepared(OTVThumbnailView thumbnails) { view = thumbnails; }
        @Override public void prepared(OTVIFrameThumbnailView thumbnails) { }
        @Override public void thumbnailsUpdate(List<OTVThumbnail> thumbnails, int removeCount) { }
        @Override public void error(int code) { error = code; }
    }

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
        assertEquals(2500, tiles.get(5).startTime);
        byte[] image = tiles.get(5).mData;
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, size);
        assertEquals(32, size.outWidth);
        assertEquals(18, size.outHeight);
    }

    @Test
    public void hlsIFrameTrackIsFound() throws Exception {
        Listener listener = new Listener();
        play("/media/side/hls/master.m3u8", () -> listener.preparing || listener.none, listener);

        assertTrue(listener.preparing);
        assertFalse(listener.none);
    }
}
