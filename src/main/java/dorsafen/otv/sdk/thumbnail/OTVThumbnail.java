package dorsafen.otv.sdk.thumbnail;

public class OTVThumbnail {
    /**
     * In milliseconds when created by ThumbnailBuilder.
     */
    protected long startTime;

    /**
     * The thumbnail image (JPEG when created by ThumbnailBuilder).
     */
    protected byte[] mData;

    /**
     * data must not be null, or clone throws.
     */
    public OTVThumbnail(long startTime, byte[] data){
        this.startTime = startTime;
        this.mData = data.clone();
    }
}
