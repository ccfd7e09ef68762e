package com.dorsafen.uk.jado.insight;

import android.content.Context;

import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.otv.sdk.OTVVideoView;

/**
 * An interface defining methods to control video Quality of Service operations.
 */
public interface VideoQos {
    /**
     * Initialises the SDK used for the Quality of Service session.
     *
     * @param context The context of the application.
     */
    void initializeSdk(Context context);

    /**
     * Starts the Quality of Service session with content information and video view.
     *
     * @param contentInfoHolder Information about the content to be streamed.
     * @param videoView         The video view where the content is displayed.
     */
    void startSession(ContentInfoHolder contentInfoHolder, OTVVideoView videoView);

    /**
     * Stops the current Quality of Service session.
     */
    void stopSession();
}
