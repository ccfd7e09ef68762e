package dorsafen.cpak.api;

import java.util.Calendar;
import java.util.List;

/**
  * DRM Agent for managing Entitlements.
  */
public abstract class PakCoreDrmAgent {
    /**
     * DRM Agent init states
     */
    public enum EPakState implements IPakCorePakState {
        /**
         * Any value other than READY means streaming calls should not be made yet.
         */
        READY,                             /*!< The PAK is ready for streaming */
        /**
         * A transient state; wait for a state change notification instead of polling in a tight
         * loop.
         */
        INITIALIZING,                      /*!< The PAK is in its initialization phase */
        /**
         * The agent can recover from this state once the server is reachable again.
         */
        ERROR_CONNECTION_REQUIRED,         /*!< The PAK was previously initializes, server communication is required */
        /**
         * The FATAL_ERROR values are terminal; retrying initialisation is not expected to succeed.
         */
        FATAL_ERROR,                       /*!< An unspecific fatal error occurred, the PAK can not be initialized and the application should not attempt to initialize it again */
        FATAL_ERROR_OPERATOR,              /*!< The PAK initialization failed due to operator error. The PAK can not be initialized and the application should not attempt to initialize it again */
        /**
         * Fixed by granting the named permission, not by calling initialise again.
         */
        FATAL_ERROR_STORAGE_PERMISSION,    /*!< READ_EXTERNAL_STORAGE permission is required in order to activate Dorsafen Pak */
        FATAL_ERROR_PHONE_STATE_PERMISSION,/*!< READ_PHONE_STATE permission is required in order to activate Dorsafen Pak */
    }
    
    /**
     * The abstract variant carries the loop flag; the three-argument overload below always passes
     * false.
     */
    public abstract void silentInitialize(final String aOperatorUrl, final String aMetaDataId, final String aInitializationData, final boolean aIgnoreLoop);
    /**
     * Convenience overload that keeps the default behaviour of not ignoring the loop.
     */
    public void silentInitialize(final String aOperatorUrl, final String aMetaDataId, final String aInitializationData)
    {
        // Delegates with aIgnoreLoop set to false.
        silentInitialize(aOperatorUrl, aMetaDataId, aInitializationData, false);
    }
    
    /**
     * Returns the interface type, so callers compare it against EPakState values.
     */
    public abstract IPakCorePakState getState();
    
    /**
     * Returns whether the listener was added; pair each add with the matching remove.
     */
    public abstract boolean addPakStateChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Counterpart of addPakStateChangedListener.
     */
    public abstract void removePakStateChangedListener(final IPakCoreNotifListener aListener);
    /**
     * Gets the error code of the last occurred http communication.
     * @return The returned value is only relevant after receiving a LICENSE_PREFETCH_RETRIEVING_DATA_FROM_NETWORK_ERROR error.
     *         Empty value means no error has occurred.
     */
    public abstract String getLastHttpStatus();
    
    /**
     * Gets the error string of the last occurred TLSError.
     * @return The returned value is only relevant after receiving a LICENSE_PREFETCH_RETRIEVING_DATA_FROM_NETWORK_ERROR error.
     *         Empty value means no error has occurred.
     */
    public abstract String getLastGlobalError();
    
    /**
     * Listeners registered here are told to read getLastStorageError.
     */
    public abstract boolean addStorageErrorListener(final IPakCoreNotifListener aListener);
    
    /**
     * Counterpart of addStorageErrorListener.
     */
    public abstract void removeStorageErrorListener(final IPakCoreNotifListener aListener);
    
    /**
     * Gets the storage error occurred during the last operation in helper device.
     * @return The returned value is only relevant after receiving a STORAGE_ERROR.
     *         NO_ERROR means no error has occurred.
     */
    public abstract EPakStorageError getLastStorageError();
    
    // Generic
    /**
     * An user-defined agent for Open Mobile logging.
     * @param aAgentName The user-defined agent name or just an arbitrary string value.
     */
    public abstract void setUserAgent(final String aAgentName);
    
    /**
     * Retrieve strong verified secure time.
     * @return  The secure UTC NTP time if it was available in TEE or null if it was not available.
     */
    public abstract Calendar getSecureTime();

    /**
     * Initialises against the server URL given, unlike silentInitialize, which also takes metadata
     * and initialisation data.
     */
    public abstract void initialize(String aServerUrl);
    
    // ID/Communication API
    public abstract String getDeviceId();
    
    /**
     * A separate value from getDeviceId; do not use the two interchangeably.
     */
    public abstract String getDeviceUniqueId();
    
    /**
     * Builds the payload the application sends to the server while initialising.
     */
    public abstract String getInitializationPayloadForServer(); 
    
    /**
     * Same as the no-argument form, with application data added to the payload.
     */
    public abstract String getInitializationPayloadForServer(String aInitData); 
    
    
    /**
     * Reports the status of the agent's last server exchange only, not that of single
     * entitlements.
     */
    public abstract IPakCoreCommunicationStatus.EPakCommunicationStatus getLastCommunicationStatus();

    /**
     * Retrieves the custom metadata of the metadata with identifier key in content packet.
     * @return The unecrypted metadata.
     */
    public abstract String getMetadata(final String aId);
    
    /**
     * Private data as returned by the server, handed back unchanged.
     */
    public abstract String getServerPrivateData();
    
    /// @name Entitlements
    /// @{
    
    public abstract List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(boolean aReload);
    
