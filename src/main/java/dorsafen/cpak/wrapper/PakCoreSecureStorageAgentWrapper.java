package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.securestorage.PakCoreSecureStorageAgent;

/**
 * Only getName is written in Java; the other methods are native.
 */
class PakCoreSecureStorageAgentWrapper extends PakCoreSecureStorageAgent {
    /// @name Secure Storage Agent Core Services
    /// @{
    
    /**
     * Gets name of current PakCoreSecureStorageAgent.
     */
    public String getName() {
        // A fixed name; it does not depend on the native object.
        return "SecureStorageAgent";
    }
    /**
     * Empties secure storage.
     */
    public native void clear();
    /**
     * Stores in secure storage the key/value pair.
     * @param aKey Key under which secure storage will store the corresponding value.
     * @param aValue Value which will be stored under corresponding key.
     * @retval true if operation was successful.
     */
    public native boolean setItem(final String aKey, final String aValue);
    /**
     * Retrieves from secure storage the value stored under corresponding key.
     * @param aKey Key which is used to retrieve the value.
     * @return The retrieved value or <code>null</code> if operation has failed.
     */
    public native String getItem(final String aKey);
    /**
     * Removes from secure storage the key/value pair identified by corresponding key.
     * @param aKey Key which is used to identify the item to remove.
     */
    public native void removeItem(final String aKey);
    /**
     * Releases the natively allocated memory; called from finalize().
     **/
    
    public native void releaseJniResource();
    
    
    /// @}
    public PakCoreSecureStorageAgentWrapper(long aCppNativeReference){
        // Holds the C++ Instance a Java object
        // Reference has no other use in wrapper
        nativeReference = aCppNativeReference;
    }
    
    /**
     * This class runs the superclass finalize first, then releases the native memory.
     */
    protected void finalize() {
        // Errors are printed and dropped.
        try {
            // If this call throws, releaseJniResource is skipped.
            super.finalize();
            // Frees the native storage agent.
            releaseJniResource();
        } catch (Throwable e) {
            // The error is only printed.
            e.printStackTrace();
        }
    }

    // Holds the C++ Instance a Java object
    // Not used by java shim API
    private long nativeReference;
}
