/*
 * Loads a key resource as an ExoPlayer DataChunk typed C.DATA_TYPE_DRM, passing its source, spec,
 * format, selection details and buffer straight to DataChunk.
 */
package dorsafen.otv.sdk.hls;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.DataChunk;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import dorsafen.otv.sdk.OTVLog;

public final class PRMEncryptionKeyChunk extends DataChunk {

   public PRMEncryptionKeyChunk(DataSource dataSource, DataSpec dataSpec, Format trackFormat, int trackSelectionReason, Object trackSelectionData, byte[] data, String keyID) {
      super(dataSource, dataSpec, C.DATA_TYPE_DRM, trackFormat, trackSelectionReason, trackSelectionData, data);
      OTVLog.i("PRMEncryptionKeyChunk", "Enter & Leave");
   }

   /**
    * Receives the loaded bytes; nothing is stored or parsed here.
    */
   protected void consume(byte[] data, int limit) {
   }
}
