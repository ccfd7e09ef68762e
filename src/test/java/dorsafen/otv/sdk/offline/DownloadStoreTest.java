/*
 * Checks the offline download store: DownloadRepository's insert, update, list and delete;
 * recovery of stored items by DownloadManagerImpl; parcelling of OTVDownloadAsset; and a DASH
 * downloader failing when it can't load its init data. The first test runs one sequence whose
 * order matters. Items are stored, then the manager singleton is opened, which prunes and recovers
 * them. Its thread is run so the recovered downloader holds its cache, and then private progress
 * and completion methods are called by reflection and the stored result is read back. The item
 * helper gives each item a paused state and a folder named after its id.
 */
package dorsafen.otv.sdk.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Parcel;

import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.offline.impl.DownloadItemImpl;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    /**
     * Every item gets the same HLS URL, and the asset keeps the given stream keys and media infos.
     */
    private static OTVDownloadItem item(Context context, String uuid, String streamKeys, OTVDownloadMediaInfo... infos) {
        OTVDownloadItem item = new OTVDownloadItem(uuid, "http://127.0.0.1:18080/media/side/hls/master.m3u8", 0);
        item.mLocalURI = new File(context.getFilesDir(), uuid).getPath();
        item.mState = OTVDownloadState.STATE_PAUSED;
        item.mAsset.mStreamKeys = streamKeys;
        item.mAsset.mMediasInfo = infos;
        return item;
    }

    @Test
    public void repositoryKeepsItemsAndTheManagerRecoversThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadRepository repository = new DownloadRepository(context);
        OTVDownloadItem stored = item(context, "kept", "0.0.0", new OTVDownloadMediaInfo(40000, "64x36", "video.m3u8"));
        // Items with stream keys and with empty keys both insert.
        assertTrue(repository.insertDownloadItem(stored));
        assertTrue(repository.insertDownloadItem(item(context, "no-keys", "")));
        OTVDownloadItem noAsset = item(context, "no-asset", "");
        noAsset.mAsset = null;
        // An item without an asset is refused.
        assertFalse(repository.insertDownloadItem(noAsset));
        stored.mProgress = 0.5f;
        stored.mAsset.mMediasInfo[0].mSelected = true;
        stored.mAsset.mMediasInfo[0].mTotalSizeInBytesEstimate = 1234;
        // Progress and the media info's selection and size estimate are saved by two separate
        // calls.
        assertTrue(repository.updateDownloadItem(stored));
        assertTrue(repository.updateMediaInfo(stored));

        List<OTVDownloadItem> listed = repository.getDownloadItems();
        assertEquals(3, listed.size());
        // Index 0 is the kept item, inserted first; its updated progress, keys and size estimate
        // read back.
        assertEquals(0.5f, listed.get(0).mProgress, 0f);
        assertEquals("0.0.0", listed.get(0).getAsset().getStreamKeys());
        assertEquals(1234, listed.get(0).getAsset().getMediaInfo()[0].mTotalSizeInBytesEstimate);

        // Opening the manager drops the item without stream keys and recovers the paused one,
        // whose downloader holds the item's cache folder until the cache is released.
        DownloadManagerImpl manager = DownloadManagerImpl.gGetInstance(context);
        assertEquals(1, repository.getDownloadItems().size());
        // The manager's HandlerThread is found by name; idling its looper runs the queued recovery
        // work.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DownloadManagerThread")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        File cache = new File(stored.mLocalURI);
        // The recovered downloader's cache locks the folder until releaseSimpleCache frees it.
        assertTrue(SimpleCache.isCacheFolderLocked(cache));
        manager.releaseSimpleCache(stored);
        assertFalse(SimpleCache.isCacheFolderLocked(cache));

        // The download thread's last progress (5000 bytes at 75%), then its completion: the
        // stored item keeps its size and a bitrate that is not negative.
        Field downloaders = DownloadManagerImpl.class.getDeclaredField("mStreamDownloaders");
        downloaders.setAccessible(true);
        // The only downloader, for the recovered item.
        Object recovered = ((List<?>) downloaders.get(manager)).get(0);
        Method progress = DownloadItemImpl.class.getDeclaredMethod("updateDownloadProgress", long.class, long.class, float.class);
        Method complete = DownloadItemImpl.class.getDeclaredMethod("handleDownloadComplete");
        progress.setAccessible(true);
        complete.setAccessible(true);
        progress.invoke(recovered, 10000L, 5000L, 75f);
        // The sleep keeps completion from landing in the same millisecond as the last progress.
        Thread.sleep(5);
        complete.invoke(recovered);
        OTVDownloadItem done = repository.getDownloadItems().get(0);
        assertEquals(OTVDownloadState.STATE_SUCCESSFUL, done.getState());
        // 5000 bytes times 8 gives 40000 bits.
        assertEquals(40000, done.mBitsDownloaded);
        assertTrue(done.mBitrateEstimate >= 0);

        // Deleting through the listed copy removes the stored row and leaves the store empty.
        assertTrue(repository.deleteDownloadItem(listed.get(0)));
        assertTrue(repository.getDownloadItems().isEmpty());
    }

    @Test
    public void protectedAssetStaysProtectedThroughAParcel() {
        OTVDownloadAsset asset = new OTVDownloadAsset();
        asset.mIsProtected = true;
        asset.mPrmSyntax = "syntax";
        Parcel parcel = Parcel.obtain();
        // Written, rewound and read back through CREATOR, the round trip a parcel makes.
        asset.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        OTVDownloadAsset copy = OTVDownloadAsset.CREATOR.createFromParcel(parcel);
        assertTrue(copy.mIsProtected);
        assertEquals("syntax", copy.mPrmSyntax);
    }

    @Test
    public void protectedDashItemFailsWhenItsInitDataCannotBeLoaded() throws Exception {
        // drm.mpd has ContentProtection; nothing listens on port 1, so its init segment can't load.
        Context context = RuntimeEnvironment.getApplication();
        String uri = "http://127.0.0.1:1/media/player/drm.mpd";
        // The manifest is parsed from a test resource, so only the segment fetch goes to the
        // port-1 address.
        Period period = new DashManifestParser().parse(Uri.parse(uri),
                getClass().getResourceAsStream("/media/player/drm.mpd")).getPeriod(0);
        OTVDownloadItem item = item(context, "drm", "");
        OTVDownloadListener listener = new OTVDownloadListener() {
            public void onDownloadStateChange(OTVDownloadItem otvDownload, OTVDownloadState state) {}
            public void onDownloadProgress(OTVDownloadItem otvDownload, float progress) {}
            public void onDownloadRemoved(String id) {}
        };
        // The class is loaded and built by reflection with no DRM callback, as its constructor
        // isn't public.
        Constructor<?> dash = Class.forName("dorsafen.otv.sdk.offline.impl.DashDownloadItemImpl")
                .getDeclaredConstructor(Context.class, OTVDownloadItem.class, OTVMediaDrmCallback.class, OTVDownloadListener.class);
        dash.setAccessible(true);
        Object downloader = dash.newInstance(context, item, null, listener);
        Method request = downloader.getClass().getDeclaredMethod("requestLicense", Period.class, OTVMediaDrmCallback.class);
        request.setAccessible(true);
        // requestLicense returns false and marks the item failed with a non-zero error code.
        assertFalse((Boolean) request.invoke(downloader, period, null));
        assertEquals(OTVDownloadState.STATE_FAILED, item.getState());
        assertTrue(item.mErrorWhat != 0);
    }
}
