/*
 * Draws subtitle cues over the video inside a parent ViewGroup. The SubtitleView is created lazily
 * on the first renderCaption call and added to the parent. Its display area is computed from the
 * parent's current size, the stored video size and the scaling mode, so captions line up with the
 * picture. Between start and stop, a CaptioningManager listener reapplies the user's system
 * caption style and text size whenever those settings change.
 */
package dorsafen.otv.sdk.caption;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.ext.SubtitleView;

public class CaptionRenderer {

    /**
     * Only SCALE_TO_FIT and SCALE_TO_FIT_WITH_CROPPING update the display area; for any other
     * mode, setVideoDisplayArea leaves the subtitle view untouched.
     */
    private int mScalingMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    private Context mContext;
    private SubtitleView mSubtitleView = null;
    private ViewGroup mParent;

    /**
     * Stored even before the subtitle view exists, so a size given early is applied when the view
     * is created.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public CaptionRenderer(Context context, ViewGroup parent) {
        OTVLog.i("CaptionRenderer", "Enter");
        mContext = context;
        mParent = parent;

        OTVLog.i("CaptionRenderer", "Leave");
    }

    /**
     * CaptioningManager and its listener need API 19; the annotation only tells lint about this
     * and adds no runtime check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void addCaptionListener() {
         ((CaptioningManager)mContext.getSystemService(Context.CAPTIONING_SERVICE)).addCaptioningChangeListener(mCaptionListener);
         OTVLog.i("CaptionRenderer", "Add Caption Listener");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void removeCaptionListener() {
        ((CaptioningManager)mContext.getSystemService(Context.CAPTIONING_SERVICE)).removeCaptioningChangeListener(mCaptionListener);
        OTVLog.i("CaptionRenderer", "Remove Caption Listener");
    }

    /**
     * The field initializer runs at construction, so the listener exists before start can register
     * it.
     */
    private CaptioningManager.CaptioningChangeListener mCaptionListener = new CaptioningManager.CaptioningChangeListener() {
        @Override
        public void onEnabledChanged(boolean enabled) {
            super.onEnabledChanged(enabled);
            if (mSubtitleView != null) {
                // Both style and text size are reapplied, because turning captions on or off in
                // system settings can change either one.
                mSubtitleView.setUserDefaultStyle();
                mSubtitleView.setUserDefaultTextSize();
            }

            if (enabled) {
                OTVLog.i("CaptionRenderer", "The system Caption setting is enabled");
            } else {
                OTVLog.i("CaptionRenderer", "The system Caption setting is disabled");
            }
        }

        @Override
        public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
            super.onUserStyleChanged(userStyle);
            if (mSubtitleView != null) {
                mSubtitleView.setUserDefaultStyle();
                OTVLog.i("CaptionRenderer", "The Caption Style changed");
            }
        }

        @Override
        public void onFontScaleChanged(float fontScale) {
            super.onFontScaleChanged(fontScale);
            if (mSubtitleView != null) {
                mSubtitleView.setUserDefaultTextSize();
                OTVLog.i("CaptionRenderer", "The Caption Font Scale changed");
            }
        }
    };

    /**
     * Render the caption or subtitle.
     * @param captions List: list of cue.
     */
    public void renderCaption(List<Cue> captions) {
        // Creation, attaching to the parent and computing the display area happen before the first
        // setCues call. The order matters because updateVideoDisplayArea does nothing while the
        // view is null.
        if (mSubtitleView == null) {
            createSubtitleView();
            mParent.addView(mSubtitleView);
            updateVideoDisplayArea();
        }

        mSubtitleView.setCues(captions);
    }

    /**
     * Can be called before any caption has been rendered. The listener is registered either way,
     * and the settings are refreshed only if a view already exists, to catch changes made while
     * the renderer was stopped.
     */
    public void start() {
        addCaptionListener();

        if (mSubtitleView != null) {
            mSubtitleView.setUserDefaultTextSize();
            mSubtitleView.setUserDefaultStyle();
        }
    }

    public void stop() {
        removeCaptionListener();
    }

    /**
     *  Set the video display area, need to notify the subtitle or caption.
     * @param videoWidth caption Width of video
     * @param videoHeight caption Height of video
     */
    public void updateVideoDisplayArea(int videoWidth, int videoHeight){
        OTVLog.i("CaptionRenderer", "Enter With width = " + videoWidth + ",height = " + videoHeight);

        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        updateVideoDisplayArea();

    }

    /**
     * Public, so callers can recompute the area after the parent's size changes. It is a no-op
     * until the first caption creates the view.
     */
    public void updateVideoDisplayArea() {
        if (mSubtitleView != null) {
            setVideoDisplayArea();
        }
    }

    public void setVideoScalingMode(int videoScalingMode) {
        if (videoScalingMode != mScalingMode) {
            mScalingMode = videoScalingMode;
            updateVideoDisplayArea();
        }
    }

    private void setVideoDisplayArea() {

        // Read at call time; a parent that has not been laid out yet reports 0 for both.
        int surfaceWidth = mParent.getWidth();
        int surfaceHeight = mParent.getHeight();

        OTVLog.d("CaptionRenderer", "surfaceWidth = " + surfaceWidth);
        OTVLog.d("CaptionRenderer", "mVideoWidth = " + mVideoWidth);

        OTVLog.d("CaptionRenderer", "surfaceHeight = " + surfaceHeight);
        OTVLog.d("CaptionRenderer", "mVideoHeight = " + mVideoHeight);

        int aspectWidth;
        int aspectHeight;
        if (MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT == mScalingMode) {
            aspectWidth = 0;
            aspectHeight = 0;
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                float ratio1 = (float) surfaceHeight / mVideoHeight;
                float ratio2 = (float) surfaceWidth / mVideoWidth;
                OTVLog.d("CaptionRenderer", " height ratio1=" + ratio1 + " width ratio2=" + ratio2);

                float ratio;
                // The smaller scale factor keeps the whole video inside the parent. For a
                // 1920x1200 parent and a 1280x720 video, ratio1 = 1.67 and ratio2 = 1.5, so the
                // area is 1920x1080, offset to displayX 0 and displayY 60.
                if (ratio1 < ratio2) {
                    ratio = ratio1;
                } else {
                    ratio = ratio2;
                }

                aspectWidth = (int) (mVideoWidth * ratio);
                aspectHeight = (int) (mVideoHeight * ratio);

            }

            // With no video size, the area is zero by zero and placed at the parent's centre.
            int displayX = (surfaceWidth - aspectWidth) / 2;
            int displayY = (surfaceHeight - aspectHeight) / 2;

            OTVLog.d("CaptionRenderer", " displayX=" + displayX + " displayY=" + displayY);

            mSubtitleView.setVideoDisplayArea(displayX, displayY, aspectWidth, aspectHeight);
        } else if (MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING == mScalingMode) {
            // the cropped video fills the whole parent area

            if (null != mSubtitleView) {
                mSubtitleView.setVideoDisplayArea(0, 0, surfaceWidth, surfaceHeight);
            }
        }
    }

    private void createSubtitleView() {
        OTVLog.i("CaptionRenderer", "Enter");
        mSubtitleView = new SubtitleView(mContext);
        // MATCH_PARENT lets the view cover the whole parent, so it can place cues anywhere in the
        // area given by setVideoDisplayArea.
        mSubtitleView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mSubtitleView.setUserDefaultStyle();
        mSubtitleView.setUserDefaultTextSize();

        OTVLog.i("CaptionRenderer", "Leave");
    }
}
