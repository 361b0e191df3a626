/*
 * Robolectric tests of the json package. A JsonObject holding each kind of value comes back the
 * same through toString and the parser. Bad text or a missing key throws JsonException, while
 * optString and has answer without throwing.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonObjectTest {

    @Test
    public void objectRoundTripsThroughItsText() {
        JsonArray list = new JsonArray();
        list.add(new JsonObject().put("n", 1));
        list.add("two");
        JsonObject object = new JsonObject().put("s", "text").put("b", true).put("list", list);
        // 1L << 40 is beyond the int range, so reading it back shows longs keep their full value.
        object.putLong("l", 1L << 40);
        object.putObject("o", new JsonObject().put("k", "v"));

        JsonObject copy = new JsonObject(object.toString());
        assertEquals("text", copy.getString("s"));
        assertTrue(copy.getBoolean("b"));
        assertEquals(1L << 40, copy.getLong("l"));
        assertEquals("v", copy.getObject("o").getString("k"));
        assertEquals(2, copy.getArray("list").length());
        assertEquals(1, copy.getArray("list").getObject(0).getInt("n"));
        assertEquals("two", copy.getArray("list").getString(1));
        // The copy is a separate object, so this passes only because JsonObject equality compares
        // contents.
        assertEquals(object, copy);
    }

    @Test
    public void badTextAndMissingKeysThrowJsonException() {
        try {
            new JsonObject("{not json");
            // Reached only if malformed text parses without throwing.
            fail();
        } catch (JsonException expected) {
        }
        JsonObject empty = new JsonObject("{}");
        try {
            empty.getString("missing");
            fail();
        } catch (JsonException expected) {
        }
        // optString gives an empty string for a missing key where getString throws.
        assertEquals("", empty.optString("missing"));
        assertFalse(empty.has("missing"));
    }
}
