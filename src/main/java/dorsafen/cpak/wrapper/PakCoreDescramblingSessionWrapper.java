package dorsafen.cpak.wrapper;

import java.util.EnumSet;

import dorsafen.cpak.api.PakCoreDescramblingSession;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.cpak.api.PakCoreProgressiveBufferingDscSession;
import dorsafen.cpak.api.PakCoreUniversalUniqueID;

/**
 * Every call is passed to the native object identified by nativeReference.
 */
class PakCoreDescramblingSessionWrapper extends PakCoreDescramblingSession {
    
    /// @name Descrambling Session keys Management
    /// @{
    
    /**
     * Gets the current descrambling key.
     * Depending on the ID selected and the OEM descrambling engine, more than 1 key may be provided
     * @return Order is even, odd then index. For native engine, only the descrambling key is returned.
     */
    public native byte[] getDescramblingKey() throws Exception;
    
    /**
     * Update the KeyId Session
     * @param aUuid 16 bytes IOT ID number
     * @return
     */
    public native boolean updateKeyId(final PakCoreUniversalUniqueID aUuid) throws Exception;
    
    /**
     * Update Signalization Session
     * @param aSignalization Session Signalization as passed in the DRM SDK
     * @return
     */
    public native boolean updateSignalization(final byte[] aSignalization) throws Exception;
    
    /**
     * Start a session that allows progressive enqueue with one-expanding buffer, and allows progressive buffer dequeue.
     * @param aMediaInitializationData under development
     * @see {@link PakCoreDescramblingSession::enqueueScrambledBuffer(final byte[] aScrambledBuffer)},
     *      {@link PakCoreDescramblingSession::dequeueClearBuffer()},
     *      {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public native PakCoreProgressiveBufferingDscSession startProgressiveBufferingSession(final byte[] aMediaInitializationData) throws Exception;
    
    /// @}
    
    /// @name Scrambled and Clear Buffer Management
    /// @{
    
    /**
     * Enqueue buffer that needs to be descrambled.
     * @param aScrambledBuffer Encoded/scrambled data from the middleware
     * @see {@link PakCoreDescramblingSession::dequeueClearBuffer()}, {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public native boolean enqueueScrambledBuffer(final byte[] aScrambledBuffer, final EScramblingControl aDataType) throws Exception;
    
    /**
     * Enqueue buffer that needs to be descrambled.
     * @param aScrambledBuffer Encoded/scrambled data from the middleware
     * @param aSignalling - Signalling parameters
     * @see {@link PakCoreDescramblingSession::dequeueClearBuffer()}, {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public native boolean enqueueScrambledBuffer(final byte[] aScrambledBuffer, byte[] aSignalling) throws Exception;
    
    /**
     * Attention: This function call can be blocking
     * Dequeue decrypted buffer, in case it exists. Blocks until a decrypted buffer is available or until the descrambling session is terminated 
     * @return Encoded/De-scrambled data
     * @see {@link PakCoreDescramblingSession::enqueueScrambledBuffer(final byte[] aScrambledBuffer)},
     *      {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public native byte[] dequeueClearBuffer() throws Exception;
    
    /**
     * Flush buffers, ensure there are no remaining DescramblingSession Scrambled or Clear buffers
     */
    public native void flushBuffers() throws Exception;
    
    /// @}
    
    /// @name Lifecycle
    /// @{
    
    /**
     * Terminate descrambling session:
     *  No more decrypted buffers will be produced. Dequeuing will not be possible either pending or not terminated.
     *  No more data can be enqueued either scrambled/cyphered.
     * Useful for session tearing down
     */
    public native void terminateDescramblingSession();
    
    /// @}
    
    /// @name DRM Session
    /// @{
    
    /**
     * Returns the DRM session.
     * @return PakCoreDrmSession
     */
    public native PakCoreDrmSession getDrmSession() throws Exception;
    
    /**
     * Returns the data exchanged DRM EMI metadata, represented by :
     * <br>0 - copy_free
     * <br>1 - one_generation_copy
     * <br>2 - no_more_copies
     * <br>3 - never_copy
     * @see {@link PakCoreDescramblingSession::dequeueClearBuffer()}, {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)},
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public native int getDrmContentEMI() throws Exception;
    
    /// @}
    
    /// @name Engines
    /// @{
    
    /**
     * Get the descrambling engines currently used for descrambling
     * @see {@link PakCoreDrmCore::updateSignalization(final byte[] aSignalization)}
     *      {@link PakCoreDrmCore::updateKeyId(final PakCoreUniversalUniqueID aUuid)}
     */
    public native EnumSet<EDescramblingSessionType> getDescramblingSessionType() throws Exception;
    
    /// @}
    
    protected void finalize() {
        // The native memory is released before the superclass finalize runs.
        try {
            // Must run only once, because the native memory behind nativeReference is released
            // here.
            releaseJniResource();
            // Errors from either call are printed, since no exception can be allowed to leave a
            // finalizer.
            super.finalize();
        } catch (Throwable e) {
            // The error is only printed, so a failed release is not reported to the caller.
            e.printStackTrace();
        }
    }

    // This releases the natively allocated memory
    public native void releaseJniResource();

    /**
     * The handle comes from native code; 0 or a stale value is not checked here.
     */
    public PakCoreDescramblingSessionWrapper(final long nativePakCoreDescramblingSession) {
        // The Java side only stores this field; the native methods read it.
        nativeReference = nativePakCoreDescramblingSession;
    }

    /**
     * A native pointer held as a 64-bit long; never change it after construction.
     */
    private long nativeReference;
}
