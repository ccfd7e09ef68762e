/*
 * Drives one offline download through its life, keeping an OTVDownloadItem, its database row and
 * its cache folder in step. loadManifest starts a DownloadHelper from a subclass, and
 * startDownload turns a chosen bitrate into stream keys from the video bitrate map and the audio
 * and subtitle lists, asks a subclass for a Downloader and runs it on a DownloadThread.
 * pauseDownload, resumeDownload and removeDownload tear down or rebuild that downloader, thread
 * and SimpleCache. Progress, completion and errors come in through updateDownloadProgress,
 * handleDownloadComplete and handleDownloadException, and every state change goes through
 * updateState, which tells the listener and saves the item.
 */
package dorsafen.otv.sdk.offline.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.utility.ExceptionContent;
import dorsafen.otv.sdk.utility.Utils;

public abstract class DownloadItemImpl {

    protected OTVDownloadItem mDlItem;
    protected Context mContext;
    protected DownloadRepository mDBRepository;
    protected SimpleCache mCache;
    /**
     * Set to 1 when generateCacheFactory builds mCache; each releaseSimpleCache lowers it, and
     * mCache is released once it reaches zero.
     */
    protected int mSimpleCacheRefCount;

    protected Downloader mDownloader;
    protected OTVDownloadListener mDlListener;
    protected DownloadThread mDownloadThread;
    protected OTVMediaDrmCallback mMediaDrmCallback;
    protected DownloadHelperCallback mDlHelpCallback;

    /**
     * Maps a video bitrate to its stream key; generateDownloadStreamKeys looks bitrates up here,
     * so a bitrate missing from the map downloads no video.
     */
    protected HashMap<Integer, StreamKey> mVideoBitrateStreamKeyMap = new HashMap<>();
    protected List<OTVDownloadMediaInfo> mVideoMediaInfos= new ArrayList<>();
    protected List<StreamKey> mAudioStreamKeys = new ArrayList<>();
    protected List<StreamKey> mSubtitleStreamKeys = new ArrayList<>();
    /**
     * Wall-clock milliseconds at which the current progress sample began; each accepted progress
     * update measures elapsed time from it and then moves it to now.
     */
    protected long mCurrentSampleStart;
    /**
     * Bytes counted at the last accepted progress update; the next update subtracts it to get the
     * bytes of its own sample.
     */
    protected long mTotalDownloaded;
    /**
     * Holds the last six remaining-time estimates at most, and their average is what the item
     * reports.
     */
    protected List<Long> mTimeRemainingCache = new ArrayList<>();

    public OTVDownloadItem getDlItem() {
        return mDlItem;
    }

    public void loadManifest()  {

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Enter");

        // The state becomes PREPARING only after prepare has been started; mDlHelpCallback later
        // receives the outcome.
        createDownloadHelper().prepare(mDlHelpCallback);
        updateState(OTVDownloadState.STATE_PREPARING);

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Leave");
    }

    public void startDownload(int bitrate) {
        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Enter with xBitrate = " + bitrate);

        // An existing downloader, such as one built by setupExoObjects, is reused, so the bitrate
        // only shapes a newly built downloader.
        if (mDownloader == null) {
            try {
                ArrayList<StreamKey> streamKeys = generateDownloadStreamKeys(bitrate);
               // With no keys at all, the asset keeps whatever stream keys it had, while
               // createDownloader still gets the empty list.
               if (!streamKeys.isEmpty()) {

                    // The keys are saved in encoded form so that setupExoObjects can rebuild the
                    // same downloader later through decodeStreamKeys.
                    this.mDlItem.mAsset.mStreamKeys = Utils.encodeStreamKeys(streamKeys);
                }

                 mDownloader = createDownloader(Uri.parse(mDlItem.getURI()), streamKeys);
                 mDBRepository.updateAsset(this.mDlItem);
            } catch (IllegalStateException e) {
                mDlItem.mErrorWhat = -5000;
                mDlItem.mErrorExtra = -5001;
                updateState(OTVDownloadState.STATE_FAILED);

                OTVLog.e(DownloadItemImpl.class.getSimpleName(), "Start download failed with exception: "+ e.getMessage());
                OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Leave with STATE_FAILED");

                return;
            }
        }

        if (mDownloadThread == null) {
            mDownloadThread = new DownloadThread(this, mDownloader);
        }
        mDownloadThread.start();
        // The timing sample starts now with zero bytes, so the first progress update measures from
        // launch.
        mCurrentSampleStart = System.currentTimeMillis();
        mTotalDownloaded = 0;

        //Mark the media info of the chosen bitrate as selected
        if(this.mDlItem.getAsset() != null) {
            for (OTVDownloadMediaInfo mediaInfo : this.mDlItem.getAsset().getMediaInfo()) {
                // Every media info whose bitrate matches is marked, and the database is updated
                // once for each match.
                if(mediaInfo.getBitrate() == bitrate){
                    mediaInfo.mSelected = true;
                    mDBRepository.updateMediaInfo(this.mDlItem);
                }
            }
        }

        // Stored in seconds; setupExoObjects multiplies it back to milliseconds for paused items.
        mDlItem.mStartTime = mCurrentSampleStart/C.MILLIS_PER_SECOND;
        updateState(OTVDownloadState.STATE_RUNNING);

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Leave");
    }

