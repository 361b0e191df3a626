/*
 * Exercises PersistedValue over the registry that AcornManager.init sets up before each test. It
 * covers change notification, persistence under one key, conversion of defaults, priority of
 * writes, the ConfigValue text form, and ConfigLoader reading a long properties stream.
 */
package app.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistedValueTest {

    @Before
    public void start() {
        AcornManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedValuePersistsAndListenersHearEachChangeOnce() {
        PersistedValue level = new PersistedValue("coreTestLevel", 1, true);
        int[] heard = {0};
        level.addListener(new RegistryListener() {
            @Override
            public void onNotify() {
                heard[0]++;
            }
        });

        // The repeated 7 must notify only once. A new object on the same key and the clock's
        // ConfigValue must then both read 7.
        level.set(7);
        level.set(7);
        assertEquals(1, heard[0]);
        assertEquals(7, new PersistedValue("coreTestLevel", 1).getInt());
        ConfigValue stored = LibraryLoader.getLibrary().getClock().get("coreTestLevel");
        assertEquals(7, stored.getIntValue());

        level.removeListeners();
        level.set(8);
        assertEquals(1, heard[0]);
    }

    @Test
    public void defaultsConvertAndLowerPriorityWritesAreRefused() {
        // A string default of 42 reads as int 42, yet the value does not count as set; non-numeric
        // text later reads as long 0.
        PersistedValue text = new PersistedValue("coreTestText", "42");
        assertEquals(42, text.getInt());
        assertFalse(text.isSet());
        text.set(true);
        assertEquals("true", text.getString());
        assertTrue(text.isEnabled());
        text.set("none");
        assertEquals(0L, text.getLong());

        PersistedValue flag = new PersistedValue("coreTestFlag", true);
        assertEquals(1, flag.getInt());
        // The write at priority 2 after one at 4 is refused, so the flag stays false until reset.
        flag.setValue(false, 4);
        flag.setValue(true, 2);
        assertFalse(flag.isEnabled());
        flag.reset();
        assertTrue(flag.getBoolean());
    }

    @Test
    public void configValueTextRoundTrips() {
        // 12345678901 exceeds the int range, so both type and value must survive the text round
        // trip as a long.
        ConfigValue value = ConfigValue.parse(new ConfigValue(12345678901L, 4).toString());
        assertEquals(3, value.getType());
        assertEquals(12345678901L, value.getLongValue());
        assertEquals(4, value.getScope());
        assertEquals(null, ConfigValue.parse("[IS]x"));
    }

    @Test
    public void aPropertiesFileOfAFullBufferLoadsItsLines() throws InterruptedException {
        PersistedValue level = new PersistedValue("coreTestLevel", 1, true);
        // 17 characters plus ten-character padding lines, added until the length passes 40000,
        // give 40007.
        StringBuilder file = new StringBuilder("coreTestLevel: 9\n");
        while (file.length() < 40000) {
            file.append("# padding\n");
        }
        // The load runs on a daemon thread joined for at most 10 s, so a stuck load fails the
        // isAlive check instead of hanging the run.
        Thread load = new Thread(() -> new ConfigLoader(Registry.getInstance())
                .loadProperties(new ByteArrayInputStream(file.toString().getBytes())));
        load.setDaemon(true);
        load.start();
        load.join(10000);
        assertFalse("the load ended", load.isAlive());
        assertEquals(9, level.getInt());
    }
}
