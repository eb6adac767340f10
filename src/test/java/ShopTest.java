/*
 * Buys from the shop, which each test opens from a fresh round with row 1, back, highlighted. FIRE
 * buys the highlighted item only when the money covers it. Row 0 leads to the main menu and row 2
 * to exit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ShopTest extends GameHarness {

	@Before
	public void startRoundAndOpenShop() throws Exception {
		openMainMenu();
		startMatch();
		openShop();
		assertEquals(1, get("menuIndex"));
	}

	@Test
	public void armourIsBoughtAndBackResumesTheRound() throws Exception {
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		// Armour costs 1000 of the opening 1500.
		assertEquals(500, stats()[0]);
		assertEquals(100, stats()[3]);
		for (int i = 0; i < 5; i++) {
			press(UP);
		}
		assertEquals(1, get("menuIndex"));
		press(FIRE);
		waitFor(() -> is("screenState", 3));
	}

	@Test
	public void gunsAndAmmoSellAtTheirPricesUpToTheirCapsAndOnlyWithTheMoney() throws Exception {
		stats()[0] = 2999;
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// 2999 is one short of the 3000 gun, so nothing changes.
		assertEquals(2999, stats()[0]);
		assertEquals(0, stats()[1]);
		stats()[0] = 16000;
		press(FIRE);
		assertEquals(13000, stats()[0]);
		assertEquals(1, stats()[2]);
		assertEquals(30, stats()[9]);
		assertEquals(7, get("menuIndex"));
		buy(4);
		// Four presses stop at the 120-round cap after 180 is spent.
		assertEquals(120, stats()[9]);
		assertEquals(12820, stats()[0]);
		press(LEFT);
		buy(4);
		assertEquals(120, stats()[8]);
		assertEquals(12640, stats()[0]);
		press(UP);
		press(UP);
		press(FIRE);
		// The second gun costs 4000 and comes with 10 rounds.
		assertEquals(8640, stats()[0]);
		assertEquals(2, stats()[2]);
		assertEquals(10, stats()[9]);
		buy(4);
		assertEquals(40, stats()[9]);
		assertEquals(8400, stats()[0]);
	}

	private void buy(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			press(FIRE);
		}
	}

	@Test
	public void newGameOpensTheMainMenuAndExitEndsTheMidlet() throws Exception {
		press(UP);
		press(FIRE);
		waitFor(() -> is("screenState", 17) && is("subState", 2));
		startMatch();
		openShop();
		press(DOWN);
		press(FIRE);
		waitFor(() -> game.gameThread == null);
		waitFor(() -> current() != game);
	}
}
