package dorsafen.otv.sdk.drm;

/**
 * DRM Info Class
 * <p>
 * Attributes for OTVDRM Info.
 */

public class OTVDrmInfo {
    private String mName;// DRM name
    private OTVDrmSecurityLevel mSecurityLevel;// DRM security level
    private String mContentType = "";

    public OTVDrmInfo(String name, OTVDrmSecurityLevel secLevel) {
        init(name, secLevel, "");
    }

    public OTVDrmInfo(String name, OTVDrmSecurityLevel secLevel, String contentType) {
        init(name, secLevel, contentType);
    }

    private void init(String name, OTVDrmSecurityLevel secLevel, String contentType) {
        mName = name;
        mSecurityLevel = secLevel;
        mContentType = contentType;
    }

    public String name() {
        return mName;
    }

    /**
     * DRM Security level such as highest content decryption level, highest video decoding level.
     */
    public OTVDrmSecurityLevel securityLevel() {
        return mSecurityLevel;
    }

    public String contentType() {
        return mContentType;
    }

    @Override
    public String toString() {
        return "{"
                + "name:" + name()
                + ", Level:" + securityLevel()
                + ", Content Type:" + contentType()
                + "}";
    }
}
