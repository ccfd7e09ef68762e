/*
 * Plays an HLS stream with subtitles in OTVVideoView and checks that the first cue reaches the
 * view and that stopPlayback clears it. shown finds the SDK's SubtitleView among the view's
 * children and reads the cue list from that view's first child by reflection. The test polls it
 * while advancing the main looper, because cues arrive only as playback runs.
 */
package dorsafen.otv.sdk.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorsafen.standin.StandInServer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.text.Cue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.ext.SubtitleView;

@RunWith(RobolectricTestRunner.class)
public class CaptionRendererTest {
    /** The cues the view shows (ExoPlayer's SubtitleView keeps them to itself). */
    @SuppressWarnings("unchecked")
    private static List<Cue> shown(OTVVideoView view) throws Exception {
        // Returns null if no SubtitleView child exists yet.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof SubtitleView) {
                Field cues = com.google.android.exoplayer2.ui.SubtitleView.class.getDeclaredField("cues");
                cues.setAccessible(true);
                // The field belongs to the ExoPlayer SubtitleView that the SDK view holds as its
                // first child.
                return (List<Cue>) cues.get(((SubtitleView) view.getChildAt(i)).getChildAt(0));
            }
        }
        return null;
    }

    /** ExoPlayer keeps the decoders it found across tests; Robolectric's codec list does not. */
    @Before
    @After
    public void forgetDecoders() {
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void subtitleCuesShowInTheViewAndStopClearsThem() throws Exception {
        OTVVideoView view = new OTVVideoView(RuntimeEnvironment.getApplication());
        view.setVideoPath(StandInServer.start().url("/media/side/hls/master.m3u8"));
        view.start();
        // Up to 300 rounds of 20 ms looper time plus a 5 ms sleep, ending once a non-empty cue
        // list appears.
        for (int i = 0; i < 300 && (shown(view) == null || shown(view).isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }

        assertEquals("Caption one", shown(view).get(0).text.toString());

        view.stopPlayback();
        // Runs the main-looper work left by stop before checking that the cues are empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(view).isEmpty());
    }
}
