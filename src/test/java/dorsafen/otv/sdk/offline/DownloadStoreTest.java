package dorsafen.otv.sdk.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.HandlerThread;

import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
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
        assertTrue(repository.insertDownloadItem(stored));
        assertTrue(repository.insertDownloadItem(item(context, "no-keys", "")));
        stored.mProgress = 0.5f;
        stored.mAsset.mMediasInfo[0].mSelected = true;
        stored.mAsset.mMediasInfo[0].mTotalSizeInBytesEstimate = 1234;
        assertTrue(repository.updateDownloadItem(stored));
        assertTrue(repository.updateMediaInfo(stored));

        List<OTVDownloadItem> listed = repository.getDownloadItems();
        assertEquals(2, listed.size());
        assertEquals(0.5f, listed.get(0).mProgress, 0f);
        assertEquals("0.0.0", listed.get(0).getAsset().getStreamKeys());
        assertEquals(1234, listed.get(0).getAsset().getMediaInfo()[0].mTotalSizeInBytesEstimate);

        // Opening the manager drops the item without stream keys and recovers the paused one,
        // whose downloader holds the item's cache folder until the cache is released.
        DownloadManagerImpl manager = DownloadManagerImpl.gGetInstance(context);
        assertEquals(1, repository.getDownloadItems().size());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DownloadManagerThread")) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        File cache = new File(stored.mLocalURI);
        assertTrue(SimpleCache.isCacheFolderLocked(cache));
        manager.releaseSimpleCache(stored);
        assertFalse(SimpleCache.isCacheFolderLocked(cache));

        assertTrue(repository.deleteDownloadItem(listed.get(0)));
        assertTrue(repository.getDownloadItems().isEmpty());
    }
}
