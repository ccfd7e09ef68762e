package dorsafen.otv.sdk.ext;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Protobuf-lite message for a Widevine PSSH data payload; only the repeated key id field is
 * exposed here.
 */
public final class WidevinePsshDataBuilderParser$WidevinePsshData extends GeneratedMessageLite<WidevinePsshDataBuilderParser$WidevinePsshData, Object> implements WidevinePsshDataBuilderParser$WidevinePsshDataOrBuilder {
    private static final WidevinePsshDataBuilderParser$WidevinePsshData DEFAULT_INSTANCE = new WidevinePsshDataBuilderParser$WidevinePsshData();
    private Internal.ProtobufList<ByteString> keyIds_ = emptyProtobufList();

    static {
        // The shared default instance is frozen so parsers can use it as a prototype without it
        // being mutated.
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * The constructor's local values are never stored, so a new instance starts with an empty key
     * id list.
     */
    private WidevinePsshDataBuilderParser$WidevinePsshData() {
        ByteString byteString = ByteString.EMPTY;
        emptyProtobufList();
        emptyProtobufList();
        ByteString byteString3 = ByteString.EMPTY;
    }

    public int getKeyIdsCount() {
        return this.keyIds_.size();
    }

    public ByteString getKeyIds(int index) {
        // Throws IndexOutOfBoundsException when index is outside 0 to getKeyIdsCount() - 1.
        return (ByteString) this.keyIds_.get(index);
    }

    /**
     * Throws InvalidProtocolBufferException when the bytes are not a well-formed message of this
     * type.
     */
    public static WidevinePsshDataBuilderParser$WidevinePsshData parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (WidevinePsshDataBuilderParser$WidevinePsshData) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
}
