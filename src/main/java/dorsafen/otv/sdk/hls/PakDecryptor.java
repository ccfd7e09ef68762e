/*
 * Decrypts HLS batches through the PAK core library. openDescramblingSession keeps one
 * reference-counted descrambling session per signalization string, and decryptData finds that
 * session by key URL. A key URL must therefore be opened before its data is decrypted, or
 * decryptData returns an empty array. Inside each session, every source id gets a progressive
 * buffering session that lasts from its first batch until a batch flagged end or terminated.
 * Access is checked before decrypting and waited for up to 30 seconds; the access-changed
 * listener, which runs without the object lock, clears cached access and wakes that wait through a
 * shared semaphore.
 */
package dorsafen.otv.sdk.hls;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.PakCore;
import dorsafen.cpak.api.PakCoreDescramblingSession;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.cpak.api.PakCoreProgressiveBufferingDscSession;
import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.ReferenceCount;

public class PakDecryptor implements PRMDecryptor {

   /**
    * Holds a PAK descrambling session under ReferenceCount, together with the progressive sessions
    * opened on it and the last access state read for it.
    */
   class DescramblerWrapper extends ReferenceCount<PakCoreDescramblingSession> {
      /**
       * Keyed by the caller's source id; teardown walks it in insertion order.
       */
      private final Map<Integer, PakCoreProgressiveBufferingDscSession> mProgressiveDscSessions = new LinkedHashMap();
      /**
       * Volatile because the listener thread resets it while decrypt calls read it; starting at
       * DENIED forces the first check to ask the DRM session.
       */
      volatile PakCoreDrmSession.EDRMAccess mDrmAccess;

      DescramblerWrapper(PakCoreDescramblingSession ref) {
         super(ref);
         this.mDrmAccess = PakCoreDrmSession.EDRMAccess.DENIED;
      }

      /**
       * Ends every progressive session, then unhooks the listener and ends the descrambling
       * session; any exception is logged, so teardown does not throw.
       */
      protected void resetRefObject() {
         try {
            for (Map.Entry<Integer, PakCoreProgressiveBufferingDscSession> entry : this.mProgressiveDscSessions.entrySet()) {
               PakCoreProgressiveBufferingDscSession session = entry.getValue();
               if (session != null) {
                  session.terminateSession();
               }
            }

            this.mProgressiveDscSessions.clear();
            this.get().getDrmSession().removeAccessChangedListener(PakDecryptor.this.mAccessChangedListener);
            this.get().terminateDescramblingSession();
            OTVLog.i("PakDecryptor", "Terminate the descrambling session.");
         } catch (Exception e) {
            OTVLog.w("PakDecryptor", e.getMessage());
         }

      }

      PakCoreProgressiveBufferingDscSession getProgressiveSession(Integer id) {
         return this.mProgressiveDscSessions.get(id);
      }

      void addProgressiveSession(Integer id, PakCoreProgressiveBufferingDscSession session) {
         this.mProgressiveDscSessions.put(id, session);
      }

      void removeProgressiveSession(Integer id) {
         PakCoreProgressiveBufferingDscSession session = this.mProgressiveDscSessions.remove(id);
         if (session != null) {
            OTVLog.d("PakDecryptor", "The Progressive Descrambling Session is removed with ID = " + id);
         }

      }
   }

   /**
    * Keyed by the signalization on open and close, and by the key URL on decrypt and access
    * checks, so both must be the same string.
    */
   private final Map<String, DescramblerWrapper> mPakCoreDescramblingSessions = new ConcurrentHashMap<>();
   /**
    * The semaphore starts with no permits; each access notification adds one.
    */
   private final Semaphore mWaitAccessSemaphore = new Semaphore(0);
   // Marks every session as needing a fresh access check and wakes up a waiting decryption
   private final IPakCoreNotifListener mAccessChangedListener = () -> {
      OTVLog.i("PakDecryptor", "AccessChanged onNotification callback");
      this.resetDrmSessionAccess();
      this.mWaitAccessSemaphore.release();
   };

   PakDecryptor() {
      OTVLog.i("PakDecryptor", "Enter & Leave");
   }

