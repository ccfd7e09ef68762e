/*
 * Registers the player view with React Native under the name PlayerController and forwards poster
 * layout props to it. Each new view replaces the static playerVideoView and is handed to the
 * player controller. As a result, the static helpers and prop setters act on the most recent view
 * rather than on the view passed in.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ExoPlayerViewManager extends SimpleViewManager<ExoPlayerView> {
    static ExoPlayerView playerVideoView;
    public static RelativeLayout view;
    public static int playerControlsID;
    public static float playerPosterWidth;
    public static float playerPosterHeight;
    public static float playerPosterTop;


    public static ExoPlayerView getPlayer() { return playerVideoView; }

    @Override
    @SuppressLint("ResourceType")
    public ExoPlayerView createViewInstance(ThemedReactContext reactContext) {
        playerVideoView = new ExoPlayerView(reactContext);
        ExoPlayerController.getInstance().init(playerVideoView.getOtvVideoView());
        return playerVideoView;
    }

    @Override
    public String getName() {
        return "PlayerController";
    }

    /**
     * Sizes are reapplied only when all three poster values are nonzero. For example, top 100.7,
     * width 300.4 and height 200.9 are truncated to 100, 300 and 200.
     */
    public static void setVideoForPortrait() {
        if ( (playerPosterTop != 0) && (playerPosterWidth != 0) && (playerPosterHeight != 0) ) {
            playerVideoView.setDefaultSize((int)playerPosterTop, (int)playerPosterWidth, (int)playerPosterHeight);
        }
        ExoPlayerController.getInstance().setIsPlayerInLandscape(false);
    }

    public static void setVideoForLandscape() {
        ExoPlayerController.getInstance().setIsPlayerInLandscape(true);
    }

    /**
     * Each poster setter stores its own value and reapplies all three, so when props arrive one at
     * a time, the fields not yet set are passed as 0.
     */
    @ReactProp(name = "playerPosterWidth")
    public void setPosterWidth(View view, float playerPosterWidth) {
        ExoPlayerViewManager.playerPosterWidth = playerPosterWidth;
        playerVideoView.setDefaultSize((int)playerPosterTop, (int)ExoPlayerViewManager.playerPosterWidth, (int)playerPosterHeight);
    }

    @ReactProp(name = "playerPosterHeight")
    public void setPosterHeight(View view, float playerPosterHeight) {
        ExoPlayerViewManager.playerPosterHeight = playerPosterHeight;
        playerVideoView.setDefaultSize((int)playerPosterTop, (int)playerPosterWidth, (int)ExoPlayerViewManager.playerPosterHeight);
    }

    @ReactProp(name = "playerPosterTop")
    public void setPosterTop(View view, float playerPosterTop) {
        ExoPlayerViewManager.playerPosterTop = playerPosterTop;
        playerVideoView.setDefaultSize((int)ExoPlayerViewManager.playerPosterTop, (int)playerPosterWidth, (int)playerPosterHeight);
    }

    /**
     * Only stores the id; nothing in this class reads it.
     */
    @ReactProp(name = "playerControlsID")
    public void playerControlsID(View view, int id) {
        ExoPlayerViewManager.playerControlsID = id;
    }
}
