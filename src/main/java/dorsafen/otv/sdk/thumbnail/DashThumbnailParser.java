/*
 * Fetches and parses a DASH manifest, picks the image representation whose bitrate is closest to a
 * set bandwidth, downloads its sprite segments on a worker thread and cuts them into timed
 * thumbnail tiles for a listener. parse runs the manifest load, representation collection and
 * selection on the caller's thread, then starts prepareThumbnails on a worker. The first
 * successful run builds an OTVThumbnailView and reports prepared; later runs send a tile list plus
 * a count of old tiles that fell before the current window. The manifest, selected representation,
 * timeline and isPrepared flag are shared between the caller and the worker, and cancelParse sets
 * a flag and then waits for the worker. The listener is held weakly, and once it is collected all
 * work counts as cancelled.
 */
package dorsafen.otv.sdk.thumbnail;

import android.content.Context;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.dash.DashSegmentIndex;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.MpdParser;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;
import dorsafen.otv.sdk.utility.Utils;

import static java.lang.Math.abs;
import static java.util.Collections.emptyList;

public class DashThumbnailParser {

    private static final String TAG = "OTVThumbnailParser";

    /**
     * Kept only so that the worker can construct the thumbnail view.
     */
    private final Context mContext;

    /**
     * Last manifest that loaded; a later failed load leaves it in place, and the worker reads it
     * for segment numbering.
     */
    private DashManifest mDashManifest;
    /**
     * Timeline passed to the last parse call; for dynamic manifests the window of its first period
     * gives the live position used for segment numbers and removal counts.
     */
    private Timeline mCurrentTimeline;
    /**
     * Every multi-segment representation from the image adaptation sets of all periods, in
     * manifest order.
     */
    private List<Representation.MultiSegmentRepresentation> mThumbnailRepresentations;
    private Representation.MultiSegmentRepresentation mSelectedRepresentation;
    /**
     * Held weakly so the parser does not keep the listener alive; a cleared reference makes
     * isCancelled true and silences every notify method.
     */
    private WeakReference<IOTVThumbnailListener> mThumbnailPreparationListener;
    /**
     * View built on the first successful download; calculateRemoveCount compares its tiles against
     * the current window start.
     */
    private OTVThumbnailView mThumbnailView;

    /**
     * Manifest duration truncated to int milliseconds; generateUriList uses it to count segments.
     */
    private int mPresentationDurationMs = 0;
    // Used to select a representation based on bandwidth.
    private int mBandwidth = Integer.MAX_VALUE;

    /**
     * Set by cancelParse and never reset, so once cancelled this instance ignores every later
     * download.
     */
    private volatile boolean mCancelled = false;
    /**
     * Worker started by parse; while it is alive parse returns at once, and cancelParse joins it.
     */
    private Thread mBuildThread;
    /**
     * Becomes true only after prepared was delivered; it switches later runs from building a view
     * to sending updates and suppresses further preparing callbacks.
     */
    private volatile boolean isPrepared = false;

