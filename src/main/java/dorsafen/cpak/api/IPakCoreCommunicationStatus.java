package dorsafen.cpak.api;

/**
 * Status of the last server exchange.
 */
public interface IPakCoreCommunicationStatus {
    enum EPakCommunicationStatus implements IPakCoreCommunicationStatus {
    }
}
