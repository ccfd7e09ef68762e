package com.dorsafen.uk.jado.ExoPlayer;

import static org.junit.Assert.assertEquals;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.StreamManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J23: the IMA SDK's ad events and errors reach the delegate as ExoPlayerController expects them. */
@RunWith(RobolectricTestRunner.class)
public class IMAWrapperTest {
    private final List<String> calls = new ArrayList<>();
    private final IMAWrapper wrapper = new IMAWrapper(null, new IMAWrapperDelegate() {
        public void logEvent(Map<String, String> eventMap) { calls.add("log " + eventMap); }
        public void pauseContent() { calls.add("pauseContent"); }
        public void pauseAd() { calls.add("pauseAd"); }
        public void resumeContent(IMAWrapperResumeType resumeType) { calls.add("resumeContent " + resumeType); }
        public void adBuffering() { calls.add("adBuffering"); }
        public void advertStarted() { calls.add("advertStarted"); }
        public void adLoaded() { calls.add("adLoaded"); }
        public long getContentDuration() { return 0; }
        public long getContentPosition() { return 0; }
    });

    private static AdEvent event(AdEvent.AdEventType type, Map<String, String> data) {
        return new AdEvent() {
            public AdEventType getType() { return type; }
            public Ad getAd() { return null; }
            public Map<String, String> getAdData() { return data; }
        };
    }

    @Test
    public void adEventsDriveTheDelegate() {
        AdsManager manager = (AdsManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdsManager.class}, (proxy, method, args) -> {
                    calls.add("manager." + method.getName());
                    return null;
                });
        wrapper.onAdsManagerLoaded(new AdsManagerLoadedEvent() {
            public AdsManager getAdsManager() { return manager; }
            public StreamManager getStreamManager() { return null; }
            public Object getUserRequestContext() { return null; }
        });
        for (AdEvent.AdEventType type : new AdEvent.AdEventType[] {AdEvent.AdEventType.LOADED,
                AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, AdEvent.AdEventType.STARTED,
                AdEvent.AdEventType.AD_BUFFERING, AdEvent.AdEventType.PAUSED, AdEvent.AdEventType.MIDPOINT,
                AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, AdEvent.AdEventType.ALL_ADS_COMPLETED}) {
            wrapper.onAdEvent(event(type, null));
        }
        wrapper.onAdEvent(event(AdEvent.AdEventType.LOG, Map.of("errorCode", "403")));
        assertEquals(List.of("manager.addAdErrorListener", "manager.addAdEventListener", "manager.init",
                "adLoaded", "manager.start", "pauseContent", "advertStarted", "adBuffering", "pauseAd",
                "resumeContent ON_AD_COMPLETION", "manager.destroy", "log {errorCode=403}"), calls);
    }

    @Test
    public void adErrorIsLoggedThenContentResumes() {
        wrapper.onAdError(new AdErrorEvent() {
            public AdError getError() {
                return new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, "timed out");
            }
            public Object getUserRequestContext() { return null; }
        });
        assertEquals(List.of("log {errorCode=301, type=AD_ERROR, message=timed out}"), calls);
        ShadowLooper.idleMainLooper();
        assertEquals("resumeContent ON_AD_ERROR", calls.get(1));
    }
}