   @Override
   public synchronized boolean openDescramblingSession(String signalization) {
      OTVLog.d("PakDecryptor", "Enter with signalization = " + signalization);
      // A repeat open for the same signalization only adds a reference, so each open needs a
      // matching close.
      if (this.mPakCoreDescramblingSessions.containsKey(signalization)) {
         DescramblerWrapper wrapper = this.mPakCoreDescramblingSessions.get(signalization);
         if (wrapper != null) {
            wrapper.incRef();
         }
         OTVLog.d("PakDecryptor", "Leave - session already exists for this signalization");
         return true;
      }

      PakCore pakCore = PakCore.getInstance();
      if (pakCore == null) {
         OTVLog.i("PakDecryptor", "Leave - failure as pakCore is null");
         return false;
      }

      // Throws PRMRuntimeException -2001 when a DRM agent exists but is not READY; with no agent
      // the check passes.
      this.checkPakState();
      // The signalization string serves as all three arguments, the last one as bytes in the
      // platform default charset.
      PakCoreDescramblingSession session = pakCore.openDescramblingSession(signalization, signalization, signalization.getBytes());
      if (session == null) {
         OTVLog.e("PakDecryptor", "Leave - openDescramblingSession failed...");
         // throwPAKException always throws, so session is non-null below.
         this.throwPAKException(-2001, "Open PAK descrambling session failed");
      }

      try {
         // If the listener cannot be hooked, the session is ended and nothing is stored, so a
         // later open starts afresh.
         session.getDrmSession().addAccessChangedListener(this.mAccessChangedListener);
         this.mPakCoreDescramblingSessions.put(signalization, new DescramblerWrapper(session));
         OTVLog.d("PakDecryptor", "Leave - Descrambling session created successfully");
      } catch (Exception e) {
         OTVLog.e("PakDecryptor", "Leave - getDrmSession exception = " + e.getMessage());
         session.terminateDescramblingSession();
         return false;
      }

      return true;
   }

   private void checkPakState() {
      PakCoreDrmAgent drmAgent = this.getDrmAgent();
      if (drmAgent != null) {
         if (drmAgent.getState() != PakCoreDrmAgent.EPakState.READY) {
            OTVLog.e("PakDecryptor", "PAK state is invalid : " + drmAgent.getState());
            this.throwPAKException(-2001, "Pak state is invalid");
         }
         OTVLog.i("PakDecryptor", "PAK state is ready");
      }
   }

   @Override
   public synchronized void closeDescramblingSession(String signalization) {
      OTVLog.d("PakDecryptor", "Enter with signalization = " + signalization);
      DescramblerWrapper wrapper = this.mPakCoreDescramblingSessions.get(signalization);
      if (wrapper != null) {
         // On the last close the entry leaves the map and pending permits are discarded, so an old
         // notification cannot end a later wait early.
         wrapper.decRef();
         if (wrapper.getRefCount() == 0) {
            this.mPakCoreDescramblingSessions.remove(signalization);
            this.mWaitAccessSemaphore.drainPermits();
            OTVLog.i("PakDecryptor", "Terminate the descrambling session with signalization: " + signalization);
         } else {
            OTVLog.i("PakDecryptor", " Descrambling session reference count is : " + wrapper.getRefCount());
         }
      } else {
         OTVLog.w("PakDecryptor", "Leave - session does not exist for this signalization");
      }
      OTVLog.d("PakDecryptor", "Leave");
   }

   @Override
   public synchronized byte[] decryptData(byte[] encryptedData, String keyUrl, byte[] iv, PRMDecryptor.DecryptionParameters parameters) {
      OTVLog.d("PakDecryptor", "Enter with inputEncryptedData.len = " + encryptedData.length);
      byte[] clearData = new byte[0];
      // An empty array comes back when no session exists for the key URL or access is not granted;
      // denial and timeout throw instead.
      if (!this.checkAndWaitAccess(keyUrl)) {
         OTVLog.i("PakDecryptor", "Leave with empty as no access to decrypt the data ...");
         return clearData;
      }

      Integer sourceId = parameters.mSourceId;
      DescramblerWrapper wrapper = this.mPakCoreDescramblingSessions.get(keyUrl);
      if (wrapper != null) {
         PakCoreDescramblingSession session = wrapper.get();
         try {
            PakCoreProgressiveBufferingDscSession progressiveSession = wrapper.getProgressiveSession(sourceId);
            // The first batch from a source starts its progressive session with the given IV;
            // later IVs for that source are not passed to PAK until that session ends.
            if (progressiveSession == null) {
               progressiveSession = session.startProgressiveBufferingSession(iv);
               wrapper.addProgressiveSession(sourceId, progressiveSession);
            }
            if (!progressiveSession.enqueueScrambledBufferData(encryptedData)) {
               OTVLog.w("PakDecryptor", "Enqueue data failed, input data size: " + encryptedData.length);
               return clearData;
            }
            // The end flag is passed on to dequeue; a null result becomes an empty array.
            clearData = progressiveSession.dequeueClearBufferData(parameters.mIsEnd);
            if (clearData == null) {
               return new byte[0];
            }
            // An ended or terminated stream drops its progressive session, so another batch with
            // the same source id would start a new one with that batch's IV.
            if (parameters.mIsEnd || parameters.mIsTerminated) {
               progressiveSession.terminateSession();
               wrapper.removeProgressiveSession(sourceId);
            }
         } catch (Exception e) {
            // Library errors are logged, not thrown; the caller gets whatever clearData held,
            // which is empty unless dequeue had already returned.
            OTVLog.e("PakDecryptor", "decryptData exception: " + e.getMessage());
         }
      }

      OTVLog.d("PakDecryptor", "Leave - Clear data length = " + clearData.length);
      return clearData;
   }

