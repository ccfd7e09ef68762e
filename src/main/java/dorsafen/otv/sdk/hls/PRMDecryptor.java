/*
 * Contract for the decryptors that PRMDecryptorFactory picks. A descrambling session is opened and
 * closed per signalization, and decryptData turns batches of encrypted bytes into clear ones.
 * DecryptionParameters names the stream a batch belongs to and whether the batch ends it.
 */
package dorsafen.otv.sdk.hls;

public interface PRMDecryptor {
   byte[] decryptData(byte[] encryptedData, String keyUrl, byte[] iv, DecryptionParameters parameters);

   boolean openDescramblingSession(String signalization);

   void closeDescramblingSession(String signalization);

   public static final class PRMRuntimeException extends RuntimeException {
      /**
       * PakDecryptor raises this exception with type 1 and a negative error code.
       */
      private final int mType;
      private final int mErrorCode;

      public PRMRuntimeException(int type, int errorCode, String message) {
         super(message);
         this.mType = type;
         this.mErrorCode = errorCode;
      }

      public int getType() {
         return this.mType;
      }

      public int getErrorCode() {
         return this.mErrorCode;
      }
   }

   public static final class DecryptionParameters {
      public final boolean mIsEnd;
      public final int mSourceId;
      public final boolean mIsTerminated;

      public DecryptionParameters(boolean isEnd, int sourceId, boolean isTerminated) {
         this.mIsEnd = isEnd;
         this.mSourceId = sourceId;
         this.mIsTerminated = isTerminated;
      }
   }
}
