package dorsafen.otv.sdk;

/**
 * Video track information.<br/>
 * The Video track information includes the width, height, bitrate, frame rate, media type,
 * and pixel ratio.
 */
@SuppressWarnings("unused")
public class OTVVideoTrackInfo {

    /**
     * Constructor to create the video track info.
     * @param width Width of rendered video for users
     * @param height Height of rendered video for users
     * @param bitrate Video bitrate
     * @param frameRate Video frame rate
     * @param mediaType Content type of video track's data
     *                  e.g. MediaFormat.MIMETYPE_VIDEO_AVC(H.264)、MediaFormat.MIMETYPE_VIDEO_HEVC(H.265)
     * @param pixelRatio Each video pixel's display width/height
     */
    public OTVVideoTrackInfo(int width, int height, int bitrate, float frameRate, String mediaType, float pixelRatio) {
    }
}
