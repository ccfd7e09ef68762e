package dorsafen.cpak.api;

import java.util.Calendar;
import java.util.List;

/**
 * The home domains of the device and their dates.
 */
public abstract class PakCoreHomeDomainsInformation {
    public abstract Calendar getCreationDate();

    public abstract Calendar getExpirationDate();

    public abstract Calendar getRenewalDate();

    public abstract List<PakCoreHomeDomain> getHomeDomains();
}
