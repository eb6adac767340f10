/*
 * Ends matches by running out the clock, then checks the score and the best results in record 2.
 * endMatch starts a round, writes the counts while the shop holds the round still, and pushes
 * elapsedTime past timeLimitMs. The left soft key then leads to the results screen (subState 41),
 * and FIRE leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MatchEndTest extends GameHarness {

	@Test
	public void timeUpShowsTheScoreAndTheBestResultsSavedInTheStore() throws Exception {
		openMainMenu();
		endMatch(12, 0, 0);
		assertEquals(1200, get("score"));
		press(LEFT_SOFT);
		waitFor(() -> is("subState", 41));
		assertEquals(1200, result(0, 0));
		press(FIRE);
		waitFor(() -> is("subState", 2));
	}

	@Test
	public void scoreCountsKillsByDifficultyAndWinsLessLossesAndResultsAreReadBack() throws Exception {
		openMainMenu();
		// Opens setup, goes to the difficulty row and steps twice to difficulty 2, then backs out.
		// UP puts the highlight on row 0 again, which startMatch needs.
		press(FIRE);
		press(DOWN);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT_SOFT);
		press(UP);
		for (int match = 0; match < 2; match++) {
			endMatch(5, 3, 1);
			assertEquals(1900, get("score"));
			press(LEFT_SOFT);
			waitFor(() -> is("subState", 41));
			press(FIRE);
			waitFor(() -> is("subState", 2));
		}
		assertEquals(3000, result(2, 0));
		assertEquals(1900, result(2, 4));
		assertEquals(1900, result(2, 5));
		assertEquals(1200, result(2, 6));
		// A zero score leaves the last default entry for difficulty 2, 300, in place.
		endMatch(0, 0, 5);
		assertEquals(0, get("score"));
		press(LEFT_SOFT);
		waitFor(() -> is("subState", 41));
		assertEquals(300, result(2, 9));
	}

	/** Starts a match from the main menu with these counts and moves its clock past the time limit. */
	void endMatch(int kills, int wins, int losses) throws Exception {
		startMatch();
		paused(() -> {
			set("killCount", kills);
			set("winCount", wins);
			set("lossCount", losses);
			set("elapsedTime", (Long) value("timeLimitMs") + 1);
		});
		waitFor(() -> is("screenState", 20));
	}
}
