/*
 * Declares the calls a player integration makes to report playback to an insight agent: setup with
 * context, config and user info, player state changes, bitrate, position and quality updates, and
 * errors.
 */
package com.dorsafen.insight.agent;

import android.content.Context;

import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentQuality;
import com.dorsafen.insight.agent.api.UserInfo;
import com.dorsafen.insight.agent.api.enums.ErrorType;

import java.util.List;

public interface Agent {

    /**
     * The context, config and user info passed here are what an implementation has to work with
     * when the later calls arrive.
     */
    void initialise(Context context, InsightConfig config, UserInfo userInfo);

    void play();

    void pause();

    void seekTo(Long seekPosition);

    void seeking();

    void playing();

    void buffering();

    void stop();

    void setBitrate(Integer bitrate);

    void setAvailableBitrates(List<Integer> availableBitrates);

    void setContentInformation(ContentInformation contentInformation);

    void addFramedrops(Integer framedrops);

    void setPosition(Long position);

    void setOffsetFromLive(Long offsetFromLive);

    void setContentQuality(ContentQuality contentQuality);

    /**
     * Carries a code, a message and an ErrorType category for a single playback error.
     */
    void addErrorEvent(final String errorCode, final String errorMessage, final ErrorType errorType);
}
