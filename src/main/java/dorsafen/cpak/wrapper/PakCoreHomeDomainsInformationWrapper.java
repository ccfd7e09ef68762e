package dorsafen.cpak.wrapper;

import java.util.Calendar;
import java.util.List;

import dorsafen.cpak.api.PakCoreHomeDomain;
import dorsafen.cpak.api.PakCoreHomeDomainsInformation;

/**
 * A snapshot of home domain data, filled in by native code.
 */
class PakCoreHomeDomainsInformationWrapper extends PakCoreHomeDomainsInformation {

    /**
     * Get the creation date of the HomeDomains this Wrapper represents
     *
     * @return Calendar
     */
    public Calendar getCreationDate() {
        // Returns the stored Calendar itself, not a copy, so changing it changes this object.
        return cDate;
    }

    /**
     * Get the expiration date of the HomeDomains this Wrapper represents
     *
     * @return Calendar
     */
    public Calendar getExpirationDate() {
        // Returns the stored Calendar itself.
        return eDate;
    }

    /**
     * Get the renewal date of the HomeDomains this Wrapper represents
     *
     * @return Calendar
     */
    public Calendar getRenewalDate() {
        // Returns the stored Calendar itself.
        return rDate;
    }

    /**
     * Get a list of the HomeDomains this Wrapper represents
     *
     * @return List
     */
    public List<PakCoreHomeDomain> getHomeDomains() {
        // Returns the stored list itself, not a copy.
        return homeDomains;
    }

    /**
     * Set only in the constructor.
     */
    private Calendar cDate;
    /**
     * Set only in the constructor.
     */
    private Calendar eDate;
    /**
     * Set only in the constructor.
     */
    private Calendar rDate;
    /**
     * Set only in the constructor.
     */
    private List<PakCoreHomeDomain> homeDomains;

    /**
     * Package-private; the values passed in are kept as given, without copying.
     */
    PakCoreHomeDomainsInformationWrapper(Calendar aCDate, Calendar aEDate, Calendar aRDate, List<PakCoreHomeDomain> aHomeDomains) {
        // Stored as given.
        cDate = aCDate;
        // Stored as given.
        eDate = aEDate;
        // Stored as given.
        rDate = aRDate;
        // Stored as given.
        homeDomains = aHomeDomains;
    }
}
