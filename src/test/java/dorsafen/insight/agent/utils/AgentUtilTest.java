/*
 * Checks AgentUtil.getContent's mapping from app content type strings to VodContent, or to
 * LiveContent with a ContentType. It also checks ErrorCodeTranslator's message for each (what,
 * extra) pair. A helper builds a ContentInfoHolder with only type and duration set, and passes
 * null and false for getContent's other two arguments.
 */
package dorsafen.insight.agent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsafen.insight.agent.api.ContentInformation;
import com.dorsafen.insight.agent.api.ContentType;
import com.dorsafen.insight.agent.api.LiveContent;
import com.dorsafen.insight.agent.api.VodContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The branches the adapter's reports rest on: content type mapping and error translation. */
@RunWith(RobolectricTestRunner.class)
public class AgentUtilTest {

    /**
     * Every case uses the same duration of 90000, so only the type string varies.
     */
    private static ContentInformation content(String type) {
        ContentInfoHolder holder = new ContentInfoHolder();
        holder.setType(type);
        holder.setDuration(90000);
        return AgentUtil.getContent(holder, null, false);
    }

    @Test
    public void appContentTypesMapToVodOrLiveContent() {
        assertTrue(content("VOD") instanceof VodContent);
        assertEquals(ContentType.LIVE, ((LiveContent) content("BTV_EVENT")).getContentType());
        assertEquals(ContentType.CU, ((LiveContent) content("STCU")).getContentType());
        assertEquals(ContentType.PVR, ((LiveContent) content("NPVR")).getContentType());
        assertEquals(ContentType.SO, ((LiveContent) content("SO")).getContentType());
        // An unmapped type gives null instead of content.
        assertNull(content("RADIO"));
    }

    @Test
    public void errorsTranslateWithTheirExtra() {
        // A known extra adds its own text after the main message; otherwise the extra is printed
        // as a number, as with 9.
        assertEquals("Unknown media error: IO error", ErrorCodeTranslator.translate(1, -1004));
        assertEquals("SSM Setup Failure: Max Active Sessions Exceeded", ErrorCodeTranslator.translate(-1352, 1007));
        assertEquals("Decoder error: extra: 9", ErrorCodeTranslator.translate(-1357, 9));
        assertEquals("License Invalid", ErrorCodeTranslator.translate(-1350, 0));
        // An unknown first code gives a plain message without its extra.
        assertEquals("Unknown error", ErrorCodeTranslator.translate(42, 1));
    }
}
