package dorsafen.otv.sdk.hls;

import android.media.MediaDrm;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.connect.ConnectDecryptor;
import dorsafen.otv.sdk.connect.OTVConnectManager;
import dorsafen.otv.sdk.drm.OTVDRM;

public class PRMDecryptorFactory {
   private static PRMDecryptor gDecryptor = null;

   /**
    * Lazily picks the decryptor once per process: Connect when its manager exists and the device
    * supports its scheme, otherwise PAK. Synchronized, so concurrent first calls share one instance.
    */
   public static synchronized PRMDecryptor getDecryptor() {
      if (gDecryptor == null) {
         if (OTVConnectManager.getInstance() != null && MediaDrm.isCryptoSchemeSupported(OTVDRM.CONNECT_UUID)) {
            gDecryptor = new ConnectDecryptor();
         } else {
            gDecryptor = new PakDecryptor();
            OTVLog.i("PRMDecryptorFactory", "PakDecryptor is created.");
         }
      }

      return gDecryptor;
   }
}
