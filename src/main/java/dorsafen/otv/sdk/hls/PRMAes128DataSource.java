/*
 * Wraps an upstream DataSource carrying an encrypted HLS segment and gives ExoPlayer clear bytes.
 * Each refill pulls up to 32768 encrypted bytes through a DataSourceInputStream. That batch goes
 * to the decryptor from PRMDecryptorFactory with the key URL, the current IV and this instance's
 * source id, and the output is appended to a 262144-byte clear buffer that read drains. open must
 * run before read, because read uses the stream that open creates. The last batch carries the end
 * flag so the decryptor can close its per-stream session, and for the Connect decryptor the IV
 * moves forward after each batch.
 */
package dorsafen.otv.sdk.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.connect.ConnectDecryptor;
import dorsafen.otv.sdk.utility.Utils;

public class PRMAes128DataSource implements DataSource {
   /**
    * A process-wide counter that hands out source ids.
    */
   protected static final AtomicInteger gSourceId = new AtomicInteger();
   private final DataSource mUpstream;
   private final Uri mKeyUrl;
   private DataSourceInputStream mSourceInputStream = null;
   /**
    * Holds one batch of encrypted input; mEncryptedDataWritePos is its fill level and goes back to
    * 0 once the batch is sent.
    */
   private final byte[] mEncryptedDataBuf;
   /**
    * Clear bytes are read from mClearDataReadPos up to mClearDataWritePos; appendClearData
    * compacts the buffer when the tail runs short.
    */
   private final byte[] mClearDataBuf;
   private boolean mIsSourceEnd = false;
   private int mEncryptedDataWritePos = 0;
   private int mClearDataReadPos = 0;
   private int mClearDataWritePos = 0;
   private int mTotalClearDataSize = 0;
   /**
    * The IV is not final because, for Connect, updateIVForConnect replaces it after every batch.
    */
   private byte[] mEncryptionIv;
   private final int mSourceId;

   public PRMAes128DataSource(DataSource upstream, DataSpec dataSpec, Uri keyUrl, byte[] encryptionIv) {
      OTVLog.d("PRMAes128DataSource", "Enter - URI = " + dataSpec.uri);
      this.printIVArray(encryptionIv);
      // Each instance gets its own id so the decryptor can keep a separate progressive session per
      // stream; the static counter is atomic, so streams created at once get different ids.
      this.mSourceId = gSourceId.getAndIncrement();
      this.mUpstream = upstream;
      this.mKeyUrl = keyUrl;
      this.mEncryptionIv = encryptionIv;
      this.mEncryptedDataBuf = new byte[32768];
      this.mClearDataBuf = new byte[262144];
      OTVLog.d("PRMAes128DataSource", "Leave");
   }

   @Override
   public final void addTransferListener(TransferListener transferListener) {
      this.mUpstream.addTransferListener(transferListener);
   }

   @Override
   public final long open(DataSpec dataSpec) throws IOException {
      OTVLog.i("PRMAes128DataSource", "Enter - DataSpec URI = " + dataSpec.uri);
      this.mSourceInputStream = new DataSourceInputStream(this.mUpstream, dataSpec);
      this.mSourceInputStream.open();
      // The clear length is known only as the decryptor produces it, so the length is reported as
      // unknown.
      return C.LENGTH_UNSET;
   }

   @Override
   public final int read(byte[] buffer, int offset, int readLength) throws IOException {
      // Fetch and decrypt batches until the request can be filled or upstream ends; a batch may
      // yield fewer clear bytes than asked, so one pass may not be enough. Example: asking for
      // 4096 bytes with nothing buffered reads a full 32768-byte batch, returns 4096 bytes and
      // keeps the rest buffered.
      while(this.availableClearDataSize() < readLength && !this.mIsSourceEnd) {
         this.readDataSource();
         this.decryptData();
      }

      // A short return is allowed. End of input is reported only after upstream has ended and
      // every clear byte has been handed out, and a readLength of 0 returns 0.
      int clearDataSize = Math.min(readLength, this.availableClearDataSize());
      if (clearDataSize > 0) {
         System.arraycopy(this.mClearDataBuf, this.mClearDataReadPos, buffer, offset, clearDataSize);
         this.mClearDataReadPos += clearDataSize;
      } else if (this.mIsSourceEnd) {
         return C.RESULT_END_OF_INPUT;
      }

      return clearDataSize;
   }

