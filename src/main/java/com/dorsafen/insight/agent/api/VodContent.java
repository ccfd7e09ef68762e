package com.dorsafen.insight.agent.api;

import java.util.List;

/**
 * On-demand content identified by id and name. Note that duration and adsTimeline are passed to
 * the superclass in a different order than they are received.
 */
public class VodContent extends AbstractContent {

    private String contentId;
    private String contentName;

    public VodContent(String contentId, String contentName, List<String> metadataTags, List<Integer> trickMode, String adsTimeline, Long duration, Integer contentBitrate) {
        super(ContentType.VOD, metadataTags, trickMode, duration, adsTimeline, contentBitrate);

        this.contentId = contentId;
        this.contentName = contentName;
    }

    public String getContentId() {
        return this.contentId;
    }
}
