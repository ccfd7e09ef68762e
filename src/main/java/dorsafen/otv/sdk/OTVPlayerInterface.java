package dorsafen.otv.sdk;

/**
 * The OTVPlayer interface.
 */
@SuppressWarnings("unused")
public interface OTVPlayerInterface {
}