    public DashThumbnailParser(Context context) {
        OTVLog.i(TAG, "Enter");
        mContext = context;
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Sets the bandwidth used to select a thumbnail representation.
     */
    public void setBandwidth(int bandwidth) {
        // Read by selectRepresentation on the next parse; the current selection is not changed by
        // this call.
        this.mBandwidth = bandwidth;
    }

    /**
     * Runs the manifest fetch and parse on the calling thread; only the image downloads move to a
     * worker thread. A call while the previous worker still downloads is skipped, so that worker
     * keeps the manifest, representation and timeline it started with; a later call parses anew.
     */
    public void parse(String url, String contentType, IOTVThumbnailListener listener, Timeline timeline) {
        if (mBuildThread != null && mBuildThread.isAlive()) {
            return;
        }
        // The listener and timeline are replaced before the manifest load, so they change even if
        // the load fails below.
        mThumbnailPreparationListener = new WeakReference<>(listener);
        mCurrentTimeline = timeline;
        //Step 1. parse mpd file
        DashManifest dashManifest = MpdParser.parseDashManifest(url, contentType);
        if (dashManifest == null) {
            OTVLog.w(TAG, "Could not parse manifest");
            return;
        } else {
            mDashManifest = dashManifest;
        }

        //Step 2. find all Thumbnails Adaptation group
        mThumbnailRepresentations = traversePeriodsForThumbnails(dashManifest);

        //Step 3. Media playback duration
        mPresentationDurationMs = (int) dashManifest.durationMs;

        //Step 4. Select a thumbnail representation
        selectRepresentation();

        //Step 5. If thumbnails are not present
        if (mSelectedRepresentation == null) {
            // With no image representation the listener hears noThumbnails and no worker is
            // started.
            OTVLog.d(TAG, "No thumbnails found");
            notifyNoThumbnails();
            return;
        }

        //Step 6. Notify preparing
        if (!isPrepared) {
            // Sent on every parse until prepared has been delivered, then skipped.
            notifyPreparing();
        }

        //Step 7. Download thumbnails
        mBuildThread = new Thread(this::prepareThumbnails);
        // The worker reads the fields set above directly; the liveness check at the top keeps a
        // new parse from replacing them while it runs.
        mBuildThread.start();
    }

    /**
     * Blocks the caller until the worker ends. The worker checks the flag before and between
     * downloads, so a download in progress finishes first. If the wait is interrupted, the
     * thread's interrupt status is restored.
     */
    public void cancelParse() {
        mCancelled = true;
        if (mBuildThread != null) {
            try {
                mBuildThread.join();
            } catch (InterruptedException e) {
                OTVLog.w(TAG, "thread interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Builds the segment URIs and downloads them all, then either creates the view and reports
     * prepared (first time) or sends the new tiles with the number of old ones to drop. An empty
     * result, from cancellation or an HTTP error, sends nothing further from here.
     */
    private void prepareThumbnails() {
        if (isCancelled()) return;

        OTVLog.d(TAG, "Downloading thumbnail set…");
        List<String> uriList = generateUriList(mSelectedRepresentation);
        List<byte[]> data = batchDownloadImages(uriList);
        OTVLog.d(TAG, "Thumbnail set downloaded");

        if (!isCancelled() && !data.isEmpty() && !isPrepared) {
            //Step 2. create OTVThumbnailView
            mThumbnailView = createThumbnailView(data);
            //Step 3. notify prepared
            notifyPrepared(mThumbnailView);
        } else if (isPrepared && !isCancelled() && !data.isEmpty()) {
            //Step 2. update thumbnails list
            notifyUpdateThumbnailList(generateThumbnailWithTiles(data), calculateRemoveCount());
        }
    }

    /**
     * Tiles all downloaded sprites into a new view; when tiling fails the view holds an empty list
     * and is still returned.
     */
    OTVThumbnailView createThumbnailView(List<byte[]> data) {
        OTVThumbnailView thumbnailView = new OTVThumbnailView(mContext);
        thumbnailView.setThumbnails(generateThumbnailWithTiles(data));
        return thumbnailView;
    }

    /**
     * Produces one resolved URI per segment, starting at the live segment for dynamic manifests
     * and at the representation's first segment otherwise.
     */
    private List<String> generateUriList(Representation.MultiSegmentRepresentation selectedRepresentation) {
        List<String> uriList = new ArrayList<>();
        long firstSegmentNum = 0;

        // For live content the first segment is the one that holds the window's default position,
        // measured from the start of period 0.
        if (mDashManifest.dynamic) {
            Timeline.Window window = new Timeline.Window();
            Timeline.Period period = new Timeline.Period();
            // The window of period 0 is the one used, so the timeline must be non-null whenever
            // the manifest is dynamic.
            int windowIndex = mCurrentTimeline.getPeriod(0, period).windowIndex;
            mCurrentTimeline.getWindow(windowIndex, window);
            // The window start from period 0, plus the default offset, gives a position inside the
            // period.
            long positionUs = Util.msToUs(getWindowStartInPeriodMs(window))
                    + window.getDefaultPositionUs();

            DashSegmentIndex segmentIndex = selectedRepresentation.getIndex();
            if (segmentIndex != null) {
                //should pass period duration
                firstSegmentNum = segmentIndex.getSegmentNum(positionUs, mDashManifest.getPeriodDurationUs(0));
            }
        } else {
            firstSegmentNum = selectedRepresentation.getFirstSegmentNum();
        }

        // The duration is turned into microseconds in long arithmetic, so large millisecond values
        // cannot overflow int before getSegmentCount sees them.
        int segmentCount = (int) selectedRepresentation.getSegmentCount(mPresentationDurationMs * 1000L);

        for (int index = 0; index < segmentCount; index++) {
            // Segment numbers are offset by firstSegmentNum (first 100 with 3 segments gives 100,
            // 101, 102), and each one resolves against the first base URL only.
            RangedUri rangedUri = selectedRepresentation.getSegmentUrl(index + firstSegmentNum);
            uriList.add(rangedUri.resolveUriString(selectedRepresentation.baseUrls.get(0).url));
        }

        return uriList;
    }

    /**
     * Picks the bitrate nearest mBandwidth; only a strictly smaller distance replaces the choice,
     * so ties keep the earlier one. Example: bandwidth 500000 with bitrates 200000, 700000 and
     * 450000 gives distances 300000, 200000 and 50000, so the third wins. With the default
     * Integer.MAX_VALUE, the highest bitrate wins.
     */
    private void selectRepresentation() {
        if (mThumbnailRepresentations.isEmpty()) {
            mSelectedRepresentation = null;
            return;
        }

        Representation.MultiSegmentRepresentation chosenRepresentation = mThumbnailRepresentations.get(0);

        for (Representation.MultiSegmentRepresentation representation : mThumbnailRepresentations) {
            // The difference is taken in long, so an unknown bitrate (-1) minus a large bandwidth
            // cannot wrap.
            long chosenDelta = abs((long) chosenRepresentation.format.bitrate - mBandwidth);
            long thisDelta = abs((long) representation.format.bitrate - mBandwidth);

            if (thisDelta < chosenDelta) {
                chosenRepresentation = representation;
            }
        }

        mSelectedRepresentation = chosenRepresentation;
    }

    /**
     * Downloads each URI in order with a GET. Any non-200 response reports error 1 and drops
     * everything, as cancellation does, so the result is either every sprite in URI order or
     * empty.
     */
    List<byte[]> batchDownloadImages(List<String> uriList) {
        List<byte[]> data = new ArrayList<>();

        for (String uri : uriList) {
            // Check for cancellation.
            if (isCancelled()) {
                return emptyList();
            }
            // Download the image for this index
            OTVLog.d(TAG, "Downloading thumbnail sprite from " + uri);

            SimpleHttpRequest request = new SimpleHttpRequest(uri, null, null);
            request.makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);
            int responseCode = request.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                data.add(request.getResponseData());
            } else {
                OTVLog.w(TAG, "Error downloading thumbnail sprite from " + uri + ". Response code: " + responseCode);
                notifyError(1);
                return emptyList();
            }
        }

        return data;
    }

    private IOTVThumbnailListener getListener() {
        return mThumbnailPreparationListener == null ? null : mThumbnailPreparationListener.get();
    }

    private boolean isCancelled() {
        return mCancelled || getListener() == null;
    }

    private void notifyNoThumbnails() {
        IOTVThumbnailListener listener = getListener();
        if (listener != null) {
            listener.noThumbnails();
        }
    }

    private void notifyPreparing() {
        IOTVThumbnailListener listener = getListener();
        if (listener != null) {
            listener.preparing();
        }
    }

    /**
     * The view is stored and isPrepared set only when a listener still exists, so a collected
     * listener leaves the parser unprepared.
     */
    private void notifyPrepared(OTVThumbnailView thumbnailView) {
        IOTVThumbnailListener listener = getListener();
        if (listener != null) {
            listener.prepared(thumbnailView);
            mThumbnailView = thumbnailView;
            isPrepared = true;
        }
    }

    private void notifyError(int errorCode) {
        IOTVThumbnailListener listener = getListener();
        if (listener != null) {
            listener.error(errorCode);
        }
    }

    private void notifyUpdateThumbnailList(List<OTVThumbnail> thumbnails, int removeCount) {
        IOTVThumbnailListener listener = getListener();
        if (listener != null) {
            listener.thumbnailsUpdate(thumbnails, removeCount);
        }
    }

    /**
     * Counts the tiles of the stored view whose start lies before the current window start; the
     * listener drops that many from the front. Example: window start 60000 ms with tiles at 50000,
     * 55000 and 60000 ms gives 2.
     */
    private int calculateRemoveCount() {
        int removeCount = 0;
        Timeline.Window window = new Timeline.Window();
        Timeline.Period period = new Timeline.Period();
        int windowIndex = mCurrentTimeline.getPeriod(0, period).windowIndex;
        mCurrentTimeline.getWindow(windowIndex, window);

        if (null != mThumbnailView) {
            List<OTVThumbnail> thumbnails = mThumbnailView.getThumbnails();
            for (int i = 0; i < thumbnails.size(); i++) {
                // startTime is in milliseconds from the start of period 0, as the window start is.
                if (thumbnails.get(i).startTime < getWindowStartInPeriodMs(window)) {
                    removeCount++;
                }
            }
        }

        return removeCount;
    }

    /**
     * The window's start (wall-clock time) taken to the time line of the tiles: milliseconds from
     * the start of period 0.
     */
    private long getWindowStartInPeriodMs(Timeline.Window window) {
        // Example: window start 10000000 ms, availability start 9940000 ms and a period start of 0
        // give 60000 ms into period 0.
        return window.windowStartTimeMs - mDashManifest.availabilityStartTimeMs - mDashManifest.getPeriod(0).startMs;
    }

    /**
     * Sprite i is treated as segment firstSegmentNum + i, found the same way as in
     * generateUriList, so tile times line up with the downloaded URIs. The tile size comes from
     * the format and the grid from the label. Each failure reports an error (2 here, 2 or 3 from
     * the builder) and returns an empty list.
     */
    private List<OTVThumbnail> generateThumbnailWithTiles(List<byte[]> data) {
        List<OTVThumbnail> thumbnails = new ArrayList<>();
        if (data == null) {
            return thumbnails;
        }

        if (mSelectedRepresentation != null) {

            int tileWidth = mSelectedRepresentation.format.width;
            int tileHeight = mSelectedRepresentation.format.height;

            // If the tile dimension is invalid, return now.
            if (tileWidth > 0x10000 || tileHeight > 0x10000) {
                OTVLog.w(TAG, "The tile dimension is invalid, width = " + tileWidth + ", height = " + tileHeight);
                notifyError(2);
                return thumbnails;
            }

            //Parse the thumbnail grid layout (columns x rows)
            Pair<Integer, Integer> columnsAndRows = parseEssential();
            // A null pair means the label did not split on 'x' into exactly two integers.
            if (columnsAndRows != null) {
                int columns = columnsAndRows.first;
                int rows = columnsAndRows.second;

                long firstSegmentNum = 0;
                if (mDashManifest != null) {
                    if (mDashManifest.dynamic) {
                        Timeline.Window window = new Timeline.Window();
                        Timeline.Period period = new Timeline.Period();
                        int windowIndex = mCurrentTimeline.getPeriod(0, period).windowIndex;
                        mCurrentTimeline.getWindow(windowIndex, window);
                        long positionUs = Util.msToUs(getWindowStartInPeriodMs(window))
                                + window.getDefaultPositionUs();

                        DashSegmentIndex segmentIndex = mSelectedRepresentation.getIndex();
                        if (segmentIndex != null) {
                            //should pass period duration
                            firstSegmentNum = segmentIndex.getSegmentNum(positionUs, mDashManifest.getPeriodDurationUs(0));
                        }
                    } else {
                        firstSegmentNum = mSelectedRepresentation.getFirstSegmentNum();
                    }
                }


                for (int index = 0; index < data.size(); index++) {
                    List<OTVThumbnail> thumbnailsList = extractThumbnailsFromSprite(data.get(index), index + firstSegmentNum, columns, rows);
                    // One failed sprite clears everything collected so far, so the listener never
                    // receives a partial set.
                    if (thumbnailsList.isEmpty()) {
                        OTVLog.w(TAG, "Generate thumbnails failed.");
                        thumbnails.clear();
                        return thumbnails;
                    } else {
                        thumbnails.addAll(thumbnailsList);
                    }
                }
            } else {
                OTVLog.w(TAG, "The essential value is invalid : " + mSelectedRepresentation.format.label);
                notifyError(2);
            }
        } else {
            OTVLog.w(TAG, "The selected representation is null");
            notifyError(2);
        }
        return thumbnails;
    }

    /**
     * Tile times come from the segment's start time and duration. The builder takes them with the
     * grid, tile size and image bytes and returns the tiles. Bad arguments report error 2 and
     * running out of memory reports error 3; both give an empty list.
     */
    private List<OTVThumbnail> extractThumbnailsFromSprite(byte[] data, long segmentId, int cols, int rows) {
        //Get the segment start offset
        long segmentDurationUs = mSelectedRepresentation.getDurationUs(segmentId, C.TIME_UNSET);
        // The segment start from the period start (the presentation time offset is already taken
        // away), giving the tile start time in microseconds.
        long offsetUs = mSelectedRepresentation.getTimeUs(segmentId);
        List<OTVThumbnail> list = null;

        try {
            list = ThumbnailBuilder.createBuilder(offsetUs, segmentDurationUs, cols, rows, mSelectedRepresentation.format.width, mSelectedRepresentation.format.height, data).build();
        } catch (IllegalArgumentException e) {
            OTVLog.w(TAG, "Error building thumbnails: " + e.getMessage());
            notifyError(2);
        } catch (OutOfMemoryError e) {
            OTVLog.w(TAG, "Error building thumbnails: " + e.getMessage());
            notifyError(3);
        }

        return (list == null) ? emptyList() : list;
    }

    /**
     * Collects from every period, so a multi-period manifest yields representations from all of
     * them, in period order.
     */
    List<Representation.MultiSegmentRepresentation> traversePeriodsForThumbnails(DashManifest dashManifest) {
        List<Representation.MultiSegmentRepresentation> thumbnailRepresentations = new ArrayList<>();
        for (int periodIndex = 0; periodIndex < dashManifest.getPeriodCount(); periodIndex++) {
            traverseAdaptationSetsForThumbnails(thumbnailRepresentations, dashManifest.getPeriod(periodIndex));
        }

        return thumbnailRepresentations;
    }

    private void traverseAdaptationSetsForThumbnails(List<Representation.MultiSegmentRepresentation> thumbnailRepresentations, Period period) {

        for (int adaptationSetIndex = 0; adaptationSetIndex < period.adaptationSets.size(); adaptationSetIndex++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
            // Image adaptation sets carry the thumbnails
            if (adaptationSet.type == C.TRACK_TYPE_IMAGE) {
                traverseRepresentationsForThumbnails(thumbnailRepresentations, adaptationSet);
                // parse without the expectation of only one adaptation set of thumbnails
                // continue to the next adaptation set
            }
        }
    }

    private void traverseRepresentationsForThumbnails(List<Representation.MultiSegmentRepresentation> thumbnailRepresentations, AdaptationSet adaptationSet) {

        for (int representationIndex = 0; representationIndex < adaptationSet.representations.size(); representationIndex++) {
            Representation representation = adaptationSet.representations.get(representationIndex);

            // Only multi-segment representations are kept; any other representation in an image
            // set is ignored.
            if (representation instanceof Representation.MultiSegmentRepresentation) {
                thumbnailRepresentations.add((Representation.MultiSegmentRepresentation) representation);
            }
        }
    }

    /**
     * A null label is caught and gives (-1, -1), which is non-null and so goes on to the builder;
     * a label that is not exactly two integers gives null.
     */
    private Pair<Integer, Integer> parseEssential() {
        // Extracts the columns and rows size from the resolution value and saves it
        // in 2 integer object (one for the columns and one for the rows). Ex: "15x10"
        String resolution = mSelectedRepresentation.format.label;
        String[] arr;
        try {
            arr = resolution.split("x");
        } catch (NullPointerException e) {
            OTVLog.e(TAG, e.getMessage());
            return Utils.createPair(-1, -1);
        }
        Pair<Integer, Integer> columnsAndRows = null;
        try {
            if (arr.length == 2) {
                columnsAndRows = Utils.createPair(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
            }
        } catch (Exception e) {
            OTVLog.w(TAG, e.getMessage());
        }
        return columnsAndRows;
    }
}
