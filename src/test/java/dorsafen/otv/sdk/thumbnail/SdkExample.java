package dorsafen.otv.sdk.thumbnail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;

import com.dorsafen.standin.StandInServer;
import com.dorsafen.uk.jado.HostMedia;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dorsafen.otv.sdk.OTVVideoView;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;
import dorsafen.otv.sdk.utility.Utils;

/**
 * An example of the player SDK's calls that the app does not make: a stream's thumbnails
 * (OTVVideoView.setThumbnailListener), then the stream as an offline item (DownloadRepository,
 * DownloadManagerImpl). Robolectric is its host and HostMedia the device's media part, as for the
 * launcher. Not a test: run it with
 * {@code mvn -q test -Dtest=SdkExample -Durl=http://127.0.0.1:18080/media/side/dash/thumbs.mpd}.
 * It sits in the thumbnail package because OTVThumbnail's start time and image are protected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.class, HostMedia.Surfaces.class})
public class SdkExample {
    /** The thumbnail parsers hold their listener weakly: the example keeps it. */
    private IOTVThumbnailListener listener;
    // Written by the listener's callbacks and read by the polling loop, which may run on different
    // threads. volatile makes the write visible to the loop.
    private volatile String thumbnails;

    @Test
    public void run() throws Exception {
        // Drops the java.util.logging handlers, so the lines printed below are not mixed with log
        // output.
        java.util.logging.LogManager.getLogManager().reset();
        String url = System.getProperty("url", "http://127.0.0.1:18080/media/side/dash/thumbs.mpd");
        HostMedia.addDecoders();
        StandInServer.start();
        Activity activity = Robolectric.setupActivity(Activity.class);

        // Thumbnails: the listener is set before the stream; the view is shown in a window, where it gets its surface.
        OTVVideoView video = new OTVVideoView(activity);
        activity.setContentView(video);
        listener = new IOTVThumbnailListener() {
            @Override public void noThumbnails() { thumbnails = "none"; }
            @Override public void preparing() { System.out.println("THUMBNAILS preparing"); }
            @Override public void prepared(OTVThumbnailView view) { thumbnails = tiles(view.getThumbnails()); }
            @Override public void prepared(OTVIFrameThumbnailView view) {
                Rect size = view.getHolder().getSurfaceFrame();
                thumbnails = "I-frame view " + size.width() + "x" + size.height();
            }
            @Override public void thumbnailsUpdate(List<OTVThumbnail> tiles, int removeCount) { }
            @Override public void error(int code) { thumbnails = "error " + code; }
        };
        video.setThumbnailListener(listener);
        video.setVideoPath(url);
        video.start();
        // At most 1000 rounds of 10 ms, which is the 10 s named in the printed line.
        play(() -> thumbnails != null);
        System.out.println("THUMBNAILS " + (thumbnails != null ? thumbnails : "nothing within 10 s"));
        video.stopPlayback();

        // Offline store: a paused item of the stream with its stream keys (here the first track of
        // the first group), which DownloadManagerImpl recovers when it starts.
        DownloadRepository repository = new DownloadRepository(activity);
        OTVDownloadItem item = new OTVDownloadItem("example", url, -1);
        item.mLocalURI = new File(activity.getFilesDir(), item.getUUID()).getPath();
        item.mState = OTVDownloadState.STATE_PAUSED;
        // StreamKey(0, 0, 0) is period 0, group 0, track 0, in ExoPlayer's argument order.
        item.mAsset.mStreamKeys = Utils.encodeStreamKeys(List.of(new StreamKey(0, 0, 0)));
        System.out.println("STORED " + item.getUUID() + " " + repository.insertDownloadItem(item));
        DownloadManagerImpl manager = DownloadManagerImpl.gGetInstance(activity);
        File cache = new File(item.getLocalURI());
        // The recovered downloader locks the item's cache folder, and this waits up to 10 s for
        // that to happen.
        play(() -> SimpleCache.isCacheFolderLocked(cache));
        System.out.println("RECOVERED " + item.getUUID() + " cache in use: " + SimpleCache.isCacheFolderLocked(cache));
        for (OTVDownloadItem stored : repository.getDownloadItems()) {
            System.out.println("LISTED " + stored.getUUID() + " " + stored.getURI() + " " + stored.getState()
                    + " type=" + stored.getContentType() + " keys=" + stored.getAsset().getStreamKeys());
        }
        // The cache is released before the item is deleted, so the folder's lock is given up
        // first.
        manager.releaseSimpleCache(item);
        System.out.println("DELETED " + item.getUUID() + " " + repository.deleteDownloadItem(item)
                + ", left: " + repository.getDownloadItems().size());
    }

    /** Count, then each tile's start time and image size. */
    private static String tiles(List<OTVThumbnail> tiles) {
        StringBuilder s = new StringBuilder("DASH tiles: " + tiles.size());
        for (OTVThumbnail tile : tiles) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the image's size is decoded, into outWidth and outHeight, and no bitmap is
            // made. Both are -1 if the bytes don't decode.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(tile.mData, 0, tile.mData.length, size);
            s.append("\nTILE ").append(tile.startTime).append(" ms ").append(size.outWidth).append("x").append(size.outHeight);
        }
        return s.toString();
    }

    /** The main looper and the clock run with real time, until the condition holds or 10 s pass. */
    private static void play(BooleanSupplier until) throws InterruptedException {
        // Each round moves Robolectric's clock 10 ms and runs what falls due, then sleeps 10 ms so
        // real threads keep pace with that clock.
        for (int i = 0; i < 1000 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
