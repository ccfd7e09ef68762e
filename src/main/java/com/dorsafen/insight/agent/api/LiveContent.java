/*
 * Live-channel content description that adds channel and event identifiers to the common content
 * fields; the reflective serializer writes every non-null field, including these private ones,
 * into its JSON.
 */
package com.dorsafen.insight.agent.api;

import java.util.List;

public class LiveContent extends AbstractContent {
    private String channelId;
    private String channelIdSource;
    private String channelName;
    private String eventId;
    private String eventName;

    public LiveContent(String channelId, String channelIdSource, String channelName, String eventId, String eventName,
                       List<String> genre, List<Integer> availableBitrates, String uri, Long duration,
                       ContentType type, Integer framePerSeconds
    ) {
        // The duration is in milliseconds; the base class also keeps it rounded to minutes, e.g.
        // 5,400,000 ms becomes 90.
        super(type, genre, availableBitrates, duration, uri, framePerSeconds);
        this.channelId = channelId;
        // A null source falls back to "epg", so the JSON always carries a channelIdSource.
        this.channelIdSource = channelIdSource != null ? channelIdSource : "epg";
        this.channelName = channelName;
        this.eventId = eventId;
        this.eventName = eventName;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getEventId() {
        return eventId;
    }
}
