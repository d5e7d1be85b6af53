package app.calllog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PhoneNormalizerTest {

    @Test
    public void numbersWrittenNationallyOrInternationallyMatch() {
        // Only digits are kept, a leading 00 reads like +, and a single national 0 is dropped. So
        // 06-12345678 gives 612345678, the tail of 31612345678.
        assertEquals("31612345678", PhoneNormalizer.normalize("+31 (6) 1234-5678"));
        assertEquals("31612345678", PhoneNormalizer.normalize("0031612345678"));
        assertEquals("612345678", PhoneNormalizer.normalize("06-12345678"));
        assertEquals("", PhoneNormalizer.normalize(null));

        PhoneNormalizer international = new PhoneNormalizer("+31 6 12345678");
        assertTrue(international.matches(new PhoneNormalizer("06 12345678")));
        assertTrue(new PhoneNormalizer("0031612345678").matches(international));
        assertFalse(international.matches(new PhoneNormalizer("+31 6 12345679")));
        // Four digits or fewer match only when equal: a short code is no tail of a phone number.
        assertFalse(new PhoneNormalizer("5678").matches(international));
        assertTrue(new PhoneNormalizer("112").matches(new PhoneNormalizer("112")));
        // compareNumber takes the normalized digits and gives 0 on equality.
        assertEquals(0, international.compareNumber("31612345678"));
    }
}
