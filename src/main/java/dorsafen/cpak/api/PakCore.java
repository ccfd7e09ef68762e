package dorsafen.cpak.api;

/**
 * Entry point of the PAK DRM agent: hands out the agent and opens descrambling sessions.
 * The instance is made by the native agent library, which is not shipped with this project, so
 * {@link #getInstance()} has no agent to hand out and returns null.
 */
public abstract class PakCore {
    private static PakCore sInstance;

    public static PakCore getInstance() {
        return sInstance;
    }

    public abstract PakCoreDrmAgent getDrmAgent();

    /**
     * Opens a descrambling session for the content and signalization given; null when it fails.
     */
    public abstract PakCoreDescramblingSession openDescramblingSession(final String aContentId, final String aSignalization, final byte[] aData);
}
