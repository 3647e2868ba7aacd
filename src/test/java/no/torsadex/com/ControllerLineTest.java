/*
 * Pins down the text ControllerCommand gives for each kind of command line, and which Response
 * codes count as ok.
 */
package no.torsadex.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerLineTest {

	@Test
	public void commandLinesEndWithASpaceAndStatusTakesNoValues() {
		// Each named command ends in a space. STATUS drops its two numbers and gives "status temp1
		// ". A single raw string passes through unchanged, with no space added.
		assertEquals("set_value lamp1 50 ", new ControllerCommand(ControllerCommand.SET_VALUE, "lamp1", 50).toString());
		assertEquals("TokenInfo 16 g1 ", new ControllerCommand(ControllerCommand.TOKEN_INFO, "16", "g1").toString());
		assertEquals("status temp1 ", new ControllerCommand(ControllerCommand.STATUS, "temp1", 1, 2).toString());
		assertEquals("new_state lamp1 ", new ControllerCommand(ControllerCommand.NEW_STATE, "lamp1").toString());
		assertEquals("echo \"ohce 1\"", new ControllerCommand("echo \"ohce 1\"").toString());
	}

	@Test
	public void responseCodesBelowThousandAreOk() {
		// A fresh Response is not ok. Codes 0 and 999 are ok and 1000 is not, so the limit sits
		// between 999 and 1000.
		Response response = new Response();
		assertFalse(response.ok());
		response.code = 0;
		assertTrue(response.ok());
		response.code = 999;
		assertTrue(response.ok());
		response.code = 1000;
		assertFalse(response.ok());
	}
}
