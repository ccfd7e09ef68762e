/*
 * Keeps one lazily created process-wide timeline that hands OTVEvent items to a handler on a
 * background 'TimelineThread'. addToTimeline builds the event at call time and posts it only while
 * the timeline reports itself enabled; otherwise the event is dropped.
 */
package dorsafen.otv.sdk.statistics;

import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

public class OTVEventTimeline {
    private static OTVEventTimeline gOTVEventTimeline = null;
    private TimelineMessageHandler mMessageHandler;
    private boolean mEnabled;
    private List<OTVEvent> mTimelineItemList;

    /**
     * Synchronized, so concurrent first calls create only one instance and one background thread.
     */
    public static synchronized OTVEventTimeline instance() {
        if (gOTVEventTimeline == null)
            gOTVEventTimeline = new OTVEventTimeline();
        return gOTVEventTimeline;
    }

    OTVEventTimeline()
    {
        mTimelineItemList = new ArrayList<>();
        mEnabled = false;

        final HandlerThread handlerThread = new HandlerThread("TimelineThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // The handler runs on the new thread's looper and is given the same list object the
        // timeline holds.
        mMessageHandler = new TimelineMessageHandler(handlerThread.getLooper(), mTimelineItemList);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public TimelineMessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    public static void addToTimeline(String type, String command, String extra) {
        OTVEventTimeline timeline = OTVEventTimeline.instance();
        OTVEvent timelineItem = new OTVEvent(type, command, extra != null ? extra : "");

        if (timeline.isEnabled()) {
            // The message has what set to 0 and carries the event as obj; the handler processes it
            // on its own thread.
            final Message timelineMessage = Message.obtain(timeline.getMessageHandler(), 0, timelineItem);
            OTVLog.d("OTVEventTimeline", "Logging OTVEvent: " + timelineItem.toString());
            timeline.getMessageHandler().sendMessage(timelineMessage);
        }
    }
}
