/*
 * A SurfaceView subclass, so it can be passed to OTVIFramePlayer.setSurfaceView as the render
 * target.
 */
package dorsafen.otv.sdk.thumbnail;

import android.content.Context;
import android.view.SurfaceView;

import dorsafen.otv.sdk.OTVLog;

public class OTVIFrameThumbnailView extends SurfaceView {
    public OTVIFrameThumbnailView(Context context) {
        super(context);
        OTVLog.d("OTVIFrameThumbnailView", "Enter & Leave");
    }
}
