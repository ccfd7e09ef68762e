package dorsafen.otv.sdk.offline;

/**
 * Each state carries an explicit number used for parceling, so the values must stay stable even if
 * constants are reordered.
 */
public enum OTVDownloadState {

    /** The download is preparing. */

    STATE_PREPARING(0),

    STATE_PREPARED(1),

    /** The download is currently running. */
    STATE_RUNNING(2),

    /** The download is paused. */
    STATE_PAUSED(3),
    /** The download is completed. */
    STATE_SUCCESSFUL(100),

    /** The download failed. */
    STATE_FAILED(200);


    private final int mValue;

    OTVDownloadState(int value) {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * Linear scan over the constants; returns null rather than throwing when no constant has the
     * value.
     */
    public static OTVDownloadState fromValue(int value) {

        for (OTVDownloadState state : OTVDownloadState.values()) {
            if (state.getValue() == value )
                return state;
        }
        return null;
    }
}
