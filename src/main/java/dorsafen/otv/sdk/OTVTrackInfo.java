package dorsafen.otv.sdk;

import com.google.android.exoplayer2.source.TrackGroup;

import java.util.Collections;
import java.util.List;

/**
 * OTV track information.
 */
@SuppressWarnings("unused")
public class OTVTrackInfo {

    /**
     * Track type as passed to the constructor, used unchanged.
     */
    public int getTrackType() {
        return mType;
    }

    private final int mType;
    private final int mEncodeType;
    private final String mName;
    private final String mLanguage;

    private boolean mActive;

    private String mCharacteristics;

    public OTVTrackInfo(int trackType, int encodeType, String name, String language, String characteristics, List<OTVVideoTrackInfo> variants, boolean active) {
        mType = trackType;
        mEncodeType = encodeType;
        mName = name;
        mLanguage = language;
        // The unmodifiable view is discarded, and the variants are not kept by this object.
        if (variants != null) {
            Collections.unmodifiableList(variants);
        }
        mActive = active;
        mCharacteristics = characteristics;
    }

    // ExoPlayer media track information field.
    private TrackGroup mExoTrackGroup = null;
    /**
     * -1 with a null group means no ExoPlayer track is attached. Both values are set together by
     * setExoTrackGroup.
     */
    private int mExoTrackIndex = -1;

    /**
     * Get track encode type.
     * @return the encode type of the track.
     */
    public int getEncodeType() {
        return mEncodeType;
    }

    /**
     * Get track language.
     * @return the track's language.
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Returns whether the track is selected for playback.
     */
    public boolean isActive() {
        return mActive;
    }

    @Override
    public String toString() {
        return String.format("Name: %s, Type: %s, Encode Type: %s, Language: %s, Characteristics: %s, Active: %s",
                mName, mType, mEncodeType, mLanguage, mCharacteristics, mActive);
    }

    /***
     * TrackGroup containing the track
     * @return the TrackGroup
     */
    TrackGroup getExoTrackGroup() {
        return mExoTrackGroup;
    }

    /***
     * Index of the track inside the TrackGroup
     * @return the Track Index
     */
    int getExoTrackIndex() {
        return mExoTrackIndex;
    }

    /***
     * Method to set the TrackGroup in this OTVTrackInfo object
     * @param trackGroup the Track Group
     * @param trackIndex the Track Index within the Trackgroup
     */
    void setExoTrackGroup(TrackGroup trackGroup, int trackIndex) {
        // The index is not checked against the group's length, so callers must pass a valid
        // position.
        mExoTrackGroup = trackGroup;
        mExoTrackIndex = trackIndex;
    }
}
