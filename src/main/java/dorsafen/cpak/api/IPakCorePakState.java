package dorsafen.cpak.api;

/**
 * State of the DRM agent; see PakCoreDrmAgent.EPakState.
 */
public interface IPakCorePakState {
}
