package com.dorsafen.insight.agent.api;

import java.util.List;

/**
 * On-demand content identified by id and name. Note that duration and uri are passed to
 * the superclass in a different order than they are received.
 */
public class VodContent extends AbstractContent {

    private String contentId;
    private String contentName;

    public VodContent(String contentId, String contentName, List<String> genre, List<Integer> availableBitrates, String uri, Long duration, Integer framePerSeconds) {
        super(ContentType.VOD, genre, availableBitrates, duration, uri, framePerSeconds);

        this.contentId = contentId;
        this.contentName = contentName;
    }

    public String getContentId() {
        return this.contentId;
    }
}