   private void decryptData() {
      int inputEncryptedDataSize = this.availableEncryptedDataSize();
      // An end of stream found with an empty buffer (a length that is a multiple of 32768) still
      // sends an empty batch, so the decryptor gets the end flag and flushes its last clear bytes.
      if (inputEncryptedDataSize > 0 || this.mIsSourceEnd) {
         byte[] inputEncryptedData;
         // A full batch is passed as it is; a partial batch is cut to its exact length, because
         // the decryptor receives whole arrays.
         if (inputEncryptedDataSize == 32768) {
            inputEncryptedData = this.mEncryptedDataBuf;
         } else {
            inputEncryptedData = Arrays.copyOfRange(this.mEncryptedDataBuf, 0, inputEncryptedDataSize);
         }

         boolean isEnd = this.mIsSourceEnd;
         boolean isTerminated = false;
         // When this case applies, the batch goes through Utils.makeBufferSizeAlign16 and is sent
         // with the terminated flag instead of the end flag.
         if (this.isWorkaroundIFrame()) {
            inputEncryptedData = Utils.makeBufferSizeAlign16(inputEncryptedData);
            isTerminated = true;
            isEnd = false;
         }

         // The decryptor is looked up for each batch, and its PRMRuntimeException passes straight
         // out of read.
         byte[] outputClearData = PRMDecryptorFactory.getDecryptor().decryptData(inputEncryptedData, this.mKeyUrl.toString(), this.mEncryptionIv, new PRMDecryptor.DecryptionParameters(isEnd, this.mSourceId, isTerminated));
         if (outputClearData.length > 0) {
            this.appendClearData(outputClearData);
            this.mTotalClearDataSize += outputClearData.length;
         }

         // This must run before the write position is reset, because it uses that position to take
         // the last 16 encrypted bytes of the batch just sent as the IV for the next batch.
         if (isConnectDrm()) {
            this.updateIVForConnect();
         }

         this.mEncryptedDataWritePos = 0;
      }

   }

   private void updateIVForConnect() {
      // A batch shorter than 16 bytes leaves the IV unchanged.
      if (this.mEncryptedDataWritePos >= 16) {
         this.mEncryptionIv = Arrays.copyOfRange(this.mEncryptedDataBuf, this.mEncryptedDataWritePos - 16, this.mEncryptedDataWritePos);
      }

   }

   private static boolean isConnectDrm() {
      return PRMDecryptorFactory.getDecryptor() instanceof ConnectDecryptor;
   }

   @Override
   public final Uri getUri() {
      return this.mUpstream.getUri();
   }

   @Override
   public final Map<String, List<String>> getResponseHeaders() {
      return this.mUpstream.getResponseHeaders();
   }

   public void close() throws IOException {
      OTVLog.d("PRMAes128DataSource", "Enter with uri = " + this.getUri());
      // Unread clear bytes are only logged, not delivered.
      if (this.availableClearDataSize() > 0) {
         OTVLog.w("PRMAes128DataSource", "Close stream with unread data = " + this.availableClearDataSize());
      }

      OTVLog.i("PRMAes128DataSource", "The total clear data size of chunk is " + this.mTotalClearDataSize + " bytes");
      // Only upstream is closed here; the decryptor gets no call from close, so its session for
      // this stream ends only through a final batch's flags.
      this.mUpstream.close();
      OTVLog.d("PRMAes128DataSource", "Leave");
   }

   private void printIVArray(byte[] ivArray) {
      // Each IV byte is logged as a signed decimal value.
      OTVLog.d("PRMAes128DataSource", "IV length = " + ivArray.length);
      StringBuilder iv = new StringBuilder("IV =");

      for(byte b : ivArray) {
         iv.append(" ").append(b);
      }

      OTVLog.d("PRMAes128DataSource", iv.toString());
   }

   private void readDataSource() throws IOException {
      // Keeps reading until the batch buffer is full or upstream ends; a read of 0 bytes retries,
      // and -1 marks the end.
      while(!this.mIsSourceEnd && this.availableEncryptedDataSize() < 32768) {
         int readSize = this.mSourceInputStream.read(this.mEncryptedDataBuf, this.mEncryptedDataWritePos, 32768 - this.mEncryptedDataWritePos);
         if (readSize > 0) {
            this.mEncryptedDataWritePos += readSize;
         } else if (readSize == -1) {
            this.mIsSourceEnd = true;
         }
      }

   }

   private int availableClearDataSize() {
      return this.mClearDataWritePos - this.mClearDataReadPos;
   }

   private int availableEncryptedDataSize() {
      return this.mEncryptedDataWritePos;
   }

   private boolean isWorkaroundIFrame() {
      // True only at the end of the stream, with no clear bytes produced so far and a leftover
      // length that is not a multiple of 16. Example: a 1000-byte segment read in one batch leaves
      // 1000 % 16 = 8.
      if (this.mIsSourceEnd && this.mTotalClearDataSize == 0 && this.availableEncryptedDataSize() % 16 != 0) {
         OTVLog.w("PRMAes128DataSource", "Need to apply workaround for IFrame encrypted data.");
         return true;
      } else {
         return false;
      }
   }

   private void appendClearData(byte[] clearData) {
      // When the tail cannot take the new data, the unread bytes move to the front. Example: write
      // 260000, read 250000 and 8000 new bytes leaves a tail of 2144, so 10000 unread bytes shift
      // to 0 and writing ends at 18000. Unread plus new bytes must fit in 262144 bytes, or
      // arraycopy throws.
      if (this.mClearDataBuf.length - this.mClearDataWritePos < clearData.length) {
         int unReadClearDataSize = this.mClearDataWritePos - this.mClearDataReadPos;
         System.arraycopy(this.mClearDataBuf, this.mClearDataReadPos, this.mClearDataBuf, 0, unReadClearDataSize);
         this.mClearDataWritePos = unReadClearDataSize;
         this.mClearDataReadPos = 0;
      }

      System.arraycopy(clearData, 0, this.mClearDataBuf, this.mClearDataWritePos, clearData.length);
      this.mClearDataWritePos += clearData.length;
   }
}
