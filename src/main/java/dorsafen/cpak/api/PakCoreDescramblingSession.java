package dorsafen.cpak.api;

import java.util.EnumSet;

/**
 * Used to specify the descrambling engines
 * This enumeration type is mainly useful to be able to troubleshot any scrambling or unscrambling problem across 
 * different implementation
 * The exclusive use of Dorsafen descrambling, OEM Native decrambling or a mix of both can be used to troubleshot server
 * side issues, DRM issues, OEM integration without any Dorsafen DRM leverage.
 */
public abstract class PakCoreDescramblingSession {
    
    /**
     * Type of objects for parametrizing the descrambling engine being used
     * Acts as a bit field to configure the descrambler (Dorsafen, OEM Native or a mix)
     * This can be used to know for instance if a descrambling session is backed by Dorsafen Anubis and Android Native or
     * no Dorsafen technology at all
     */
    public enum EDescramblingSessionType {
        /**
         * The enum values are read as flags in an EnumSet, so NONE should only appear alone, when
         * no engine is active.
         */
        NONE, /*!< None descrambling technology is being currently used (Not configured or no descrambling session running) */
        /**
         * NATIVE keeps the DRM key handling but leaves the actual descrambling to the native
         * engine, so the clear data comes from that path.
         */
        NATIVE, /*!< Dorsafen DRM is handling keys and Anubis is started but not actually descrambling. This mode is similar to DORSAFEN in terms of performance but still records logs as Dorsafen would descramble. At the end of process, the clear data is wiped by Anubis and FFMPeg decrambles and decodes the media itself */
        /**
         * DORSAFEN and NATIVE may both be present in the set returned by getDescramblingSessionType.
         */
        DORSAFEN, /*!< Both Dorsafen DRM and Dorsafen Anubis handle descrambling */
    }

    /**
     * Dorsafen proprietary decrambling modes
     */
    public enum EScramblingControl { // underlying ENDescramblerModes
        /**
         * Passed to enqueueScrambledBuffer to choose the key; the declared order matches the
         * underlying native modes, so do not reorder the values.
         */
        UNSCRAMBLED, /*!< The processed buffer does not need to be scrambled */
        /**
         * Selects the even key of the even/odd pair returned by getDescramblingKey.
         */
        USE_EVEN,    /*!< The processed buffer needs to be scrambled with the even key */
        /**
         * Selects the odd key of the even/odd pair returned by getDescramblingKey.
         */
        USE_ODD,     /*!< The processed buffer needs to be scrambled with the odd key */
    };
    
    /// @name Descrambling Session keys Management
    /// @{
    
    /**
     * Gets the current descrambling key.
     * Depending on the ID selected and the OEM descrambling engine, more than 1 key may be provided
     * @return Order is even, odd then index. For native engine, only the descrambling key is returned.
     */
    public abstract byte[] getDescramblingKey() throws Exception;
    
    /**
     * Update the KeyId Session
     * @param aUuid 16 bytes IOT ID number
     * @return
     */
    public abstract boolean updateKeyId(final PakCoreUniversalUniqueID aUuid) throws Exception;
    
    /**
     * Update Signalization Session
     * @param aSignalization Session Signalization as passed in the DRM SDK
     * @return
     */
    public abstract boolean updateSignalization(final byte[] aSignalization) throws Exception;
    
    /**
     * Start a session that allows progressive enqueue with one-expanding buffer, and allows progressive buffer dequeue.
     * @param aMediaInitializationData under development
     * @see {@link PakCoreDescramblingSession::enqueueScrambledBuffer(final byte[] aScrambledBuffer)},
     *      {@link PakCoreDescramblingSession::dequeueClearBuffer()},
     *      {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public abstract PakCoreProgressiveBufferingDscSession startProgressiveBufferingSession(final byte[] aMediaInitializationData) throws Exception;
    
    /// @}
    
    /// @name Scrambled and Clear Buffer Management
    /// @{
    
    /**
     * Enqueue buffer that needs to be descrambled.
     * @param aScrambledBuffer Encoded/scrambled data from the middleware
     * @see {@link PakCoreDescramblingSession::dequeueClearBuffer()}, {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public abstract boolean enqueueScrambledBuffer(final byte[] aScrambledBuffer, final EScramblingControl aDataType) throws Exception;
    
    /**
     * Enqueue buffer that needs to be descrambled.
     * @param aScrambledBuffer Encoded/scrambled data from the middleware
     * @param aSignalling - Signalling parameters
     * @see {@link PakCoreDescramblingSession::dequeueClearBuffer()}, {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public abstract boolean enqueueScrambledBuffer(final byte[] aScrambledBuffer, byte[] aSignalling) throws Exception;
    
    /**
     * Attention: This function call can be blocking
     * Dequeue decrypted buffer, in case it exists. Blocks until a decrypted buffer is available or until the descrambling session is terminated 
     * @return Encoded/De-scrambled data
     * @see {@link PakCoreDescramblingSession::enqueueScrambledBuffer(final byte[] aScrambledBuffer)},
     *      {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public abstract byte[] dequeueClearBuffer() throws Exception;
    
    /**
     * Flush buffers, ensure there are no remaining DescramblingSession Scrambled or Clear buffers
     */
    public abstract void flushBuffers() throws Exception;
    
    /// @}
    
    /// @name Lifecycle
    /// @{
    
    /**
     * Terminate descrambling session:
     *  No more decrypted buffers will be produced. Dequeuing will not be possible either pending or not terminated.
     *  No more data can be enqueued either scrambled/cyphered.
     * Useful for session tearing down
     */
    public abstract void terminateDescramblingSession();
    
    /// @}
    
    /// @name DRM Session
    /// @{
    
    /**
     * Returns the DRM session.
     * @return PakCoreDrmSession
     */
    public abstract PakCoreDrmSession getDrmSession() throws Exception;
    
    /**
     * Returns the data exchanged DRM EMI metadata, represented by :
     * <br>0 - copy_free
     * <br>1 - one_generation_copy
     * <br>2 - no_more_copies
     * <br>3 - never_copy
     * @see {@link PakCoreDescramblingSession::dequeueClearBuffer()}, {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public abstract int getDrmContentEMI() throws Exception;
    
    /// @}
    
    /// @name Engines
    /// @{
    
    /**
     * Get the descrambling engines currently used for descrambling
     * @see {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)}
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public abstract EnumSet<EDescramblingSessionType> getDescramblingSessionType() throws Exception;
    
    /// @}
}