    public void pauseDownload() {

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Enter");

        if (mDlItem.mState == OTVDownloadState.STATE_SUCCESSFUL) {
            OTVLog.i(DownloadItemImpl.class.getSimpleName(), "The stream has been downloaded successfully.");
            return;
        }

        if (mDownloader != null) {
            if (mDownloadThread != null) {
                mDownloadThread.cancelDownload();
            }
            mDownloader.cancel();
        }
        if (mDownloadThread != null) {
            try {
                // Waiting for the thread to end means releaseExoObj below releases the cache only
                // after the thread has stopped.
                mDownloadThread.join();
            } catch (InterruptedException e) {
                OTVLog.w(DownloadItemImpl.class.getSimpleName(), e.getMessage());
                // Restores the interrupt flag; the pause still goes on to release the objects and
                // report PAUSED.
                Thread.currentThread().interrupt();
            }
        }
        // Dropping the downloader and thread makes a later resume rebuild both through
        // setupExoObjects.
        releaseExoObj();
        updateState(OTVDownloadState.STATE_PAUSED);

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Leave");
    }

    public void resumeDownload() {

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Enter");

        // These error values, recorded by handleDownloadException and
        // reportDownloadLicenseFailure, block a resume; other failures such as -1000 or -5000 fall
        // through and may resume.
        if (mDlItem.mErrorWhat == -4000) {
            OTVLog.e(DownloadItemImpl.class.getSimpleName(), "Leave. The download stream can not be supported");
            return;
        }

        if (mDlItem.mErrorWhat == -3000
                && mDlItem.mErrorExtra == -3002) {
            OTVLog.e(DownloadItemImpl.class.getSimpleName(), "Leave. The stream license is NOT storable ");
            return;
        }

        if (mDlItem.mErrorWhat == -2000) {
            OTVLog.e(DownloadItemImpl.class.getSimpleName(), "Leave. Setup Download failed.");
            return;
        }

        if (mDlItem.mState == OTVDownloadState.STATE_SUCCESSFUL) {
            OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Leave. The stream has been downloaded successfully.");
            return;
        }

        // Both are null after a pause or a failure, so they are rebuilt from the stream keys saved
        // in the asset.
        if (mDownloadThread == null || mDownloader == null ) {
            try {
               setupExoObjects();

            } catch (IllegalStateException e){
                mDlItem.mErrorWhat = -5000;
                mDlItem.mErrorExtra = -5001;
                updateState(OTVDownloadState.STATE_FAILED);

                OTVLog.e(DownloadItemImpl.class.getSimpleName(),
                        "Leave. Can't resume download (probably because playback is using folder) with exception: " + e.getMessage());

                return;
            }
        }

        if (mDownloadThread != null){
            try {
                // A thread that has already been started throws IllegalThreadStateException, and
                // then resume leaves without changing the state.
                mDownloadThread.start();

            } catch (IllegalThreadStateException ex) {
                OTVLog.w(DownloadItemImpl.class.getSimpleName(),
                        "Leave with IllegalThreadStateException = " + ex.toString());
                return;
            }
        }

        mCurrentSampleStart = System.currentTimeMillis();
        // mTotalDownloaded is kept in bytes
        mTotalDownloaded = mDlItem.mBitsDownloaded / C.BITS_PER_BYTE;
        updateState(OTVDownloadState.STATE_RUNNING);

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Leave");
    }

