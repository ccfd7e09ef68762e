package dorsafen.cpak.api;

/**
 * Holds a 16 byte universal unique identifier.
 */
public class PakCoreUniversalUniqueID {
    
    /**
     * Byte length of a C Universal/Unique IDentifier (UUID, GUID, IOT ID Number)
     */
    public static final int C_UUID_BYTESLEN = 16;
    
    /*!
     * Single constructor for an instantiated object.
     * @param[in] aUuid The value of the UUID byte-by-byte, with MSB first
     */
    public PakCoreUniversalUniqueID(final byte[] aUuid) throws IllegalArgumentException {
        // The length is checked only here, so every instance holds exactly 16 bytes; a null array
        // throws NullPointerException, not IllegalArgumentException.
        if (aUuid.length != C_UUID_BYTESLEN) {
            throw new IllegalArgumentException("UUID size is not " + C_UUID_BYTESLEN + " bytes");
        }
        // The caller's array is kept, not copied, so later changes to it also change this ID.
        mUuid = aUuid;
    }
    /**
     * Read accessor of the UUID value of this object.
     * @retval The byte array of 16 bytes of the UUID
     */
    public final byte[] getUuid() {
        // Returns the stored array itself; writing to it changes the ID.
        return mUuid;
    }

    /**
     * Always 16 bytes long; the constructor enforces this.
     */
    private final byte[] mUuid;
}
