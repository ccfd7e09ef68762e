/*
 * Sizes a SurfaceView to the video's aspect ratio. setVideoSize stores the video dimensions, fixes
 * the surface buffer to that size when needUpdateHolderSize allows it, and always requests a
 * layout pass. onMeasure then fits the video into the size the parent offers according to the
 * scaling mode, or uses the default SurfaceView measuring while either video dimension is zero.
 */
package dorsafen.otv.sdk;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * surface view for set the fixed sized.<br/>
 * The measured size follows the video size and the scaling mode.
 */
public class OTVVideoSurfaceView extends SurfaceView {

    /**
     * Only SCALE_TO_FIT and SCALE_TO_FIT_WITH_CROPPING change the measured size; any other value
     * keeps the full size the parent offers.
     */
    private int mScalingMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Output of the last calculateDimension call, which onMeasure passes to setMeasuredDimension;
     * subclasses can read it.
     */
    protected int mDisplayWidth = 0;
    protected int mDisplayHeight = 0;

    public OTVVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        OTVLog.i("OTVVideoSurfaceView", "Enter&Leave");
    }

    public void setVideoScalingMode(int mode) {
        // Layout is requested only when the mode really changes, because the mode affects nothing
        // but onMeasure.
        if (mode != mScalingMode) {
            mScalingMode = mode;
            requestLayout();
        }
    }

    public int getScalingMode() {
        return mScalingMode;
    }

    public void setVideoSize(int width, int height) {
        OTVLog.i("OTVVideoSurfaceView", "setVideoSize - w:" + width + " h:" + height + ", current w: " + mVideoWidth + ", h: " + mVideoHeight);
        mVideoWidth = width;
        mVideoHeight = height;
        if (needUpdateHolderSize()) {
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
        // The relayout runs whether or not the buffer size was fixed, so the view's size follows
        // the new aspect ratio on every device.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mVideoWidth != 0 && mVideoHeight != 0) {

            // Only the size part of each spec is used and its mode is ignored, so in cropping mode
            // the measured size can be larger than the parent allows.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            calculateDimension(width, height);

            setMeasuredDimension(mDisplayWidth, mDisplayHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void calculateDimension(int width, int height) {

        mDisplayWidth = width;
        mDisplayHeight = height;

        if (mScalingMode == MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT) {
            // Keep aspect ratio, calculate the final dimension
            if (mVideoWidth * height < width * mVideoHeight) {
                mDisplayWidth = mVideoWidth * height / mVideoHeight;
            } else if (mVideoWidth * height > width * mVideoHeight) {
                mDisplayHeight = mVideoHeight * width / mVideoWidth;
            }
        } else if (mScalingMode == MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            // This is the reverse choice: the other dimension grows past the space so that no bars
            // remain. For a 1920x1080 video in 1000x1000, the width becomes 1920*1000/1080 = 1777
            // and the view is 1777x1000.
            if (mVideoWidth * height > width * mVideoHeight) {
                mDisplayWidth = mVideoWidth * height / mVideoHeight;
            } else {
                mDisplayHeight = mVideoHeight * width / mVideoWidth;
            }
        }
    }

    private boolean needUpdateHolderSize() {
        // The fixed size is not set on AFTT devices and on API levels 21 and 22.
        if (!Build.MODEL.equalsIgnoreCase("AFTT") &&
                Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        return false;
    }
}
