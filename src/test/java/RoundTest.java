/*
 * Drives a round's aim, shots, blasts, end states and the marker event, with each test starting
 * from a fresh match. Most checks use the enemy in slot 7. A helper pauses in the shop, pins that
 * enemy under the aim, fires once and reads the health lost from column 9 of its entity row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class RoundTest extends GameHarness {

	/** The platform enemy, drawn in front of the others. */
	static final int PLATFORM = 7;

	@Before
	public void startRound() throws Exception {
		openMainMenu();
		startMatch();
	}

	@Test
	public void aimFireHitsAndKillsWeaponsCycleAndEnemiesFightBack() throws Exception {
		press(RIGHT);
		assertEquals(89, stats()[5]);
		hold(RIGHT, 2);
		assertEquals(102, stats()[5]);
		hold(LEFT, 2);
		press(LEFT);
		press(LEFT);
		// Scrolling left past 0 wraps to 879, and the aim stays centred: (879 + 88) % 880 = 87.
		assertEquals(879, get("mapScroll"));
		assertEquals(87, stats()[5]);
		press(LEFT);
		assertEquals((get("mapScroll") + 88) % 880, stats()[5]);
		press(UP);
		assertEquals(103, stats()[6]);
		// A hit two hitbox heights below the aim takes 50 health, so two such shots kill.
		assertEquals(50, shootPlatformEnemy(2 * height(PLATFORM)));
		assertEquals(29, stats()[8]);
		shootPlatformEnemy(2 * height(PLATFORM));
		assertEquals(0, entities()[PLATFORM][9]);
		assertEquals(1, get("killCount"));
		// The kill adds 300 to the opening 1500 and leaves 8 of the 9 enemies.
		assertEquals(1800, stats()[0]);
		assertEquals(8, get("enemiesLeft"));
		press(WEAPON);
		assertEquals(6, stats()[2]);
		press(WEAPON);
		assertEquals(3, stats()[2]);
		int[] x = new int[9];
		for (int slot = 0; slot < 9; slot++) {
			x[slot] = entities()[slot][7];
		}
		// With the aim far off, the test waits for a living enemy to move and for the player's
		// health, column 7, to drop.
		paused(() -> aimAt(480, 150));
		waitFor(() -> {
			for (int slot = 0; slot < 9; slot++) {
				if (entities()[slot][7] != x[slot] && entities()[slot][9] > 0) {
					return true;
				}
			}
			return false;
		});
		waitFor(() -> stats()[7] < 100);
	}

	@Test
	public void hitZonesTakeAnEighthOrAQuarterAndAboveTheHeadOrBesideMisses() throws Exception {
		int h = height(PLATFORM);
		assertEquals(12, shootPlatformEnemy(1));
		assertEquals(25, shootPlatformEnemy(h));
		assertEquals(0, shootPlatformEnemy(2 * h + 2));
		int[] enemy = entities()[PLATFORM];
		paused(() -> aimAt(enemy[7] + enemy[12], enemy[8] - 1));
		fire();
		// 100 - 12 - 25 = 63: the shot beside the body, at the hitbox offset, took nothing.
		assertEquals(63, enemy[9]);
	}

	@Test
	public void blastHurtsByDistanceAndArmourTakesThreeQuartersOfIt() throws Exception {
		assertEquals(60, blast(0, 0));
		// With no armour, a blast on the spot costs 40 health and one 25 px off costs 10. With
		// armour 100, the same blast costs only 10 health.
		assertEquals(90, blast(0, 25));
		assertEquals(90, blast(100, 0));
		assertEquals(90, stats()[3]);
	}

	/** The platform enemy alone throws a blast that far from the aim; gives the health left. */
	int blast(int armour, int distance) throws Exception {
		int[][] all = entities();
		paused(() -> {
			for (int slot = 0; slot < 9; slot++) {
				// Column 1 is set only for the platform enemy, so it alone throws.
				all[slot][1] = slot == PLATFORM ? 1 : 0;
			}
			aimAt(all[PLATFORM][7], 100);
			all[PLATFORM][10] = 6;
			all[PLATFORM][11] = 2;
			all[PLATFORM][3] = all[PLATFORM][7] + distance;
			stats()[7] = 100;
			stats()[3] = armour;
		});
		waitFor(() -> all[PLATFORM][11] == 0);
		return stats()[7];
	}

	@Test
	public void roundEndsCompleteWhenAllAreDownAndFailedAtNoHealth() throws Exception {
		paused(() -> set("enemiesLeft", 1));
		shootPlatformEnemy(2 * height(PLATFORM));
		shootPlatformEnemy(2 * height(PLATFORM));
		waitFor(() -> is("screenState", 101));
		waitFor(() -> is("screenState", 3));
		// Winning the round pays 300 for the kill and 2500 for the round, for 4300 in all.
		assertEquals(1500 + 300 + 2500, stats()[0]);
		assertEquals(1, get("winCount"));
		assertEquals(9, get("enemiesLeft"));
		paused(() -> stats()[7] = 0);
		waitFor(() -> is("screenState", 100));
		waitFor(() -> is("screenState", 3));
		// Losing at zero health adds 1500 to 4300 and refills health to 100.
		assertEquals(4300 + 1500, stats()[0]);
		assertEquals(1, get("lossCount"));
		assertEquals(1, get("deathCount"));
		assertEquals(100, stats()[7]);
	}

	@Test
	public void holdingFireOnTheMarkerWinsTheRound() throws Exception {
		startEvent();
		hold(DOWN, 7);
		assertEquals(173, stats()[6]);
		game.keyPressed(FIRE);
		// Moving lockStart 5 s back lets the lock complete without waiting in real time.
		waitFor(() -> lockStart() > 0);
		set("lockStart", lockStart() - 5000);
		waitFor(() -> is("screenState", 101));
		game.keyReleased(FIRE);
		waitFor(() -> is("screenState", 3));
		assertEquals(1, get("winCount"));
		assertEquals(0, get("eventState"));
	}

	@Test
	public void theLockNeedsTheAimOnTheMarkerStopsOnReleaseAndAt115sTheRoundIsLost() throws Exception {
		startEvent();
		fire();
		// At the starting height the aim is off the marker, so the shot uses a round and no lock
		// starts.
		assertEquals(0, lockStart());
		assertEquals(29, stats()[8]);
		hold(DOWN, 7);
		hold(FIRE, 8);
		// On the marker, a held FIRE spends no round, and releasing it resets lockStart to 0.
		assertEquals(29, stats()[8]);
		assertEquals(0, lockStart());
		// 115 s pass without a lock, so the round is lost even with no enemies left.
		paused(() -> {
			set("enemiesLeft", 0);
			set("roundTime", 115001L);
		});
		waitFor(() -> is("screenState", 102));
		waitFor(() -> is("screenState", 3));
		assertEquals(1, get("lossCount"));
		assertEquals(0, get("winCount"));
	}

	/** Moves the round's clock past 90 s, then puts the aim over the marker at its height of 104. */
	void startEvent() throws Exception {
		paused(() -> set("roundTime", 90001L));
		waitFor(() -> get("eventState") > 0);
		paused(() -> aimAt((get("eventX") + 5) % 880, 104));
	}

	long lockStart() {
		return (Long) value("lockStart");
	}

	/** Stands the platform enemy still at the aim, height px below it, fires once and gives the damage. */
	int shootPlatformEnemy(int height) throws Exception {
		int[] enemy = entities()[PLATFORM];
		paused(() -> {
			enemy[10] = 18;
			enemy[11] = 1000;
			aimAt(enemy[7], enemy[8] - height);
		});
		int health = enemy[9];
		fire();
		return health - enemy[9];
	}

	int height(int slot) {
		// The row is picked by the entity's column 13; column 1 of that row is the height.
		return ((int[][]) value("hitboxSizes"))[entities()[slot][13]][1];
	}
}