    /**
     * Reads the stored entitlements that match the encrypted package and the UCP given.
     */
    public abstract List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(byte[] aEncryptedPackage, String aUcp);

    /**
     * With aReturnNonUsable false, entitlements that are not usable are left out of the list.
     */
    public abstract List<PakCoreDrmEntitlement> generateListofDrmEntitlements(byte[] aEncryptedPackage, String aUcp, boolean aReturnNonUsable);
    
    /**
     * Removes every stored entitlement.
     */
    public abstract void eraseStoredEntitlements();
    
    /**
     * Removes only the entitlements in the list given.
     */
    public abstract void eraseStoredEntitlements(List<PakCoreDrmEntitlement> aEntitlements);

    /// @}
    
    /// @name Sessions
    /// @{
    
    public abstract boolean addSessionsChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Returns a snapshot; register a sessions-changed listener to hear about later changes.
     */
    public abstract List<PakCoreDrmSession> getDrmSessions();
    
    public abstract void removeSessionsChangedListener(final IPakCoreNotifListener aListener);
    
    /// @}
    
    /// @name Prefetch Licenses
    /// @{
    
    public abstract ELicensePrefetchingState getLicensePrefetchingState();

    /**
     * Passes empty request data and runs synchronously, so the call blocks until prefetching is
     * done.
     */
    public boolean prefetchLicenses(final String aId, final String aUrl) {
        return prefetchLicenses(aId, aUrl, "", false);
    }

    /**
     * Runs synchronously with the data given.
     */
    public boolean prefetchLicenses(final String aId, final String aUrl, final String aData) {
        return prefetchLicenses(aId, aUrl, aData, false);
    }
    
    /**
     * When aAsyncOperation is true, the return value only reports that the request started; follow
     * progress through the prefetch listener.
     */
    public abstract boolean prefetchLicenses(final String aId, final String aUrl, final String aData, boolean aAsyncOperation);
    
    /**
     * Builds the server payload for prefetching under the identifier given.
     */
    public abstract String getPrefetchLicensesPayloadForServer(final String aId);

    /**
     * Notified when getLicensePrefetchingState changes.
     */
    public abstract boolean addPrefetchLicensesStateChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Counterpart of addPrefetchLicensesStateChangedListener.
     */
    public abstract void removePrefetchLicensesStateChangedListener(final IPakCoreNotifListener aListener);

    /// @}
    
    /// Import Licenses
    /// @{
    
    public abstract ELicenseImportationState getLicenseImportationState();

    /**
     * Runs the import synchronously.
     */
    public boolean importLicenses(final List<IPakCoreLicense> aLicenses){
        return importLicenses(aLicenses, false);
    }

    /**
     * When aAsyncOperation is true, follow progress through getLicenseImportationState and its
     * listener.
     */
    public abstract boolean importLicenses(final List<IPakCoreLicense> aLicenses, boolean aAsyncOperation);

    /**
     * Notified when getLicenseImportationState changes.
     */
    public abstract boolean addLicenseImportationStateChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Counterpart of addLicenseImportationStateChangedListener.
     */
    public abstract void removeLicenseImportationStateChangedListener(final IPakCoreNotifListener aListener);

    /// @}
    
    /// Home Domains
    /// @{
    
    public abstract boolean addHomeDomainsChangedListener(final IPakCoreNotifListener aListener);

    /**
     * Related entitlements report HOME_DOMAIN_MISSING when the rule they need is absent.
     */
    public abstract PakCoreHomeDomainsInformation getHomeDomainsInformation();

    /**
     * Counterpart of addHomeDomainsChangedListener.
     */
    public abstract void removeHomeDomainsChangedListener(final IPakCoreNotifListener aListener);

    /// @}
    
    /**
     * DRM Agent storage errors.
     */
    public enum EPakStorageError {
        /**
         * The value getLastStorageError returns when the last operation succeeded.
         */
        NO_ERROR,                      /*!< No error */
        /**
         * Freeing storage or erasing entitlements can clear this condition.
         */
        DATABASE_OR_DISK_FULL,         /*!< The database storage is full or the disk is full */
        /**
         * The storage operation was refused.
         */
        NOT_ALLOWED,                   /*!< The storage operation is forbiden */
        /**
         * An internal database error.
         */
        DB_ERROR,                      /*!< Internal database error */
    }
    
    /**
     * Prefetch license engine statuses.
     */
    public enum ELicensePrefetchingState {
        /**
         * The value before any prefetch work is done.
         */
        UNSTARTED,     /*!< License prefetching was just started. */
        /**
         * Prefetching has partly run; wait for DONE or an error.
         */
        IN_PROGRESS,   /*!< First stages of license prefetching are done but not all of them are done. */
        /**
         * Prefetching finished and all licenses were populated.
         */
        DONE,          /*!< License prefetching is done. All licenses were populated. */
        /**
         * getLastHttpStatus and getLastGlobalError give the cause.
         */
        ERROR_COMMUNICATION_FAILED,  /*!< Communication errors occurred */    
    }
    
    /**
     * License importation engine statuses. 
     */
    public enum ELicenseImportationState {
        /**
         * The value before any import work is done.
         */
        UNSTARTED,     /*!<  License importation was just started. */
        /**
         * Importing has partly run; wait for DONE.
         */
        IN_PROGRESS,   /*!< First stages of license importation are done but not all of them are done. */
        /**
         * No error value is defined for importing, so check the return value of importLicenses.
         */
        DONE,          /*!< License importation is done. All licenses were populated. */
    }

}
