/*
 * Runs the IMA ad cycle for one piece of content on behalf of a delegate. startAdsServices must
 * come first, because it adds the ad layer to the video view and creates the loader that
 * requestAds and contentComplete use. When the loader hands over an ads manager,
 * onAdsManagerLoaded initialises it. onAdEvent starts it once an ad is loaded, then turns the
 * SDK's events into delegate calls that pause or resume content, log, and report ad state.
 * adsLoader, adsManager and adContainer are the shared state, and stopAdsServices tears them down
 * and nulls them, after which pause, resume and contentComplete do nothing.
 */
package com.dorsafen.uk.jado.ExoPlayer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorsafen.uk.jado.MainActivity;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.HashMap;
import java.util.Map;

import dorsafen.otv.sdk.OTVVideoView;

/**
 * Plays the ads of an ad tag with the IMA SDK over the content's video view, and tells the
 * delegate when the content must pause or resume.
 */
public class IMAWrapper implements AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {
    private static final String TAG = "IMAWrapper";
    private final MainActivity activity;
    private final IMAWrapperDelegate delegate;
    private final ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();
    /**
     * Created by startAdsServices and nulled by stopAdsServices. requestAds uses it with no null
     * check, so startAdsServices must have run first.
     */
    private AdsLoader adsLoader;
    /**
     * Set when the loader hands over a manager, and cleared when all ads complete or services
     * stop. Null means no ad session is live, and the pause and resume calls skip it.
     */
    private AdsManager adsManager;
    /**
     * Kept so stopAdsServices can detach the same layer that startAdsServices added over the video
     * view.
     */
    private FrameLayout adContainer;

    public IMAWrapper(MainActivity activity, IMAWrapperDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    /**
     * The ads are shown by the SDK's own player in a container of their own over the content's
     * view: the SDK takes the container it is given, so the view's surface and captions stay.
     */
    public void startAdsServices(OTVVideoView videoView) {
        adContainer = new FrameLayout(activity);
        videoView.addView(adContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        AdDisplayContainer container = ImaSdkFactory.createAdDisplayContainer(adContainer,
                ImaSdkFactory.createSdkOwnedPlayer(activity, adContainer));
        adsLoader = sdkFactory.createAdsLoader(activity, sdkFactory.createImaSdkSettings(), container);
        adsLoader.addAdsLoadedListener(this);
        adsLoader.addAdErrorListener(this);
    }

    public void requestAds(String adTagUrl) {
        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        // The SDK polls this for the content's place. While the delegate reports a duration of
        // zero or less, it is told the time is not ready. With position 12000 and duration 60000,
        // it gets an update carrying exactly those two values.
        request.setContentProgressProvider(() -> delegate.getContentDuration() <= 0
                ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
                : new VideoProgressUpdate(delegate.getContentPosition(), delegate.getContentDuration()));
        adsLoader.requestAds(request);
    }

    /**
     * Undoes startAdsServices from the inside out: the manager, then the loader with its
     * listeners, then the container view. Every field is nulled, so a second call finds nothing to
     * do.
     */
    public void stopAdsServices() {
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if (adsLoader != null) {
            // The listeners come off before release so this wrapper hears nothing more from the
            // loader.
            adsLoader.removeAdsLoadedListener(this);
            adsLoader.removeAdErrorListener(this);
            adsLoader.release();
            adsLoader = null;
        }
        if (adContainer != null) {
            ((ViewGroup) adContainer.getParent()).removeView(adContainer);
            adContainer = null;
        }
    }

    public void pause() {
        if (adsManager != null) {
            adsManager.pause();
        }
    }

    public void resume() {
        if (adsManager != null) {
            adsManager.resume();
        }
    }

    /**
     * Tells the SDK the content has ended so it can play any post-roll ads. This does nothing once
     * services are stopped.
     */
    public void contentComplete() {
        if (adsLoader != null) {
            adsLoader.contentComplete();
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        adsManager = event.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManager.init();
    }

    /**
     * Any ad error gives the content back, so playback never waits on a failed ad.
     */
    @Override
    public void onAdError(AdErrorEvent event) {
        Log.w(TAG, "onAdError: " + event.getError());
        Map<String, String> log = new HashMap<>();
        log.put("type", "AD_ERROR");
        log.put("errorCode", String.valueOf(event.getError().getErrorCodeNumber()));
        log.put("message", event.getError().getMessage());
        delegate.logEvent(log);
        // The SDK reports a bad request from inside requestAds: content resumes once that call and
        // the caller's ad state change are done, and not while the SDK walks its listeners.
        new Handler(Looper.getMainLooper()).post(
                () -> delegate.resumeContent(IMAWrapperDelegate.IMAWrapperResumeType.ON_AD_ERROR));
    }

    @Override
    public void onAdEvent(AdEvent event) {
        Log.d(TAG, "onAdEvent: " + event.getType());
        // Each handled SDK event becomes one delegate call, and event types not listed here are
        // ignored.
        switch (event.getType()) {
            case LOADED:
                delegate.adLoaded();
                // init alone does not play the ad. Playback begins here, after the delegate has
                // been told an ad loaded.
                adsManager.start();
                break;
            case STARTED:
                delegate.advertStarted();
                break;
            case CONTENT_PAUSE_REQUESTED:
                delegate.pauseContent();
                break;
            case CONTENT_RESUME_REQUESTED:
                // An ad error also resumes content; the resume type lets the delegate tell a
                // finished ad from a failed one.
                delegate.resumeContent(IMAWrapperDelegate.IMAWrapperResumeType.ON_AD_COMPLETION);
                break;
            case PAUSED:
                delegate.pauseAd();
                break;
            case AD_BUFFERING:
                delegate.adBuffering();
                break;
            case ALL_ADS_COMPLETED:
                // Once every ad is done, the manager is destroyed but the loader stays. requestAds
                // can then run again without restarting services.
                if (adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }
                break;
            case LOG:
                delegate.logEvent(event.getAdData());
                break;
            default:
                break;
        }
    }
}
