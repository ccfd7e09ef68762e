/*
 * Presents a native progressive buffering descrambling session through the Java API, with every
 * session call implemented in native code. The object keeps only the long handle given to its
 * constructor, and finalize frees the native resource before the superclass finalizer runs.
 */
package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.PakCoreDescramblingSession;
import dorsafen.cpak.api.PakCoreProgressiveBufferingDscSession;

class PakCoreProgressiveBufferingDscSessionWrapper extends PakCoreProgressiveBufferingDscSession {
    
    public native boolean enqueueScrambledBufferData(final byte[] scrambledBufferData) throws Exception;
    
    public native byte[] dequeueClearBufferData(final boolean aFlush) throws Exception;

    public native PakCoreDescramblingSession getRelatedDescramblingSession();

    public native void terminateSession();

    // This releases the natively allocated memory
    private native void releaseJniResource();

    protected void finalize() {
        // Any Throwable from the release or from the superclass finalizer is printed and
        // swallowed, so finalization never propagates an error.
        try {
            releaseJniResource();
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The handle is stored unchecked; a zero or stale value is not detected here.
     */
    public PakCoreProgressiveBufferingDscSessionWrapper(final long nativePakCoreProgressiveBufferingDSCSession) {
        nativeReference = nativePakCoreProgressiveBufferingDSCSession;
    }
    
    // Holds the C++ Instance a Java object
    // Not used by Shim Layer
    private long nativeReference;
}