    public boolean removeDownload() {
        // A running download is stopped and its thread joined before its cache folder is touched.
        if (mDlItem.mState == OTVDownloadState.STATE_RUNNING) {
            pauseDownload();
        }

        // If pauseDownload already released the cache, the count is zero and mCache is null, so
        // this does nothing.
        releaseSimpleCache();

        // The cache folder is deleted only when the database row was removed, but the listener is
        // told and true is returned either way.
        if(mDBRepository.deleteDownloadItem(mDlItem)) {

            SimpleCache.delete(new File(mDlItem.getLocalURI()), new StandaloneDatabaseProvider(mContext));
        }

        mDlListener.onDownloadRemoved(mDlItem.getUUID());
        return true;
    }

    public void setupDownloadItemImp() {

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Enter With state = " + mDlItem.getState());

        // Only PAUSED and PREPARED items get a downloader and thread ready here; other states are
        // left untouched.
        switch (mDlItem.getState()) {
            case STATE_PAUSED:
            case STATE_PREPARED:
                setupExoObjects();
                break;

            default:
                break;
        }

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Leave");
    }

    private void setupExoObjects() {
        if (mDownloader == null) {

            // Uses the keys that startDownload saved in the asset.
            List<StreamKey> streamKeys = Utils.decodeStreamKeys(mDlItem.getAsset().getStreamKeys());
            mDownloader = createDownloader(Uri.parse(mDlItem.getURI()), streamKeys);
        }

        if (mDownloadThread == null) {
            mDownloadThread = new DownloadThread(this, mDownloader);
        }

        mTotalDownloaded = 0;

        if(mDlItem.getState() == OTVDownloadState.STATE_PAUSED) {
            // e.g. a stored start time of 1,000 s gives 1,000,000 ms; resumeDownload later sets
            // the sample start to the current time anyway.
            mCurrentSampleStart = mDlItem.getStartTime() * C.MILLIS_PER_SECOND;
        }

        OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Leave");
    }

    /**
     * Listener and DB are told only on a real change. Remaining time is set to 0 on every
     * SUCCESSFUL or FAILED call, before they are told.
     */
    void updateState(OTVDownloadState state) {

        if (state == OTVDownloadState.STATE_SUCCESSFUL ||
                state == OTVDownloadState.STATE_FAILED) {

            mDlItem.mTimeRemaining = 0;
        }

        if (mDlItem.mState != state) {
            OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Download State Change: " + mDlItem.mState.name() + " -> " + state.name());
            mDlItem.mState = state;

            // only update listener and DB if new state is different from current state
            mDlListener.onDownloadStateChange(mDlItem, mDlItem.mState);
            mDBRepository.updateDownloadItem(mDlItem);
        }
    }


    protected void reportDownloadLicenseFailure(DrmSession.DrmSessionException drmSessionException) {

        Throwable cause = drmSessionException.getCause();
        // Kept when the cause is not an HTTP response-code error.
        int errExtra = -10000;

        // analyze the cause to know the nature of the error and categorize it
        if(cause instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException invalidResponseCodeException
                    = (HttpDataSource.InvalidResponseCodeException)cause;

            int httpErrCode = invalidResponseCodeException.responseCode;
            OTVLog.e(DownloadItemImpl.class.getSimpleName(), "License download failed - HTTP error code: "
                    + httpErrCode + ", error message: " + invalidResponseCodeException.responseMessage );

            // HTTP 400 gives -3002, which resumeDownload treats as blocking; any other status
            // gives -3001, which does not block.
            errExtra = (httpErrCode == HttpURLConnection.HTTP_BAD_REQUEST) ? -3002
                    : -3001;
        }

        mDlItem.mErrorWhat = -3000;
        mDlItem.mErrorExtra = errExtra;
        updateState(OTVDownloadState.STATE_FAILED);
    }


