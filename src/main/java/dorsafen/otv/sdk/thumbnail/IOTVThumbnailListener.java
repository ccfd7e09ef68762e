/*
 * Callbacks a thumbnail parser uses to report no thumbnails, progress, a ready view, tile updates
 * and error codes.
 */
package dorsafen.otv.sdk.thumbnail;

import java.util.List;

public interface IOTVThumbnailListener {
    void noThumbnails();

    void preparing();

    void prepared(OTVThumbnailView thumbnails);

    void prepared(OTVIFrameThumbnailView thumbnails);

    void thumbnailsUpdate(List<OTVThumbnail> thumbnails, int removeCount);

    void error(int code);
}
