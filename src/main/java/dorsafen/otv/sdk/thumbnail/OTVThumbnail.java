package dorsafen.otv.sdk.thumbnail;

public class OTVThumbnail {
    /**
     * In milliseconds when created by ThumbnailBuilder.
     */
    protected long startTime;

    /**
     * data must not be null, or clone throws.
     */
    public OTVThumbnail(long startTime, byte[] data){
        this.startTime = startTime;
        byte[] mData = data.clone();
    }
}
