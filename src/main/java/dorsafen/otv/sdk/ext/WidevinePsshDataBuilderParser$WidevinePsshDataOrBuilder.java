package dorsafen.otv.sdk.ext;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by the message type; it declares no members of its own.
 */
public interface WidevinePsshDataBuilderParser$WidevinePsshDataOrBuilder extends MessageLiteOrBuilder {
}
