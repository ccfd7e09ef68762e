/*
 * Handler on a given looper that appends each OTVEvent message to a weakly held list, ignoring any
 * other message object. Once the list has been collected, events are logged and dropped instead.
 */
package dorsafen.otv.sdk.statistics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

class TimelineMessageHandler extends Handler {

	private final WeakReference<List<OTVEvent>> mTimeLineItemList;

	TimelineMessageHandler(Looper looper, List<OTVEvent> timeLineItemList) {
		super(looper);
		mTimeLineItemList = new WeakReference<List<OTVEvent>>(
				timeLineItemList);
	}

	@Override
	public void handleMessage(Message msg) {
		Object msgObj = msg.obj;

		if (msgObj instanceof OTVEvent) {
			OTVEvent timeLineItem = (OTVEvent) msgObj;
			List<OTVEvent> timelineItems = mTimeLineItemList.get();
			if (timelineItems != null) {
				// Adds under this handler's monitor; readers elsewhere are kept out only while
				// they lock the same handler object.
				synchronized (this) {
					timelineItems.add(timeLineItem);
				}
			} else {
				OTVLog.w("TimelineMsgHandler", "Timeline discarded: " + timeLineItem.toString());
			}
		}
	}
}
