/*
 * Checks SHA1HOTP against RFC 4226 test vectors (counters 0 to 9, six digits, hex seed), and
 * checks that a seed that is not hex throws.
 */
package com.zenletra.authclient.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SHA1HOTPTest {

    private static final String RFC4226_KEY = "3132333435363738393031323334353637383930";

    @Test
    public void generatesRfc4226Codes() throws Exception {
        String[] expected = {"755224", "287082", "359152", "969429", "338314",
                "254676", "287922", "162583", "399871", "520489"};
        SHA1HOTP hotp = new SHA1HOTP();
        for (int counter = 0; counter < expected.length; counter++) {
            assertEquals(expected[counter], hotp.generateOTP(RFC4226_KEY, "", (long) counter, 6));
        }
    }

    @Test(expected = RuntimeException.class)
    public void rejectsSeedThatIsNotHex() throws Exception {
        // Any RuntimeException or subclass passes.
        new SHA1HOTP().generateOTP("zz", "", 1L, 6);
    }
}
