/*
 * Reads and writes a protobuf-lite message whose only known field is field 2, a repeated bytes
 * list of key ids. The lite runtime drives the message through dynamicMethod. parseFrom hands the
 * bytes to GeneratedMessageLite, which creates a mutable instance, merges the stream into it tag
 * by tag, and then makes it immutable. writeTo and getSerializedSize walk the same list in the
 * same order. Unknown fields kept during parsing are written after the key ids.
 */
package dorsafen.otv.sdk.ext;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class WidevinePsshDataBuilderParser {
    public interface WidevinePsshDataOrBuilder extends MessageLiteOrBuilder {
    }

    public static final class WidevinePsshData extends GeneratedMessageLite<WidevinePsshData, WidevinePsshData.Builder> implements WidevinePsshDataOrBuilder {
        /**
         * This shared empty, immutable instance is the parse prototype, the base every Builder
         * starts from, and the seed for the parser.
         */
        private static final WidevinePsshData DEFAULT_INSTANCE = new WidevinePsshData();
        private static volatile Parser<WidevinePsshData> PARSER;
        /**
         * The list starts as the runtime's shared empty list; the parse step swaps in a mutable
         * copy before the first add.
         */
        private Internal.ProtobufList<ByteString> keyIds_ = emptyProtobufList();

        static {
            DEFAULT_INSTANCE.makeImmutable();
        }

        private WidevinePsshData() {
        }

        public int getKeyIdsCount() {
            return this.keyIds_.size();
        }

        public ByteString getKeyIds(int index) {
            return this.keyIds_.get(index);
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            for (int i = 0; i < keyIds_.size(); i++) {
                output.writeBytes(2, keyIds_.get(i));
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // A value of -1 means the size has not been computed yet. The result is cached because
            // MAKE_IMMUTABLE freezes the list. Example: one 16-byte key id costs 1 tag byte, 1
            // length byte and 16 data bytes, 18 in all.
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            for (int i = 0; i < keyIds_.size(); i++) {
                size += CodedOutputStream.computeBytesSize(2, keyIds_.get(i));
            }
            size += unknownFields.getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        public static final class Builder extends GeneratedMessageLite.Builder<WidevinePsshData, Builder> implements WidevinePsshDataOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new WidevinePsshData();
                case IS_INITIALIZED:
                    // Any non-null answer tells the runtime the message is initialized; with no
                    // required fields there is nothing to check.
                    return DEFAULT_INSTANCE;
                case MAKE_IMMUTABLE:
                    keyIds_.makeImmutable();
                    return null;
                case NEW_BUILDER:
                    return new Builder();
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    WidevinePsshData other = (WidevinePsshData) arg1;
                    // Merges the other message's key ids into this list through the runtime's
                    // visitor, for merge and copy operations.
                    keyIds_ = visitor.visitList(keyIds_, other.keyIds_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    try {
                        boolean done = false;
                        while (!done) {
                            int tag = input.readTag();
                            // A tag of 0 means the input is exhausted.
                            if (tag == 0) {
                                done = true;
                            } else if (tag == 18) {
                                // Field 2, key_ids: repeated bytes.
                                if (!keyIds_.isModifiable()) {
                                    keyIds_ = mutableCopy(keyIds_);
                                }
                                keyIds_.add(input.readBytes());
                            } else if (!parseUnknownField(tag, input)) {
                                done = true;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Parse errors leave dynamicMethod wrapped in a RuntimeException that
                        // carries the partly parsed message; the lite runtime's parse helpers
                        // unwrap it back into InvalidProtocolBufferException.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                    }
                    return DEFAULT_INSTANCE;
                }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // This is double-checked lazy initialisation; because PARSER is volatile, a
                    // thread that sees it non-null also sees a fully built parser.
                    if (PARSER == null) {
                        synchronized (WidevinePsshData.class) {
                            if (PARSER == null) {
                                PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            }
                        }
                    }
                    return PARSER;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Malformed input throws InvalidProtocolBufferException; an empty array yields a message
         * with no key ids.
         */
        public static WidevinePsshData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
    }
}
