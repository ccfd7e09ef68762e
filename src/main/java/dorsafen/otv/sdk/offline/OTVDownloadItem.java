package dorsafen.otv.sdk.offline;

import android.os.Parcel;
import android.os.Parcelable;

import dorsafen.otv.sdk.utility.ContentTypeHelper;

/** @class OTVDownloadItem
 * @brief   OTVDownloadItem class is a data class for download items (or downloads).
 */

public class OTVDownloadItem implements Parcelable {

    /** @brief a Parcelable  value to restore from downloaded items.*/
    public static final Creator<OTVDownloadItem> CREATOR = new Creator<OTVDownloadItem>() {
        @Override
        public OTVDownloadItem createFromParcel(Parcel in) {
            return new OTVDownloadItem(in);
        }

        @Override
        public OTVDownloadItem[] newArray(int size) {
            return new OTVDownloadItem[size];
        }
    };

    public long id;

    /** @brief UUID the asset Identifier
    * uuid as unique value for download items
     */
    public String uuid;

    /*@brief URI the asset Identifier
    * it is the URI used to create download items
     */

    public String uri;

    /*@brief Local URI for the stored media on the client. */

    public String mLocalURI = null;

    /**
     * Defaults to an empty string, but a null value also round-trips through the parcel.
     */
    public String mPrivateMetadata = "";

    /*@brief ContentType is the definition of the asset load via a download. */
    public int mContentType = 1;

    /*@brief startTime of the asset load via a download. */
    public long mStartTime = 0;

    /*@brief timeElapsed of the asset load via a download. */
    public long mTimeElapsed = 0;

    /*@brief mTimeRemaining remaining from the asset load via a download. */
    public long mTimeRemaining = 0;

    /**
     * Transfer counters, parceled with the rest but not printed by toString.
     */
    public long mBitrateEstimate = 0;
    public long mBitsDownloaded = 0;

    /*@brief current download progress */
    public float mProgress = 0;

    /*@brief download status*/
    public OTVDownloadState mState =  OTVDownloadState.STATE_PREPARING;

    /*@brief error code */
    public int mErrorWhat = 0;

    /*@brief extra error code */
    public int mErrorExtra = 0;

    /*@brief asset of the download */
    public OTVDownloadAsset mAsset = new OTVDownloadAsset();


    public final String getUUID() {
        return uuid;
    }
    public final String getURI() {
        return uri;
    }
    public final String getLocalURI()
    {
        return mLocalURI;
    }
    public final int getContentType() {return mContentType;}
    public final long getStartTime() {return mStartTime;}
    public final OTVDownloadState getState() {
        return mState;
    }

    public final OTVDownloadAsset getAsset() {
        return mAsset;
    }

    /**
     * Passing -1 as contentType makes the constructor take the type from ContentTypeHelper for
     * inURI instead of using it as given.
     */
    public OTVDownloadItem(String inUUID, String inURI, int contentType) {
        uuid = inUUID;
        uri = inURI;
        // -1 means the content type is detected from the URI
        if(contentType==-1)
        {
            contentType= ContentTypeHelper.getContentType(inURI);
        }
        mContentType = contentType;
    }

    @Override
    final public String toString() {

        // Only summary fields are listed; id, progress, bits downloaded and private metadata are
        // left out.
        String result = "OTVDownload UUID: " + uuid + " state: " + mState + " error_what: " + mErrorWhat + " error_extra: " + mErrorExtra;
        result += "\nlocalURI: " + mLocalURI + "\nURI: " + uri;
        result += "\nstartTime: " + mStartTime + " timeElapsed: " + mTimeElapsed +" timeRemaining: " + mTimeRemaining ;
        result += "\nbitrateEstimate: " + mBitrateEstimate;
        // mAsset must not be null here. After unparceling it can be null if a null was written.
        result += "\nasset: " + mAsset.toString();

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order here must match the private Parcel constructor field for field. Adding a field means
     * adding it at the same spot in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(uuid);
        dest.writeString(uri);
        dest.writeString(mLocalURI);
        dest.writeString(mPrivateMetadata);
        dest.writeInt(mContentType);
        dest.writeLong(mStartTime);
        dest.writeLong(mTimeElapsed);
        dest.writeLong(mTimeRemaining);
        dest.writeLong(mBitrateEstimate);
        dest.writeLong(mBitsDownloaded);
        dest.writeFloat(mProgress);
        // The state travels as its numeric value, for example 100 for STATE_SUCCESSFUL, not as its
        // ordinal. A null mState throws here.
        dest.writeInt(mState.getValue());
        dest.writeInt(mErrorWhat);
        dest.writeInt(mErrorExtra);
        // writeValue records the asset's class name so readValue can rebuild it with the matching
        // class loader.
        dest.writeValue(mAsset);
    }

    private OTVDownloadItem(Parcel in) {
        id = in.readLong();
        uuid = in.readString();
        uri = in.readString();
        mLocalURI = in.readString();
        mPrivateMetadata = in.readString();
        mContentType = in.readInt();
        mStartTime = in.readLong();
        mTimeElapsed = in.readLong();
        mTimeRemaining = in.readLong();
        mBitrateEstimate = in.readLong();
        mBitsDownloaded = in.readLong();
        mProgress = in.readFloat();
        // fromValue returns null for an unknown number, so mState can end up null after
        // unparceling.
        mState = OTVDownloadState.fromValue(in.readInt());
        mErrorWhat = in.readInt();
        mErrorExtra = in.readInt();
        mAsset = (OTVDownloadAsset) in.readValue(OTVDownloadAsset.class.getClassLoader());

    }
}
