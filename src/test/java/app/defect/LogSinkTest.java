/*
 * Tests log formatting and the size-bounded boot log sink. An info line gets a timestamp and a
 * padded subsystem prefix, an error line is framed above and below by one identical row of hash
 * marks, and the sink drops its oldest lines once their total length passes its limit.
 */
package app.defect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogSinkTest {

    @Before
    public void start() {
        AcornManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void formatterPrefixesAndBoxesErrors() {
        LogFormatter formatter = new LogFormatter();
        String info = formatter.format(Subsystem.TASK, " INFO", "Tag", "hello");
        // The pattern wants a four-digit year first, the subsystem padded before a bar, then
        // level, tag and message joined by "# " and ": ".
        assertTrue(info, info.matches("\\d{4}-.*\\|\\s*TASK\\| INFO# Tag: hello"));

        String[] error = formatter.format(Subsystem.TASK, "ERROR", "Tag", "bad").split("\n");
        assertEquals(3, error.length);
        assertTrue(error[0].matches("#+") && error[0].equals(error[2]));
        assertTrue(error[1].endsWith("|ERROR# Tag: bad"));
    }

    @Test
    public void bootSinkKeepsTheNewestLinesWithinItsLimit() {
        BootLogSink sink = new BootLogSink(10);
        // The line added before isValid is checked is refused, and it is also absent from getItems
        // below.
        assertFalse("closed sink refuses lines", sink.authenticate("early"));
        assertTrue(sink.isValid());
        sink.authenticate("aaaa");
        sink.authenticate("bbbb");
        sink.authenticate("cccc");
        // With a limit of 10, three 4-character lines total 12, so aaaa is dropped to leave 8;
        // adding dd brings the total to exactly 10, which is still kept.
        assertEquals(Arrays.asList("bbbb", "cccc"), sink.getItems());
        sink.authenticate("dd");
        assertEquals(Arrays.asList("bbbb", "cccc", "dd"), sink.getItems());
    }
}
