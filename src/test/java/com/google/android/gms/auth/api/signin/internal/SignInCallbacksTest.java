/*
 * Checks that a zzs binder stub dispatches transaction 101 to zzc with the Status unparcelled from
 * the request. The test writes the parcel in the layout the stub reads, transacts, then reads the
 * reply's exception header to confirm that no exception was written.
 */
package com.google.android.gms.auth.api.signin.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in callbacks binder: transaction 101 hands on the result and writes a clean reply. */
@RunWith(RobolectricTestRunner.class)
public class SignInCallbacksTest {
    @Test
    public void signInResultIsHandedOnAndAnswered() throws Exception {
        List<Status> results = new ArrayList<>();
        // Only zzc records its status; the other two callbacks do nothing here.
        zzs callbacks = new zzs() {
            @Override public void zzc(GoogleSignInAccount account, Status status) { results.add(status); }
            @Override public void zze(Status status) {}
            @Override public void zzf(Status status) {}
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(0); // no account: the sign-in was cancelled
        // Presence flag for the Status written next.
        data.writeInt(1);
        new Status(CommonStatusCodes.CANCELED).writeToParcel(data, 0);
        // Rewind so the stub reads from the start.
        data.setDataPosition(0);

        assertTrue(callbacks.transact(101, data, reply, 0));
        reply.setDataPosition(0);
        // Throws if the stub wrote an exception instead of a clean reply header.
        reply.readException();
        assertEquals(CommonStatusCodes.CANCELED, results.get(0).getStatusCode());
    }
}
