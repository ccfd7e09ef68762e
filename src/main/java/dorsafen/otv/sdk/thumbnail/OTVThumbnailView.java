/*
 * An ImageView that carries a list of OTVThumbnail entries, set from inside the package and
 * exposed read-only.
 */
package dorsafen.otv.sdk.thumbnail;

import android.content.Context;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

public class OTVThumbnailView extends ImageView {
    private List<OTVThumbnail> mThumbnails;
    /**
     * Orders thumbnails by ascending startTime.
     */
    private static final Comparator<OTVThumbnail> THUMBNAIL_COMPARATOR = (thumb1, thumb2) -> Long.compare(thumb1.startTime, thumb2.startTime);

    public OTVThumbnailView(Context context) {
        super(context);

        OTVLog.i("OTVThumbnailView", "Enter & Leave");
    }

    public List<OTVThumbnail> getThumbnails() {
        // Returns a read-only view, not a copy, so later changes to the list given to
        // setThumbnails show through; null until setThumbnails is called.
        return mThumbnails != null ? Collections.unmodifiableList(mThumbnails) : null;
    }

    void setThumbnails(List<OTVThumbnail> thumbnails){
        // Keeps the caller's list by reference.
        mThumbnails = thumbnails;
    }

}
