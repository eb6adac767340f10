/*
 * Walks the menus from the title screen the harness leaves: loading, main menu moves, the match
 * setup and its bounds, the sound switch, the name grid saved to record 1, the help pages, exit,
 * and the defaults a fresh in-memory store gets. Each step presses a key and waits on screenState,
 * subState or menuIndex before it reads fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends GameHarness {

	@Test
	public void startLoadsEverythingAndAnyKeyOpensTheMainMenu() throws Exception {
		for (Image image : game.spriteImages) {
			assertNotNull(image);
		}
		for (Image column : game.sceneImages) {
			assertEquals(88, column.getWidth());
		}
		assertNotNull(game.sound);
		press(RIGHT);
		waitFor(() -> is("screenState", 17) && is("subState", 2));
	}

	@Test
	public void mainMenuMovesTheHighlightAndOpensTheRow() throws Exception {
		openMainMenu();
		// Three downs from row 0 leave the highlight on row 2, the last row, so the highlight
		// stops rather than wrapping.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(2, get("menuIndex"));
		press(UP);
		assertEquals(1, get("menuIndex"));
		press(FIRE);
		waitFor(() -> is("subState", 27));
	}

	@Test
	public void gameSetupStartsAMatchAtTheChosenTimeAndDifficulty() throws Exception {
		openMainMenu();
		press(FIRE);
		waitFor(() -> is("subState", 7));
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(RIGHT_SOFT);
		waitFor(() -> is("subState", 2));
		press(UP);
		press(FIRE);
		press(LEFT_SOFT);
		waitFor(() -> is("screenState", 3));
		// One step right on the time row gives 11 minutes, or 660000 ms. The match opens with 1500
		// money, 30 rounds and 9 enemies.
		assertEquals(11 * 60000L, value("timeLimitMs"));
		assertEquals(1, get("difficulty"));
		assertEquals(1500, stats()[0]);
		assertEquals(30, stats()[8]);
		assertEquals(9, get("enemiesLeft"));
	}

	@Test
	public void setupKeepsTimeWithin5To20AndDifficultyWithin0To2() throws Exception {
		openMainMenu();
		press(FIRE);
		// There are more presses than the range holds, so the value must end at each bound.
		for (int i = 0; i < 11; i++) {
			press(RIGHT);
		}
		assertEquals(20, get("durationMinutes"));
		for (int i = 0; i < 16; i++) {
			press(LEFT);
		}
		assertEquals(5, get("durationMinutes"));
		press(DOWN);
		press(LEFT);
		assertEquals(0, get("difficulty"));
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		assertEquals(2, get("difficulty"));
	}

	@Test
	public void soundPlaysOnFireOnlyWhenOn() throws Exception {
		openMainMenu();
		startMatch();
		CountingSound sound = new CountingSound();
		game.sound = sound;
		fire();
		assertTrue(sound.plays > 0);
		press(LEFT_SOFT);
		waitFor(() -> is("subState", 2));
		press(DOWN);
		// Main menu row 1 opens settings, and FIRE on settings row 0 opens the sound switch,
		// subState 16.
		press(FIRE);
		press(FIRE);
		waitFor(() -> is("subState", 16));
		press(RIGHT);
		press(LEFT);
		assertTrue((Boolean) value("soundOn"));
		press(RIGHT);
		assertFalse((Boolean) value("soundOn"));
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		startMatch();
		sound.plays = 0;
		fire();
		// One round gone shows that the shot was fired, so zero plays comes from the switch and
		// not from a lost press.
		assertEquals(29, stats()[8]);
		assertEquals(0, sound.plays);
	}

	static class CountingSound extends com.nokia.mid.sound.Sound {
		int plays;

		CountingSound() {
			// Sound's constructor ignores its data; only the play count matters here.
			super(new byte[936], 5);
		}

		public void play(int loops) {
			plays++;
		}
	}

	@Test
	public void namePickedOnTheGridIsSavedToRecord1() throws Exception {
		openName();
		press(RIGHT);
		// The name is already six long, so the picked code 1 takes the last place. Record 1 holds
		// the length and then the six codes.
		press(FIRE);
		press(LEFT_SOFT);
		waitFor(() -> is("subState", 27));
		assertArrayEquals(new byte[] { 6, 15, 11, 0, 24, 4, 1 }, record(1));
	}

	@Test
	public void nameKeepsSixCharactersDeletesAndSavesOnlyANonEmptyName() throws Exception {
		openName();
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		press(DOWN);
		// On index 36, FIRE deletes: seven presses clear all six characters and then meet an empty
		// name.
		assertEquals(36, get("menuIndex"));
		for (int i = 0; i < 7; i++) {
			press(FIRE);
		}
		assertEquals(0, game.nameLength);
		press(LEFT_SOFT);
		waitFor(() -> is("subState", 27));
		byte[] defaultName = { 6, 15, 11, 0, 24, 4, 17 };
		// The empty name was not saved, so record 1 keeps the default.
		assertArrayEquals(defaultName, record(1));
		press(FIRE);
		waitFor(() -> is("subState", 31));
		// Reopened, the grid starts at index 0. Once six characters are in, each FIRE overwrites
		// the last place, so codes 5 and 6 give way to 7.
		for (int i = 0; i < 8; i++) {
			press(FIRE);
			press(RIGHT);
		}
		assertEquals(6, game.nameLength);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 7 }, Arrays.copyOf(game.nameBuffer, 6));
		press(RIGHT_SOFT);
		waitFor(() -> is("subState", 27));
		assertEquals(6, game.nameLength);
		// The right soft key leaves without saving and restores the saved name.
		assertArrayEquals(new int[] { 15, 11, 0, 24, 4, 17 }, Arrays.copyOf(game.nameBuffer, 6));
	}

	private void openName() throws Exception {
		openSettings();
		press(DOWN);
		press(FIRE);
		waitFor(() -> is("subState", 31));
	}

	@Test
	public void helpTurnsThreePagesAndASoftKeyGoesBack() throws Exception {
		openSettings();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
			// Past the third page, the screen stays on help and menuIndex stops at 2.
			waitFor(() -> is("subState", 47));
		}
		assertEquals(2, get("menuIndex"));
		press(LEFT);
		assertEquals(1, get("menuIndex"));
		press(RIGHT_SOFT);
		waitFor(() -> is("subState", 27));
		assertFalse((Boolean) value("stopped"));
	}

	@Test
	public void exitEndsTheLoopReleasesResourcesAndDestroysTheMidlet() throws Exception {
		openMainMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor(() -> game.gameThread == null);
		assertNull(game.sceneImages);
		assertNull(game.sound);
		waitFor(() -> current() != game);
	}

	@Test
	public void aNewStoreGetsTheDefaultNameAndResults() throws Exception {
		assertArrayEquals(new byte[] { 6, 15, 11, 0, 24, 4, 17 }, record(1));
		assertEquals(6, game.nameLength);
		for (int level = 0; level < 3; level++) {
			for (int rank = 0; rank < 10; rank++) {
				// The default score is (10 - rank) * 100 * (level + 1): level 2 rank 0 gives 3000,
				// and level 0 rank 9 gives 100.
				assertEquals((10 - rank) * 100 * (level + 1), result(level, rank));
			}
		}
		// 330 bytes: 3 difficulties of 10 entries, each entry 7 name bytes and a 4-byte int.
		assertEquals(3 * 10 * 11, record(2).length);
	}
}
