package dorsafen.cpak.api;

/**
 * A licence handed to PakCoreDrmAgent.importLicenses.
 */
public interface IPakCoreLicense {
}
