/*
 * Decodes Widevine CENC PSSH headers with the protobuf lite runtime. parseFrom asks the default
 * instance for its parser, which calls dynamicMethod with PARSE_PARTIAL_FROM, and that runs the
 * private constructor to read tags. A presence bit in bitField is set for each optional field
 * read, and writeTo, getSerializedSize and MERGE_FROM all check those bits. The repeated key id
 * list is frozen once parsing ends.
 */
package com.cytavex.hss.utils;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Class handling the decoding of WidevineCenc pssh headers.
 */
public final class WidevineCencHeaderOuterClass {
  /** proto interface of the header message */
  public interface WidevineCencHeaderOrBuilder extends MessageLiteOrBuilder {
  }

  /**
   * Used to signal a Widevine cenc PSSH
   */
  public static final class WidevineCencHeader extends
      GeneratedMessageLite<
          WidevineCencHeader, WidevineCencHeader.WidevineCencHeaderBuilder> implements
          WidevineCencHeaderOuterClass.WidevineCencHeaderOrBuilder {

    /**
     * Created lazily in GET_PARSER; volatile so the double-checked locking there publishes it.
     */
    private static volatile Parser<WidevineCencHeader> PARSER;
    /**
     * Built from an empty stream, so every field holds its default and no presence bit is set; the
     * parser and the builder start from it.
     */
    private static final WidevineCencHeader DEFAULT_INSTANCE;

    // field 1: algorithm
    private int algorithm_;
    // field 2: repeated key ids
    public Internal.ProtobufList<ByteString> keyIds;
    // field 3: provider
    private String provider_;
    // field 4: content id
    private ByteString contentId_;
    // field 5: track type
    private String trackType_;
    // field 6: policy
    private String policy_;
    // field 7: crypto period index
    private int cryptoPeriodIndex_;
    // presence bits of the optional fields
    private int bitField;

    static {
      // The empty stream's first readTag returns 0, so the constructor's loop ends at once.
      CodedInputStream input = Internal.EMPTY_CODED_INPUT_STREAM;
      ExtensionRegistryLite.getEmptyRegistry();
      DEFAULT_INSTANCE = new WidevineCencHeader(input);
    }

    /**
     * Defaults are assigned first so that absent fields read as defaults. Tags are then read until
     * tag 0 or until parseUnknownField refuses a tag.
     */
    private WidevineCencHeader(CodedInputStream input) {
      boolean done = false;
      algorithm_ = 0;
      keyIds = emptyProtobufList();
      provider_ = "";
      contentId_ = ByteString.EMPTY;
      trackType_ = "";
      policy_ = "";
      cryptoPeriodIndex_ = 0;
      try {
        while (!done) {
          // A tag is field number times 8 plus wire type: 8 is field 1 as a varint, and 18 is 2
          // times 8 plus 2, field 2 length-delimited.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            case 8: {
              int rawValue = input.readEnum();
              // An enum number outside Algorithm is kept as unknown field 1, so writeTo emits it
              // again, while algorithm_ and bit 1 stay unset.
              if (Algorithm.forNumber(rawValue) == null) {
                super.mergeVarintField(1, rawValue);
              } else {
                bitField |= 1;
                algorithm_ = rawValue;
              }
              break;
            }
            case 18: {
              // The list starts as an immutable empty list and is swapped for a modifiable one at
              // the first key id; each later field 2 appends.
              if (!keyIds.isModifiable()) {
                keyIds = newProtobufList();
              }
              keyIds.add(input.readBytes());
              break;
            }
            case 26: {
              // readStringRequireUtf8 throws InvalidProtocolBufferException on bytes that are not
              // valid UTF-8.
              String value = input.readStringRequireUtf8();
              bitField |= 2;
              provider_ = value;
              break;
            }
            case 34:
              bitField |= 4;
              contentId_ = input.readBytes();
              break;
            case 42: {
              String value = input.readStringRequireUtf8();
              bitField |= 8;
              trackType_ = value;
              break;
            }
            case 50: {
              String value = input.readStringRequireUtf8();
              bitField |= 0x10;
              policy_ = value;
              break;
            }
            case 56:
              bitField |= 0x20;
              cryptoPeriodIndex_ = input.readInt32();
              break;
            default:
              // Other tags are stored in unknownFields; a false return stops the loop.
              if (!parseUnknownField(tag, input)) {
                done = true;
              }
              break;
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Both kinds of failure are rethrown unchecked, carrying the partly built message.
        throw new RuntimeException(e.setUnfinishedMessage(this));
      } catch (IOException e) {
        throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage())
            .setUnfinishedMessage(this));
      } finally {
        // Runs on failure too, so a partial message still has a frozen key list and has called
        // doneParsing.
        if (keyIds.isModifiable()) {
          keyIds.makeImmutable();
        }
        doneParsing();
      }
    }

    @Override
    public final void writeTo(CodedOutputStream stream) throws IOException {
      // Fields are written in number order, each only when its presence bit is set.
      if ((bitField & 1) == 1) {
        int algorithm = this.algorithm_;
        stream.writeTag(1, 0);
        stream.writeEnumNoTag(algorithm);
      }
      // Key ids have no presence bit; each element gets its own field 2 entry, and an empty list
      // writes nothing.
      for (int i = 0; i < keyIds.size(); i++) {
        stream.writeBytes(2, keyIds.get(i));
      }
      if ((bitField & 2) == 2) {
        stream.writeString(3, provider_);
      }
      if ((bitField & 4) == 4) {
        stream.writeBytes(4, contentId_);
      }
      if ((bitField & 8) == 8) {
        stream.writeString(5, trackType_);
      }
      if ((bitField & 0x10) == 16) {
        stream.writeString(6, policy_);
      }
      if ((bitField & 0x20) == 32) {
        int cryptoPeriodIndex = this.cryptoPeriodIndex_;
        stream.writeTag(7, 0);
        stream.writeInt32NoTag(cryptoPeriodIndex);
      }
      // Unknown fields come last, including algorithm numbers that forNumber rejected.
      unknownFields.writeTo(stream);
    }

    @Override
    public final int getSerializedSize() {
      // -1 means not yet computed; the cached size holds because the message is not changed after
      // parsing.
      int size = this.memoizedSerializedSize;
      if (size == -1) {
        int algorithmSize = (bitField & 1) == 1 ? CodedOutputStream.computeEnumSize(1, algorithm_) : 0;
        int keyIdsSize = 0;
        for (int i = 0; i < keyIds.size(); i++) {
          keyIdsSize = CodedOutputStream.computeBytesSizeNoTag(keyIds.get(i)) + keyIdsSize;
        }
        // Each key id adds one tag byte because tag 18 fits in one varint byte: two 16-byte ids
        // give 2 times (1 length byte + 16) plus 2 = 36.
        int total = algorithmSize + keyIdsSize + keyIds.size() * 1;
        if ((bitField & 2) == 2) {
          total += CodedOutputStream.computeStringSize(3, provider_);
        }
        if ((bitField & 4) == 4) {
          total += CodedOutputStream.computeBytesSize(4, contentId_);
        }
        if ((bitField & 8) == 8) {
          total += CodedOutputStream.computeStringSize(5, trackType_);
        }
        if ((bitField & 0x10) == 16) {
          total += CodedOutputStream.computeStringSize(6, policy_);
        }
        size = ((bitField & 0x20) == 32 ? total + CodedOutputStream.computeInt32Size(7, cryptoPeriodIndex_) : total) + unknownFields.getSerializedSize();
        this.memoizedSerializedSize = size;
      }
      return size;
    }

    /**
     * Throws InvalidProtocolBufferException for malformed data.
     */
    public static WidevineCencHeader parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return DEFAULT_INSTANCE.getParserForType().parseFrom(data);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object unused) {
      Object result = this;
      switch (method) {
        case PARSE_PARTIAL_FROM:
          result = new WidevineCencHeader((CodedInputStream) arg);
          break;
        case NEW_INSTANCE: {
          CodedInputStream input = Internal.EMPTY_CODED_INPUT_STREAM;
          ExtensionRegistryLite.getEmptyRegistry();
          result = new WidevineCencHeader(input);
          break;
        }
        case IS_INITIALIZED:
          result = DEFAULT_INSTANCE;
          break;
        case MAKE_IMMUTABLE:
          // Only the key list needs freezing; the other fields hold ints, Strings and ByteStrings,
          // which cannot change.
          keyIds.makeImmutable();
          result = null;
          break;
        case NEW_BUILDER:
          result = new WidevineCencHeaderBuilder();
          break;
        case MERGE_FROM:
          // Merging the default instance changes nothing, since none of its fields are set.
          if (arg != DEFAULT_INSTANCE) {
            WidevineCencHeader other = (WidevineCencHeader) arg;
            if ((other.bitField & 1) == 1) {
              // An algorithm number that forNumber rejects is replaced by UNENCRYPTED (0) when
              // merged.
              Algorithm algorithm = Algorithm.forNumber(other.algorithm_);
              if (algorithm == null) {
                algorithm = Algorithm.UNENCRYPTED;
              }
              if (algorithm == null) {
                throw new NullPointerException();
              }
              bitField |= 1;
              algorithm_ = algorithm.getNumber();
            }
            if (!other.keyIds.isEmpty()) {
              // If this list is empty it takes over the other's list; otherwise it is copied when
              // immutable and then extended, so [a] merged with [b, c] gives [a, b, c].
              if (keyIds.isEmpty()) {
                keyIds = other.keyIds;
              } else {
                if (!keyIds.isModifiable()) {
                  keyIds = newProtobufList(keyIds);
                }
                keyIds.addAll(other.keyIds);
              }
            }
            // A field set in the other message overwrites this one's and sets its bit; fields
            // unset there keep this message's values.
            if ((other.bitField & 2) == 2) {
              bitField |= 2;
              provider_ = other.provider_;
            }
            if ((other.bitField & 4) == 4) {
              ByteString contentId = other.contentId_;
              if (contentId == null) {
                throw new NullPointerException();
              }
              bitField |= 4;
              contentId_ = contentId;
            }
            if ((other.bitField & 8) == 8) {
              bitField |= 8;
              trackType_ = other.trackType_;
            }
            if ((other.bitField & 0x10) == 16) {
              bitField |= 0x10;
              policy_ = other.policy_;
            }
            if ((other.bitField & 0x20) == 32) {
              int cryptoPeriodIndex = other.cryptoPeriodIndex_;
              bitField |= 0x20;
              cryptoPeriodIndex_ = cryptoPeriodIndex;
            }
            mergeUnknownFields(other.unknownFields);
          }
          break;
        case GET_DEFAULT_INSTANCE:
          result = DEFAULT_INSTANCE;
          break;
        case GET_PARSER:
          // The second null check inside the lock means only one parser is created when first
          // calls race.
          if (PARSER == null) {
            synchronized (WidevineCencHeader.class) {
              if (PARSER == null) {
                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
              }
            }
          }
          result = PARSER;
          break;
        default:
          throw new UnsupportedOperationException();
      }
      return result;
    }

    public static final class WidevineCencHeaderBuilder extends
        GeneratedMessageLite.Builder<
          WidevineCencHeader, WidevineCencHeaderBuilder> implements
          WidevineCencHeaderOuterClass.WidevineCencHeaderOrBuilder {
      /**
       * Private, so builders come only from NEW_BUILDER; each starts from the default instance.
       */
      private WidevineCencHeaderBuilder() {
        super(WidevineCencHeader.DEFAULT_INSTANCE);
      }

    }

    /**
     * forNumber returns null for any number but 0 and 1, and both parsing and merging test for
     * that null.
     */
    public enum Algorithm implements Internal.EnumLite {
      /**
       * <code>UNENCRYPTED = 0;</code>
       */
      UNENCRYPTED(0),
      /**
       * <code>AESCTR = 1;</code>
       */
      AESCTR(1);

      /**
       * <code>UNENCRYPTED = 0;</code>
       */
      public static final int UNENCRYPTED_VALUE = 0;
      /**
       * <code>AESCTR = 1;</code>
       */
      public static final int AESCTR_VALUE = 1;

      /**
       * Adapter through which the runtime looks up enum numbers; it delegates to forNumber.
       */
      private static final Internal.EnumLiteMap<
          Algorithm> internalValueMap =
            new Internal.EnumLiteMap<Algorithm>() {
              @Override
              public Algorithm findValueByNumber(int number) {
                return Algorithm.forNumber(number);
              }
            };

      private final int value;

      @Override
      public final int getNumber() {
        return value;
      }

      /**
       * @param value The number of the enum to look for.
       * @return The enum associated with the given number.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @Deprecated
      public static Algorithm valueOf(int value) {
        return forNumber(value);
      }

      public static Algorithm forNumber(int value) {
        switch (value) {
          case 0: return UNENCRYPTED;
          case 1: return AESCTR;
          default: return null;
        }
      }

      public static Internal.EnumLiteMap<Algorithm>
          internalGetValueMap() {
        return internalValueMap;
      }

      Algorithm(int value) {
        this.value = value;
      }
    }
  }


}
