/*
 * Builds a Widevine PSSH box around a hand-encoded protobuf payload. It then checks that
 * WidevinePsshData.parseFrom returns the two key ids in order and skips the other fields.
 */
package dorsafen.otv.sdk.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidevinePsshDataTest {
    @Test
    public void parseFromGivesTheKeyIdsOfAWidevinePsshPayload() throws Exception {
        byte[] kid1 = "0123456789abcdef".getBytes();
        byte[] kid2 = "fedcba9876543210".getBytes();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each field starts with a tag byte, the field number times 8 plus the wire type: 0x08 is
        // field 1 varint, 0x12 field 2 length-delimited, and 0x22 field 4 length-delimited.
        data.write(new byte[] {0x08, 0x01}); // algorithm = AESCTR, a field the message skips
        // Length 16, then the 16 ASCII bytes of the id.
        data.write(0x12); data.write(16); data.write(kid1); // key_id
        data.write(0x12); data.write(16); data.write(kid2); // key_id
        data.write(0x22); data.write(3); data.write("abc".getBytes()); // content_id, skipped
        // The payload is wrapped in a box and unwrapped again, so the parser gets it as
        // parseSchemeSpecificData returns it.
        byte[] pssh = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, data.toByteArray());

        WidevinePsshDataBuilderParser.WidevinePsshData parsed = WidevinePsshDataBuilderParser.WidevinePsshData
                .parseFrom(PsshAtomUtil.parseSchemeSpecificData(pssh, C.WIDEVINE_UUID));

        assertEquals(2, parsed.getKeyIdsCount());
        assertArrayEquals(kid1, parsed.getKeyIds(0).toByteArray());
        assertArrayEquals(kid2, parsed.getKeyIds(1).toByteArray());
    }
}
