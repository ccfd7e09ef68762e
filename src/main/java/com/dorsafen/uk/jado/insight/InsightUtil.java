/*
 * Builds a ContentInfoHolder for a QoS session from a React Native map that describes the content
 * being played. The map's "type" key decides which other keys are read and which holder fields
 * they fill. A missing map or type yields an empty holder, and a type not listed gets only its
 * type set.
 */
package com.dorsafen.uk.jado.insight;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.dorsafen.uk.jado.util.CollectionUtil;

import dorsafen.insight.agent.utils.ContentInfoHolder;

public class InsightUtil {
    public  static  ContentInfoHolder createContentData(ReadableMap data) {
        ContentInfoHolder contentInfoHolder = new ContentInfoHolder();
        Log.i("InsightQos", "createContentData enter: " + data);
        // A null map, an absent "type" or a null "type" returns the holder with nothing set, not
        // even the type, which also keeps a null out of the string switch below.
        if (data == null || !(data.hasKey("type")) || data.getString("type") == null) {
            Log.e("InsightQos", "createContentData: id or type is null, so creating mock data");
            return contentInfoHolder;
        }
        String type = data.getString("type");
        // The display name comes from "eventTitle", else "title", and "name" overrides both when
        // present; for example, title "A" with name "B" yields "B".
        String eventName = null;
        if (data.hasKey("eventTitle")) {
            eventName = data.getString("eventTitle");
        } else if (data.hasKey("title")) {
            eventName = data.getString("title");
        }
        if (data.hasKey("name")) {
            eventName = data.getString("name");
        }

        contentInfoHolder.setType(type);
        // Types matched by no case fall through with only setType applied; the live-style types
        // below read the channel id from "contentId" and the URI from "channelUrl".
        switch (type) {
            case "BTV_EVENT":
            case "LIVE":
            case "STCU":
            case "CU":
            case "SO":
                if(data.hasKey("contentId"))
                contentInfoHolder.setChannelId(data.getString("contentId"));
                if(data.hasKey("eventId"))
                contentInfoHolder.setEventId(data.getString("eventId"));
                // The name is set only when CollectionUtil reports it non-empty, so a holder can
                // carry ids with no name.
                if (!(CollectionUtil.isEmpty(eventName))) {
                    contentInfoHolder.setEventName(eventName);
                }
                if (data.hasKey("channelName"))
                    contentInfoHolder.setChannelName(data.getString("channelName"));
                if(data.hasKey("channelUrl"))
                contentInfoHolder.setUri(data.getString("channelUrl"));
                break;
            // Recordings read the URI from "contentUrl" and the channel id from "channelId" rather
            // than from "contentId".
            case "NPVR":
            case "CDVR":
                if(data.hasKey("contentUrl"))
                contentInfoHolder.setUri(data.getString("contentUrl"));
                if(data.hasKey("eventId"))
                contentInfoHolder.setEventId(data.getString("eventId"));
                if (!(CollectionUtil.isEmpty(eventName))) {
                    contentInfoHolder.setEventName(eventName);
                }
                if (data.hasKey("channelName"))
                    contentInfoHolder.setChannelName(data.getString("channelName"));
                if (data.hasKey("channelId"))
                    contentInfoHolder.setChannelId(data.getString("channelId"));
                break;
            // VOD stores the name as a content name instead of an event name and reads no event or
            // channel keys.
            case "VOD":
                if(data.hasKey("contentUrl"))
                contentInfoHolder.setUri(data.getString("contentUrl"));
                if(data.hasKey("contentId"))
                contentInfoHolder.setContentId(data.getString("contentId"));
                if (!(CollectionUtil.isEmpty(eventName))) {
                    contentInfoHolder.setContentName(eventName);
                }
                break;
        }
        return contentInfoHolder;
    }
}
