/*
 * Holds the stored data for one downloaded asset: two ids, an array of media entries, a duration,
 * a stream-keys string, a keyset id byte array, a protection flag and two further strings. It
 * carries that data across an Android Parcel, with writeToParcel producing the stream and the
 * private Parcel constructor, reached through CREATOR, consuming it. A Parcel holds no field
 * names, so both methods must change together and in the same position. toString gives a debug
 * line of the duration and each media entry.
 */
package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;

public class OTVDownloadAsset implements Parcelable {
    public long mId;
    public long mDownloadItemId;

    /**
     * Stays null until assigned; toString then prints no media block, and Parcel writes a null
     * array as length -1, which createTypedArray reads back as null.
     */
    public OTVDownloadMediaInfo mMediasInfo[] = null;
    public long mDuration = 0;
    public String mStreamKeys = "";
    /**
     * Has no default, so it is null until set; writeByteArray and createByteArray round-trip a
     * null array as null.
     */
    public byte[] mOfflineKeysetId;
    public boolean mIsProtected = false;
    public String mPrmContentId = null;
    public String mPrmSyntax = null;


    public OTVDownloadAsset() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private OTVDownloadAsset(Parcel in) {
        mId = in.readLong();
        mDownloadItemId = in.readLong();
        mMediasInfo = in.createTypedArray(OTVDownloadMediaInfo.CREATOR);
        mDuration = in.readLong();
        mStreamKeys = in.readString();
        mMediasInfo = in.createTypedArray(OTVDownloadMediaInfo.CREATOR);
        mOfflineKeysetId = in.createByteArray();
        // The flag travels as one byte, 1 or 0; any nonzero byte reads as true.
        mIsProtected = in.readByte() != 0;
        mPrmContentId = in.readString();
        mPrmSyntax = in.readString();

    }
    
    /**
     * OTVDownloadItem restores its asset with readValue, which looks up this static field to
     * rebuild the object.
     */
    public static final Creator<OTVDownloadAsset> CREATOR = new Creator<OTVDownloadAsset>() {
        @Override
        public OTVDownloadAsset createFromParcel(Parcel in) {
            return new OTVDownloadAsset(in);
        }

        @Override
        public OTVDownloadAsset[] newArray(int size) {
            return new OTVDownloadAsset[size];
        }
    };


    /**
     * Returns the field's own array, so changes the caller makes to its elements show up in this
     * asset.
     */
    final public OTVDownloadMediaInfo[] getMediaInfo() { return mMediasInfo; }

    final public String getStreamKeys() { return mStreamKeys; }

    @Override
    final public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Asset:");
        sb.append("duration: ");
        sb.append(mDuration);

        // With duration 5000 and two entries, the result is "Asset:duration: 5000[Media 0 info:
        // ...\nMedia 1 info: ...\n]".
        if (mMediasInfo != null && mMediasInfo.length > 0) {
            sb.append("[");
            for (int i = 0; i < mMediasInfo.length; i++) {
                sb.append("Media ");
                sb.append(i);
                sb.append(" info: ");
                sb.append(mMediasInfo[i].toString());
                sb.append("\n");
            }
            sb.append("]");
        }

        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mDownloadItemId);
        dest.writeTypedArray(mMediasInfo,0);
        dest.writeLong(mDuration);
        dest.writeString(mStreamKeys);
        dest.writeTypedArray(mMediasInfo,0);
        dest.writeByteArray(mOfflineKeysetId);
        dest.writeByte((byte) (mIsProtected ? 1 : 0));
        dest.writeString(mPrmContentId);
        dest.writeString(mPrmSyntax);
    }
}
