/*
 * React Native view that hosts the OTV video view as its first child. On first layout it overlays
 * that view with an invisible, disabled placeholder view. The constructor creates the video view,
 * adds it at index 0, and stores the MediaPlayer handed to the prepared listener. Default
 * dimensions and the placeholder are static, so every instance shares them.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.react.uimanager.ThemedReactContext;

import java.util.logging.Logger;

import dorsafen.otv.sdk.OTVVideoView;

public class ExoPlayerView extends FrameLayout {

    /**
     * Holds the top, right and bottom values set through setDefaultSize; left is not set by that
     * method.
     */
    public static Rect defaultDimensions = new Rect();
    public static View placeHolderView = null;
    public ThemedReactContext context;
    private static final Logger LOGGER = Logger.getLogger(ExoPlayerView.class.getName());
    private OTVVideoView otvVideoView = null;
    private MediaPlayer mediaplayer = null;

    public ExoPlayerView(ThemedReactContext context) {
        super(context);
        LOGGER.info("Create enter");
        this.context = context;
        if ((otvVideoView != null) && (otvVideoView.getParent() != null)) {
            ((ExoPlayerView) otvVideoView.getParent()).removeView(otvVideoView);
        }
        // initOTVVideoView assigns otvVideoView as a side effect, and the listener registration
        // below depends on it.
        addView(initOTVVideoView(context), 0 /* index */);

        MediaPlayer.OnPreparedListener onPreparedCB =
                new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mediaplayer = mp;
                    }
                };
        otvVideoView.setOnPreparedListener(onPreparedCB);
        LOGGER.info("Create exit");
    }

    @Override
    @SuppressLint("DrawAllocation")
    /**
     * First callback when the layout is created so the size is known to go for the creation
     * of the transparent view over the player
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Because placeHolderView is static, only the first view laid out with a change gets a
        // placeholder, until setPlaceHolderView resets it to null.
        if (changed && (placeHolderView == null) && (otvVideoView != null) ) {
            placeHolderView = new View(context);
            placeHolderView.setLayoutParams(new LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                    android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
            placeHolderView.setBackgroundColor(Color.YELLOW);
            // Alpha zero makes the yellow overlay invisible, while MATCH_PARENT sizes it to the
            // whole video view.
            placeHolderView.setAlpha(0.0f);
            placeHolderView.setEnabled(false);
            otvVideoView.addView(placeHolderView);
        }
    }

    @Override
    protected void onSizeChanged(int w , int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public OTVVideoView initOTVVideoView(ThemedReactContext context) {
        // Creates the video view only once per instance; later calls return the same object.
        if (otvVideoView == null) {
            LOGGER.info("Exoplayer InitNmpVideoView enter : " + context.toString());
            if(context != null) {
                otvVideoView = new OTVVideoView(context);
            }
        }
        LOGGER.info("Exoplayer InitNmpVideoView return : " + context.toString());
        return otvVideoView;
    }

    /**
     * Callers pass poster width as right and poster height as bottom, so the rect stores sizes
     * rather than edge coordinates.
     */
    public void setDefaultSize(int top, int right, int bottom) {
        defaultDimensions.top = top;
        defaultDimensions.right = right;
        defaultDimensions.bottom = bottom;
    }

    public OTVVideoView getOtvVideoView(){
        return otvVideoView;
    }

    public static void setPlaceHolderView(View view) {
        placeHolderView = view;
    }

    private MediaPlayer getMediaplayer() {
        return mediaplayer;
    }

    @Override
    protected void onDetachedFromWindow() {
        LOGGER.info("onDetachedFromWindow enter");
        LOGGER.info("onDetachedFromWindow exit");
        super.onDetachedFromWindow();
    }
}
