package dorsafen.cpak.api;

/**
 * Descrambling session with progressive enqueue of scrambled data and dequeue of clear data.
 */
public abstract class PakCoreProgressiveBufferingDscSession {

    /**
     * Data can be added in several pieces; each call extends the buffer of this session.
     */
    public abstract boolean enqueueScrambledBufferData(final byte[] scrambledBufferData) throws Exception;
    
    /**
     * With aFlush true, clear data still held back is returned as well; use this at the end of the
     * stream.
     */
    public abstract byte[] dequeueClearBufferData(final boolean aFlush) throws Exception;

    /**
     * The descrambling session whose key and signalling this session uses.
     */
    public abstract PakCoreDescramblingSession getRelatedDescramblingSession();

    /**
     * End the session with this call before dropping the last reference.
     */
    public abstract void terminateSession();
}
