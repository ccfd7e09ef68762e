package dorsafen.cpak.api.securestorage;

/**
 * Key/value store kept in the agent's secure storage.
 */
public abstract class PakCoreSecureStorageAgent {
    public abstract String getName();

    public abstract void clear();

    public abstract boolean setItem(final String aKey, final String aValue);

    public abstract String getItem(final String aKey);

    public abstract void removeItem(final String aKey);
}