    @SuppressLint("DefaultLocale")
    void handleDownloadException(IOException e) {

        // Objects are released first, so a later resume rebuilds them from scratch.
        releaseExoObj();

        int errorCode = getOTVErrorCodeFromException(e);
        OTVLog.e(DownloadItemImpl.class.getSimpleName(),
                String.format("Download Exception. Error: %d, message: %s", errorCode, e.getMessage()));

        // Folds the detailed code into a group in mErrorWhat, while mErrorExtra keeps the detailed
        // code; -4001 and -4002 go to -4000, and -2001 goes to -2000.
        if ((errorCode == -4002)
                || (errorCode == -4001)){

            mDlItem.mErrorWhat = -4000;
        } else if (errorCode == -2001) {

            mDlItem.mErrorWhat = -2000;
        } else {

            mDlItem.mErrorWhat = -1000;
        }

        mDlItem.mErrorExtra = errorCode;
        updateState(OTVDownloadState.STATE_FAILED);
    }

    protected void releaseExoObj() {

        mDownloadThread = null;
        mDownloader = null;

        releaseSimpleCache();
    }

    /**
     * Synchronized on the instance, like updateDownloadProgress; the count never drops below zero,
     * so extra calls are harmless.
     */
    synchronized void releaseSimpleCache() {

        if (mSimpleCacheRefCount > 0) {
            mSimpleCacheRefCount--;
        }

        if (mSimpleCacheRefCount == 0 && mCache != null) {
            mCache.release();
            mCache = null;

            OTVLog.i(DownloadItemImpl.class.getSimpleName(), "Release Simple Cache object");
        }
    }

    synchronized void updateDownloadProgress(long contentLength, long bytesDownloaded, float percentDownloaded) {

        // mProgress is a fraction from 0 to 1 and percentDownloaded runs from 0 to 100; updates
        // are skipped unless they gain more than one point, e.g. at a stored 0.25, 26.0 is dropped
        // and 26.5 passes, while 100 always passes.
        float deltaProgress = percentDownloaded - mDlItem.mProgress * 100f;
        if (percentDownloaded!=100f && deltaProgress <=1.0 ) {
            return;
        }
        OTVLog.i(DownloadItemImpl.class.getSimpleName(),
                "Total length : " + contentLength + ", Download Progress: " + percentDownloaded+"%");
        mDlItem.mProgress = percentDownloaded/100;

        long now = System.currentTimeMillis();
        long sampleElapsedTime = now - mCurrentSampleStart;
        mCurrentSampleStart = now;

        long sampleDownloadedBytes = bytesDownloaded - mTotalDownloaded;
        mTotalDownloaded = bytesDownloaded;

        mDlItem.mBitsDownloaded = mTotalDownloaded * C.BITS_PER_BYTE; // in bits

        // Extrapolates the full size from the share done so far, e.g. 50 MB at 25% gives 200 MB.
        // handleDownloadComplete passes 100 with the bytes already counted, which yields them here.
        long estimatedTotalSize = (long)(100 * mTotalDownloaded / percentDownloaded);
        mDlItem.mTimeElapsed += sampleElapsedTime;

        long bytesPerMillisecond = 0;
        if (sampleElapsedTime > 0) {
            // Integer division, e.g. 5,000,000 bytes in 2,000 ms gives 2,500 bytes/ms; under 1
            // byte/ms the result is 0.
            bytesPerMillisecond = sampleDownloadedBytes/sampleElapsedTime;
        }

        // The factors of 1000 cancel, so the estimate is bytes per millisecond times 8, e.g. 2,500
        // gives 20,000.
        mDlItem.mBitrateEstimate = ((bytesPerMillisecond * 8 * 1000)/1000);

        long timeRemaining = 0;
        if (bytesPerMillisecond > 0) {
            // Milliseconds left, e.g. an estimated 200,000,000 bytes with 50,000,000 done at 2,500
            // bytes/ms gives 60,000 ms; at a speed of 0 it stays 0.
            timeRemaining = (estimatedTotalSize - mTotalDownloaded)/ bytesPerMillisecond;
        }

        mTimeRemainingCache.add(timeRemaining);
        if (mTimeRemainingCache.size() > 6) {
            mTimeRemainingCache.remove(0);
        }

        long sum = 0;
        for(Long item : mTimeRemainingCache) {
            sum += item;
        }
        // Averaging the up to six recent estimates smooths out jumps between samples.
        mDlItem.mTimeRemaining = sum/mTimeRemainingCache.size();

        mDlListener.onDownloadProgress(mDlItem, mDlItem.mProgress);
        mDBRepository.updateDownloadItem(mDlItem);
    }

