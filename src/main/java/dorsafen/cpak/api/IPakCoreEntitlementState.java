package dorsafen.cpak.api;

/**
 * State of an entitlement; see PakCoreDrmEntitlement.EEntitlementState.
 */
public interface IPakCoreEntitlementState {
}