   /**
    * Returns null when PakCore has no instance, which checkPakState treats as nothing to check.
    */
   private PakCoreDrmAgent getDrmAgent() {
      PakCore pakCore = PakCore.getInstance();
      if (pakCore == null) {
         OTVLog.e("PakDecryptor", "Leave - Instance of PakCore is null!");
         return null;
      }
      OTVLog.i("PakDecryptor", "Leave");
      return pakCore.getDrmAgent();
   }

   /**
    * Returns true at once on a cached grant. Otherwise it reads status and access, caches the
    * access, and if access is not granted blocks up to 30 seconds for one permit. decryptData
    * holds the object lock meanwhile, so open and close on this decryptor wait too. A timeout
    * throws -2002, and an interrupt keeps the earlier access. The cache keeps the value read
    * before waiting, so a grant seen only after the wait is read again on the next call.
    */
   private boolean checkAndWaitAccess(String keyUrl) {
      OTVLog.d("PakDecryptor", "Enter");
      DescramblerWrapper wrapper = this.mPakCoreDescramblingSessions.get(keyUrl);
      if (wrapper == null) {
         OTVLog.e("PakDecryptor", "Leave - no descramblingSession for this key = " + keyUrl);
         return false;
      }
      if (wrapper.mDrmAccess == PakCoreDrmSession.EDRMAccess.GRANTED) {
         OTVLog.d("PakDecryptor", "Leave - Access already has been granted for key - " + keyUrl);
         return true;
      }

      PakCoreDescramblingSession session = wrapper.get();
      PakCoreDrmSession drmSession;
      try {
         drmSession = session.getDrmSession();
      } catch (Exception e) {
         OTVLog.e("PakDecryptor", "Leave with no drmSession ...");
         return false;
      }

      PakCoreDrmSession.EDRMSessionStatus status = drmSession.getStatus();
      PakCoreDrmSession.EDRMAccess access = drmSession.getAccess();
      OTVLog.d("PakDecryptor", "EDRMSessionStatus :" + status);
      OTVLog.d("PakDecryptor", "access :" + access);
      wrapper.mDrmAccess = access;

      if (access != PakCoreDrmSession.EDRMAccess.GRANTED) {
         // Wait for the access changed notification
         try {
            // The permit may come from a notification for any session, not only this one, so
            // status and access are read again after waking.
            if (this.mWaitAccessSemaphore.tryAcquire(30L, TimeUnit.SECONDS)) {
               status = drmSession.getStatus();
               access = drmSession.getAccess();
               OTVLog.i("PakDecryptor", "updated EDRMSessionStatus :" + status);
               OTVLog.i("PakDecryptor", "updated access :" + access);
            } else {
               OTVLog.w("PakDecryptor", "Waiting for granted EDRM access has timed out after 30 seconds");
               this.throwPAKException(-2002, "Timeout for fetching license");
            }
         } catch (InterruptedException e) {
            OTVLog.e("PakDecryptor", e.getMessage());
            Thread.currentThread().interrupt();
         }
      }

      // Denied access throws -2003 unless the status is WAITING_FOR_ENTITLEMENT; in that case the
      // method returns false and decryptData yields empty data.
      if ((access == PakCoreDrmSession.EDRMAccess.DENIED
            || access == PakCoreDrmSession.EDRMAccess.DENIED_INVALID_ENTITLEMENT)
            && status != PakCoreDrmSession.EDRMSessionStatus.WAITING_FOR_ENTITLEMENT) {
         this.throwPAKException(-2003, "The access state is denied");
      }

      OTVLog.d("PakDecryptor", "Leave");
      return access == PakCoreDrmSession.EDRMAccess.GRANTED;
   }

   /**
    * Every PAK failure here uses type 1; the error code tells the cases apart: -2001 for open or
    * state, -2002 for timeout and -2003 for denial.
    */
   private void throwPAKException(int errorCode, String message) {
      throw new PRMDecryptor.PRMRuntimeException(1, errorCode, message);
   }

   /**
    * Called from the PAK notification thread without the object lock, while other calls may still
    * be changing the map; the concurrent map lets it iterate meanwhile.
    */
   private void resetDrmSessionAccess() {
      for (Map.Entry<String, DescramblerWrapper> entry : this.mPakCoreDescramblingSessions.entrySet()) {
         DescramblerWrapper wrapper = entry.getValue();
         if (wrapper != null) {
            // Marking DENIED makes the next checkAndWaitAccess ask the DRM session again instead
            // of using an old grant.
            wrapper.mDrmAccess = PakCoreDrmSession.EDRMAccess.DENIED;
         }
      }
   }
}
