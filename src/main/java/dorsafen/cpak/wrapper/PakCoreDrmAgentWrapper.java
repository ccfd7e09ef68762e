package dorsafen.cpak.wrapper;

import java.util.Calendar;
import java.util.List;

import dorsafen.cpak.api.IPakCoreCommunicationStatus;
import dorsafen.cpak.api.IPakCoreLicense;
import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.IPakCorePakState;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCoreDrmEntitlement;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.cpak.api.PakCoreHomeDomainsInformation;

/**
 * A Java shell over a native agent; all behaviour lives in native code.
 */
class PakCoreDrmAgentWrapper extends PakCoreDrmAgent {
    
    /**
     * The wrapper takes over the native handle, and releaseJniResource frees it during
     * finalisation.
     */
    public PakCoreDrmAgentWrapper(final long aCppNativeReference) {
        // Holds the C++ Instance as a Java objects 64bit long value.
        // Not used Shim by Java side.
        nativeReference = aCppNativeReference;
    }
    
    /**
     * This class runs the superclass finalize first and then releases the native memory.
     */
    protected void finalize() {
        try {
            // If this call throws, releaseJniResource is skipped and the native memory stays
            // allocated.
            super.finalize();
            // Frees the native agent; the object must not be used after this point.
            releaseJniResource();
        } catch (Throwable e) {
            // The error is printed and then dropped.
            e.printStackTrace();
        }
    }
    
    /**
     * The overloads without the flag come from the parent class.
     */
    public native void silentInitialize(final String aOperatorUrl, final String aMetaDataId, final String aInitializationData, final boolean aIgnoreLoop);
    
    /**
     * Answered by native code.
     */
    public native IPakCorePakState getState();
    
    /**
     * The listener is held natively until it is removed.
     */
    public native boolean addPakStateChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Listeners that are not removed stay registered for as long as the native agent exists.
     */
    public native void removePakStateChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Gets the error code of the last occurred http communication.
     * @return The returned value is only relevant after receiving a LICENSE_PREFETCH_RETRIEVING_DATA_FROM_NETWORK_ERROR error.
     *         Empty value means no error has occurred.
     */
    public native String getLastHttpStatus();
    
    /**
     * Gets the error string of the last occurred TLSError.
     * @return The returned value is only relevant after receiving a LICENSE_PREFETCH_RETRIEVING_DATA_FROM_NETWORK_ERROR error.
     *         Empty value means no error has occurred.
     */
    public native String getLastGlobalError();
    
    /**
     * The listener is held natively until it is removed.
     */
    public native boolean addStorageErrorListener(final IPakCoreNotifListener aListener);
    
    /**
     * Counterpart of addStorageErrorListener.
     */
    public native void removeStorageErrorListener(final IPakCoreNotifListener aListener);
    
    /**
     * Gets the storage error occurred during the last operation in helper device.
     * @return The returned value is only relevant after receiving a STORAGE_ERROR.
     *         NO_ERROR means no error has occurred.
     */
    public native EPakStorageError getLastStorageError();
    
    // Generic
    /**
     * An user-defined agent for Open Mobile logging.
     * @param aAgentName The user-defined agent name or just an arbitrary string value.
     */
    public native void setUserAgent(final String aAgentName);
    
    /**
     * Retrieve strong verified secure time.
     * @return  The secure UTC NTP time if it was available in TEE or null if it was not available.
     */
    public native Calendar getSecureTime();

    /**
     * Answered by native code.
     */
    public native void initialize(String aServerUrl);
    
    // ID/Communication API
    public native String getDeviceId();
    
    /**
     * Answered by native code.
     */
    public native String getDeviceUniqueId();
    
    /**
     * Built by native code.
     */
    public native String getInitializationPayloadForServer(); 
    
    /**
     * Built by native code with the data given.
     */
    public native String getInitializationPayloadForServer(String aInitData); 
    
    
    /**
     * Answered by native code.
     */
    public native IPakCoreCommunicationStatus.EPakCommunicationStatus getLastCommunicationStatus();

    /**
     * Retrieves the custom metadata of the metadata with identifier key in content packet.
     * @return The unecrypted metadata.
     */
    public native String getMetadata(final String aId);
    
    /**
     * Answered by native code.
     */
    public native String getServerPrivateData();
    
    /// @name Entitlements
    /// @{
    
    public native List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(boolean aReload);
    
    /**
     * Answered by native code.
     */
    public native List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(byte[] aEncryptedPackage, String aUcp);

    /**
     * Answered by native code.
     */
    public native List<PakCoreDrmEntitlement> generateListofDrmEntitlements(byte[] aEncryptedPackage, String aUcp, boolean aReturnNonUsable);
    
    /**
     * Handled by native code.
     */
    public native void eraseStoredEntitlements();
    
    /**
     * Handled by native code.
     */
    public native void eraseStoredEntitlements(List<PakCoreDrmEntitlement> aEntitlements);

    /// @}
    
    /// @name Sessions
    /// @{
    
    public native boolean addSessionsChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Each session in the list is a native-backed wrapper.
     */
    public native List<PakCoreDrmSession> getDrmSessions();
    
    /**
     * Counterpart of addSessionsChangedListener.
     */
    public native void removeSessionsChangedListener(final IPakCoreNotifListener aListener);
    
    /// @}
    
    /// @name Prefetch Licenses
    /// @{
    
    public native ELicensePrefetchingState getLicensePrefetchingState();

    /**
     * The other overloads of prefetchLicenses come from the parent class.
     */
    public native boolean prefetchLicenses(final String aId, final String aUrl, final String aData, boolean aAsyncOperation);
    
    /**
     * Built by native code.
     */
    public native String getPrefetchLicensesPayloadForServer(final String aId);

    /**
     * Counterpart of removePrefetchLicensesStateChangedListener.
     */
    public native boolean addPrefetchLicensesStateChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Counterpart of addPrefetchLicensesStateChangedListener.
     */
    public native void removePrefetchLicensesStateChangedListener(final IPakCoreNotifListener aListener);

    /// @}
    
    /// Import Licenses
    /// @{
    
    public native ELicenseImportationState getLicenseImportationState();

    /**
     * The synchronous overload comes from the parent class.
     */
    public native boolean importLicenses(final List<IPakCoreLicense> aLicenses, boolean aAsyncOperation);

    /**
     * Counterpart of removeLicenseImportationStateChangedListener.
     */
    public native boolean addLicenseImportationStateChangedListener(final IPakCoreNotifListener aListener);
    
    /**
     * Counterpart of addLicenseImportationStateChangedListener.
     */
    public native void removeLicenseImportationStateChangedListener(final IPakCoreNotifListener aListener);

    /// @}
    
    /// Home Domains
    /// @{
    
    public native boolean addHomeDomainsChangedListener(final IPakCoreNotifListener aListener);

    /**
     * Returns a wrapper filled in by native code.
     */
    public native PakCoreHomeDomainsInformation getHomeDomainsInformation();

    /**
     * Counterpart of addHomeDomainsChangedListener.
     */
    public native void removeHomeDomainsChangedListener(final IPakCoreNotifListener aListener);

    /// @}
    
    public native void releaseJniResource();
    
    // Holds the C++ Instance a Java object
    // Not used by Java Shim API
    private long nativeReference;
}
