/*
 * Starts the app on a board whose peer is cat, without BoardCase's helpers, and checks that the
 * accessory is found. The attach toast names FT312D and the output stream to the board is open.
 * The printed screen must show an empty info line, six buttons, empty input and terminal, and that
 * toast.
 */
package com.ftdi.ft31x.hyperterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ftdi.ft31x.hyperterm.stubs.Board;
import com.ftdi.ft31x.hyperterm.stubs.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Board board;

	@After
	public void detach() {
		// Clears board.port and ends the peer, so the next test attaches its own board.
		board.detach();
	}

	@Test
	public void startFindsTheBoardAndShowsTheMainScreen() throws Exception {
		board = Board.attach("cat");
		FT31xHyperTerm term = Robolectric.buildActivity(FT31xHyperTerm.class).setup().get();

		assertEquals("FT312D accessory is attached.", ShadowToast.getTextOfLatestToast());
		assertNotNull(term.usbOutputStream);
		assertEquals("info: \nbuttons: [Setting] [Config] [Save to File] [Send File] [CHAR] [Write]\ninput: \n"
				+ "terminal:\n\ntoast: FT312D accessory is attached.\n", Screen.print(term));
	}
}
