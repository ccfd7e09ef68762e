package dorsafen.cpak.api;

import java.util.Calendar;

/**
 * DRM entitlement.
 */
public abstract class PakCoreDrmEntitlement {

    /**
     * Entitlement states.
     */
    public enum EEntitlementState implements IPakCoreEntitlementState {
        /**
         * No entitlement exists for this content; request a license first.
         */
        MISSING, /*!< No entitlement has been provided for the content this entitlement is intended for */
        /**
         * The only state in which the content can be played.
         */
        USABLE, /*!< The entitlement is valid for the content it is intended for */
        /**
         * The entitlement data cannot be read.
         */
        UNREADABLE, /*!< The entitlement is unreadable either due to corruption or invalid signing/encryption */
        /**
         * Expired by date; see getExpirationDate.
         */
        EXPIRED, /*!< Expired entitlement by date */
        /**
         * Resolved through home domain information, not by a new license alone.
         */
        HOME_DOMAIN_MISSING, /*!< Missing home domain rule */
    }
    
    /**
     * Returns the interface type; compare it against EEntitlementState values.
     */
    public abstract IPakCoreEntitlementState getState();
    
    /**
     * Activates the entitlement (by submitting it for processing)
     */
    public abstract void setEntitlement(final String aEntitlement, final String aUcp);

    /**
     * Returns the contentId for which the entitlement being managed is intended for.
     * @return The contentID associated to this entitlement.
     */
    public abstract String getContentId();

    /**
     * Returns the human friendly content name for which the entitlement being managed is intended for.
     * @return The content name associated to this entitlement.
     */
    public abstract String getContentName();

    /**
     * Returns whether the entitlement has been stored in persistent memory
     * @return true if the entitlement has been stored to persistent memory
     */
    public abstract boolean isPersisted();

    /**
     * Returns the key identifier for data scrambling
     * @return The key Identifier associated to this entitlement.
     */
    public abstract String getKeyId();

    /**
     * Returns the associated home domain key index for data scrambling
     * @return The home domain key index associated to this entitlement.
     */
    public abstract int getRelatedHomeDomainKeyIndex();

    /**
     * Returns the name of the associated home domain
     * @return associated home domain
     */
    public abstract String getRelatedHomeDomainName();

    /**
     * Returns maximum number of 24H periods the OTT content can be viewed. This value is 1 if no viewing windows duration was provided
     * by the content provider.
     * @return The viewing window number of 24h periods
     */
    public abstract int getViewingWindowDuration();

    /**
     * Returns whether the entitlement viewing window duration is relative to the time at which its first visualization has been initiated
     * @return true if the viewing window duration is relative a time at which its first visualization has been initiated
     */
    public abstract boolean isViewingWindowRelative();

    /**
     * Returns the time at which the entitlement was enabled for the first time
     * @return The time at which the entitlement was enabled for the first time
     */
    public abstract Calendar getFirstVisualizationDate();

    /**
     * Returns time at which the entitlement was created
     * @return The Entitlement creation date
     */
    public abstract Calendar getCreationDate();

    /**
     * Returns the time at which the entitlement is expiring (defined by a general expiration date or a viewing window expiry date)
     * @return The Entitlement Expiration date
     */
    public abstract Calendar getExpirationDate();

    /**
     * Returns the associated custom metadata information for this entitlement
     * @return Custom metadata of the entitlement
     */
    public abstract String getSpecificMetadata();

    /**
     * Checks whether the license can be requested (based on the entitlement usability state)
     * @param aServerLicenseUrl URL of the server where the license can be requested from
     * @return bool License can be requested
     */
    public boolean requestLicense(final String aServerLicenseUrl, final String aMetaDataId)
    {
        // Passes empty request data.
        return requestLicense(aServerLicenseUrl, aMetaDataId, "");
    }

    /**
     * Checks whether the license can be requested (based on the entitlement usability state)
     * @param aServerLicenseUrl URL of the server where the license can be requested from
     * @return bool License can be requested
     */
    public abstract boolean requestLicense(final String aServerLicenseUrl, final String aMetaDataId, final String aLicenseRequestData);

    /**
     * Returns the usage rules associated with this entitlement - these rules were set by the DRM content provider
     * @return UCP (OTT) Usage rules
     */
    public abstract String getStandardUsageRules();

    /**
     * Returns the usage rules associated with this entitlement
     * @return UCP (OTT) Usage rules
     */
    public abstract String getOperatorUsageRules();

    /**
     * Private data from the server for this entitlement, handed back unchanged.
     */
    public abstract String getServerPrivateData();

    /**
     * Returns a PRM entitlement syntax from this entitlement usage rules.
     * The usage rules support the definition of a specific PRM syntax: iptv:basic
     * @return The PRM entitlement syntax
     */
    public abstract String generatePrmSyntax();

    // Comms
    public abstract String getEntitlementPayloadForServer();

    /**
     * Builds the entitlement payload with the extra data added.
     */
    public abstract String getEntitlementPayloadForServer(String aExtraData);

    /**
     * Gets the communication status of this license's customer services communication.
     * @return The returned status corresponds to the last occured http communication dedicated to this license.
     */
    public abstract IPakCoreCommunicationStatus.EPakCommunicationStatus getLastCommunicationStatus();

    /**
     * Gets the error code of the last occured http communication.
     * @return The returned value is only relevant after receiving a HTTP_COMMUNICATION_ERROR error.
     *         Empty value means no error has occurred.
     */
    public abstract String getLastHttpStatus();
}
