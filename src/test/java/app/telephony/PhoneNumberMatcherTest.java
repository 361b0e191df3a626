/*
 * Checks that PhoneNumberMatcher.isValid treats two spellings of one number as equal, whatever
 * their country prefix and punctuation, and rejects numbers whose digits differ.
 */
package app.telephony;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import acorn.core.AcornManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberMatcherTest {

    @Test
    public void nationalAndInternationalFormsOfOneNumberMatch() {
        AcornManager.init(RuntimeEnvironment.getApplication());
        PhoneNumberMatcher matcher = PhoneNumberMatcher.getInstance();

        assertTrue(matcher.isValid("6045551234", "+16045551234"));
        assertTrue(matcher.isValid("+1 (604) 555-1234", "604-555-1234"));
        // The area code is the same, but the last four digits differ.
        assertFalse(matcher.isValid("6045551234", "+16045559999"));
        // The seven-digit local part is the same but the area code differs, so a match on the
        // local part alone is not enough.
        assertFalse(matcher.isValid("6045551234", "+17785551234"));
    }
}
