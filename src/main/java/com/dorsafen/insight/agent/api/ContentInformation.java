/*
 * JSON-serializable content description whose bitrate list Session may fill in after creation.
 */
package com.dorsafen.insight.agent.api;

import java.util.List;

public interface ContentInformation extends JsonEntity {
    ContentType getContentType();

    List<Integer> getBitrates();

    void setBitrates(List<Integer> bitrates);

    Long getDuration();
}
