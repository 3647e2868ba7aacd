/*
 * Checks Utils.formatText and Utils.isIpAddress. formatText fills a pattern from a raw value: %f
 * rounds a number and %t turns seconds since 1980 into a date. A value it cannot parse, or a null
 * pattern, gives the raw text back. A %t that cannot be formatted gives null.
 */
package no.torsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void formatTextRoundsNumbersAndKeepsWhatItCannotParse() {
		// The comma is read as a decimal point, and %f2 rounds to two decimals: 3,14159 becomes
		// 3.14.
		assertEquals("3.14 kW", Utils.formatText("3,14159", "%f2 kW"));
		assertEquals("21.5 C", Utils.formatText("21.5", "%f1 C"));
		// With %f0, 21.5 rounds up to 22. A bare %f, as on the next line, gives two decimals.
		assertEquals("22", Utils.formatText("21.5", "%f0"));
		assertEquals("21.50 C", Utils.formatText("21.5", "%f C"));
		assertEquals("n/a", Utils.formatText("n/a", "%f1 C"));
		assertEquals("raw", Utils.formatText("raw", null));
	}

	@Test
	public void formatTextReadsTimesAsSecondsSince1980() {
		// 90000 seconds is 86400 plus 3600: one day and one hour after 1980-01-01 00:00.
		assertEquals("at 1980-01-02 01:00", Utils.formatText("90000", "at %t[yyyy-MM-dd HH:mm]"));
		// A %t without its closing bracket gives null, not the raw text.
		assertNull(Utils.formatText("90000", "%t[yyyy"));
		assertNull(Utils.formatText("soon", "%t[HH:mm]"));
	}

	@Test
	public void isIpAddressTakesFullIpv4AndIpv6Only() {
		assertTrue(Utils.isIpAddress("127.0.0.1"));
		assertTrue(Utils.isIpAddress("fe80:0:0:0:0:0:0:1"));
		// 256 is out of range for an IPv4 part. The next case shows that only the full eight-group
		// IPv6 form passes, not the :: short form.
		assertFalse(Utils.isIpAddress("256.0.0.1"));
		assertFalse(Utils.isIpAddress("::1"));
		assertFalse(Utils.isIpAddress("portal.example.com"));
		assertFalse(Utils.isIpAddress(""));
	}
}