    void handleDownloadComplete() {

        // The final update passes 100 with the bytes already counted, so progress becomes 1.0 and
        // this sample's estimate of the remaining time is 0; updateState then sets the remaining
        // time to 0 as well.
        releaseSimpleCache();
        updateDownloadProgress(-1, mTotalDownloaded, 100);
        updateState(OTVDownloadState.STATE_SUCCESSFUL);
    }

    protected int getOTVErrorCodeFromException(IOException e) {
        ExceptionContent exceptionContent = Utils.parseException(e);
        // For type 1, any HTTP status other than 404 or 403 keeps this value.
        int errorCode = -1003;

        if(exceptionContent.getType() == 1) {

            switch (exceptionContent.getCode()) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorCode = -1002;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    errorCode = -1001;
                    break;
                default:
                    break;
            }

        } else if(exceptionContent.getType() == 2) {

            errorCode = -4001;
        } else if(exceptionContent.getType() == 3) {

            errorCode = -1003;
        } else if(exceptionContent.getType() == 4) {

            errorCode = -2001;
        } else if( exceptionContent.getType() == 5) {

            errorCode = -4002;
        } else {

            // Unknown types give 0, which handleDownloadException groups under -1000.
            errorCode = 0;
        }

        return errorCode;
    }

    /*
     * Will generate StreamKeys the following order
     * 1) the Video stream of the given bitrate
     * 2) all Audio
     * 3) all Subtitle
     */
    protected ArrayList<StreamKey> generateDownloadStreamKeys(int bitrate) {

        ArrayList<StreamKey> downloadStreams = new ArrayList<>();

        //Add Video
        StreamKey videoStreamkey = mVideoBitrateStreamKeyMap.get(bitrate);
        if (videoStreamkey != null) {
            downloadStreams.add(videoStreamkey);
        } else {
            OTVLog.e(DownloadItemImpl.class.getSimpleName(), "The video stream does not exist with bitrate: "+bitrate);
        }

        //Add Audio
        if (mAudioStreamKeys != null) {
            downloadStreams.addAll(mAudioStreamKeys);
        }

        //Add Subtitle
        if (mSubtitleStreamKeys != null) {
            downloadStreams.addAll(mSubtitleStreamKeys);
        }

        return downloadStreams;
    }

    protected CacheDataSource.Factory generateCacheFactory() {

        // The cache covers the item's local folder with no eviction, so downloaded segments stay
        // until removeDownload deletes the folder; SimpleCache allows one instance per folder at a
        // time and throws IllegalStateException otherwise.
        mCache = new SimpleCache(new File(mDlItem.mLocalURI), new NoOpCacheEvictor(),
                new StandaloneDatabaseProvider(mContext));

        mSimpleCacheRefCount = 1;

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent("opy-sdk-android-exo");

        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory();
        // Data not already in mCache is fetched through the HTTP factory below, which sends the
        // fixed user agent.
        cacheDataSourceFactory.setCache(mCache);
        cacheDataSourceFactory.setUpstreamDataSourceFactory(httpDataSourceFactory);

        return cacheDataSourceFactory;
    }

    /**
     * Each call creates a new pool of six threads for segment downloads; idle ones end after a
     * minute, so pools of finished or dropped downloaders leave no threads behind.
     */
    protected ThreadPoolExecutor generateSegmentExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(6, 6, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    protected boolean renewLicense(OTVMediaDrmCallback mediaDrmCallback) {
        // Always refuses here; subclasses may override it.
        return false;
    }

    protected abstract DownloadHelper createDownloadHelper();
    protected abstract void handlePreparedEvent(DownloadHelper downloadHelper);
    protected abstract Downloader createDownloader(Uri uri, List<StreamKey> streamKeys);

}
