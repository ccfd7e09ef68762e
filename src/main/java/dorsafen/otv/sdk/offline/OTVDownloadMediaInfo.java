/*
 * Describes one media rendition of a download, with its bitrate, resolution, URI, estimated and
 * downloaded byte counts, segment count and a selection flag, and carries it across an Android
 * Parcel. It offers three ways to build one: an empty instance, one from bitrate, resolution and
 * URI with counters at zero and unselected, and a field-by-field copy. OTVDownloadAsset stores
 * arrays of these and serialises them through CREATOR with writeTypedArray and createTypedArray.
 * The private Parcel constructor must read the fields in the order writeToParcel writes them.
 */
package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;

public class OTVDownloadMediaInfo  implements Parcelable {


    public long mId;
    public long mDownloadAssetId;

    public int mBitrate = 0;
    public String mResolution = "";
    public long mTotalSizeInBytesEstimate = 0;
    public long mTotalSizeInBytesDownloaded = 0;
    public int mNumberOfSegmentsDownloaded = 0;
    public boolean mSelected = false;
    public String mURI = null;

    public OTVDownloadMediaInfo() { }

    public OTVDownloadMediaInfo(int inBitrate, String inResolution, String inURI) {
        mBitrate = inBitrate;
        mResolution = inResolution;
        mURI = inURI;
    }

    /**
     * Copies every field, ids included, so the copy refers to the same asset; strings are shared,
     * which is harmless because they are immutable. A null argument throws NullPointerException on
     * the first field access.
     */
    public OTVDownloadMediaInfo(OTVDownloadMediaInfo info) {
        mId = info.mId;
        mDownloadAssetId = info.mDownloadAssetId;
        mBitrate = info.mBitrate;
        mResolution = info.mResolution;
        mTotalSizeInBytesEstimate = info.mTotalSizeInBytesEstimate;
        mTotalSizeInBytesDownloaded = info.mTotalSizeInBytesDownloaded;
        mNumberOfSegmentsDownloaded = info.mNumberOfSegmentsDownloaded;
        mSelected = info.mSelected;
        mURI = info.mURI;
    }

    /**
     * The order is long, long, int, string, long, long, int, byte, string, matching writeToParcel;
     * reading one value out of place would shift every field after it.
     */
    private OTVDownloadMediaInfo(Parcel in) {
        mId = in.readLong();
        mDownloadAssetId = in.readLong();
        mBitrate = in.readInt();
        mResolution = in.readString();
        mTotalSizeInBytesEstimate = in.readLong();
        mTotalSizeInBytesDownloaded = in.readLong();
        mNumberOfSegmentsDownloaded = in.readInt();
        // Any nonzero byte means selected, matching the 1 or 0 that writeToParcel stores.
        mSelected = in.readByte() != 0;
        mURI = in.readString();
    }

    /**
     * OTVDownloadAsset passes this creator to createTypedArray so that each element of its media
     * array is rebuilt through the private Parcel constructor.
     */
    public static final Creator<OTVDownloadMediaInfo> CREATOR = new Creator<OTVDownloadMediaInfo>() {
        @Override
        public OTVDownloadMediaInfo createFromParcel(Parcel in) {
            return new OTVDownloadMediaInfo(in);
        }

        @Override
        public OTVDownloadMediaInfo[] newArray(int size) {
            return new OTVDownloadMediaInfo[size];
        }
    };

    final public int getBitrate() {return mBitrate;}

    @Override
    final public String toString() {
        // Prints six labelled lines and leaves out the ids and mURI; for bitrate 800000 and
        // resolution "1280x720" it starts with "MediaInfo bitrate: 800000\nresolution:
        // 1280x720\nselected: false".
        String result = "MediaInfo bitrate: " + mBitrate;

        result += "\nresolution: " + mResolution;
        result += "\nselected: " + mSelected;
        result += "\ntotalSizeInBytesEstimate (bytes): " + mTotalSizeInBytesEstimate;
        result += "\ntotalSizeInBytesDownloaded (not in use): " + mTotalSizeInBytesDownloaded;
        result += "\nnumberOfSegmentsDownloaded (not in use):" + mNumberOfSegmentsDownloaded;

        return result;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mDownloadAssetId);
        dest.writeInt(mBitrate);
        dest.writeString(mResolution);
        dest.writeLong(mTotalSizeInBytesEstimate);
        dest.writeLong(mTotalSizeInBytesDownloaded);
        dest.writeInt(mNumberOfSegmentsDownloaded);
        // A boolean is written as a single byte because the constructor reads it back with
        // readByte.
        dest.writeByte((byte) (mSelected ? 1 : 0));
        dest.writeString(mURI);
    }
}
