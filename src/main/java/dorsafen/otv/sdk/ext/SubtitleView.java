package dorsafen.otv.sdk.ext;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

/**
 * ExoPlayer's SubtitleView (a final class, so it is held, not extended), drawn inside the video
 * display area that {@link #setVideoDisplayArea} gives in this view's coordinates.
 */
public class SubtitleView extends FrameLayout {
    private final com.google.android.exoplayer2.ui.SubtitleView mView;

    public SubtitleView(Context context) {
        super(context);
        mView = new com.google.android.exoplayer2.ui.SubtitleView(context);
        addView(mView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCues(List<Cue> cues) {
        mView.setCues(cues);
    }

    public void setUserDefaultStyle() {
        mView.setUserDefaultStyle();
    }

    public void setUserDefaultTextSize() {
        mView.setUserDefaultTextSize();
    }

    public void setVideoDisplayArea(int x, int y, int width, int height) {
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        mView.setLayoutParams(params);
    }
}
