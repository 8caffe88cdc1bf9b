package ss2007.Team3;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.*;

import org.junit.*;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

/** Each behaviour of the robot in a real Robocode battle, read from the engine's turn snapshots and results. */
public class SledgeHammerTest {
	static final String MELEE = "ss2007.Team3.SledgeHammer*,sample.SittingDuck,sample.SittingDuck,sample.SittingDuck";
	static RobocodeEngine engine;
	static final List<ITurnSnapshot> turns = new ArrayList<>();
	static BattleResults[] results;

	@BeforeClass
	public static void startEngine() {
		engine = new RobocodeEngine(new File("target")); // reads the robots from target/robots
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				turns.add(e.getTurnSnapshot());
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				results = e.getIndexedResults();
			}
		});
	}

	@AfterClass
	public static void closeEngine() {
		engine.close();
	}

	/** One round on 800x600; each robot is placed by three numbers: x, y and heading. */
	static void battle(String robots, double... setup) {
		turns.clear();
		RobotSetup[] setups = new RobotSetup[setup.length / 3];
		for (int i = 0; i < setups.length; i++) {
			setups[i] = new RobotSetup(setup[3 * i], setup[3 * i + 1], setup[3 * i + 2]);
		}
		// Reseeding before each battle makes the runs repeat exactly, so the fixed positions,
		// turns and distances asserted below hold from one run to the next.
		RandomFactory.resetDeterministic(0);
		// One round, 450 turns of inactivity allowed, gun cooling 0.1, sentry border 50. Passing
		// true waits for the battle to end, so turns and results are complete on return.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), 1, 450, 0.1, 50, false,
				engine.getLocalRepository(robots), setups), true);
	}

	static IRobotSnapshot robot(int turn, int index) {
		return turns.get(turn).getRobots()[index];
	}

	static double distance(IRobotSnapshot a, IRobotSnapshot b) {
		return Point2D.distance(a.getX(), a.getY(), b.getX(), b.getY());
	}

	/** The turns in which the robot comes to a halt. */
	static List<Integer> stops(int index) {
		List<Integer> stops = new ArrayList<>();
		for (int t = 1; t < turns.size(); t++) {
			if (robot(t, index).getVelocity() == 0 && robot(t - 1, index).getVelocity() != 0) {
				stops.add(t);
			}
		}
		return stops;
	}

	/** The robots alive beside SledgeHammer (robot 0), as getOthers() counts them. */
	static int others(int turn) {
		// Starts at -1 so that robot 0 itself is not counted while it lives.
		int others = -1;
		for (IRobotSnapshot r : turns.get(turn).getRobots()) {
			others += r.getState() == RobotState.DEAD ? 0 : 1;
		}
		return others;
	}

	/**
	 * Checks each bullet of SledgeHammer (robot 0), while an enemy lives, against the aim that vorzielen takes in
	 * one of the turns before from the scan of an enemy, never a teammate, in the same or an earlier turn: the
	 * power chosen by distance in a melee, 3 in a duel, and the linear prediction stopped at the walls. Returns the
	 * powers met, and "wall" for a prediction stopped at a wall.
	 */
	static Set<String> aims() {
		Set<String> aims = new TreeSet<>();
		Set<Integer> bullets = new HashSet<>();
		for (int f = 0; f < turns.size(); f++) {
			for (IBulletSnapshot b : turns.get(f).getBullets()) {
				// A bullet shows up in every snapshot while it flies, so only its first turn, the
				// turn it is fired, is checked.
				if (b.getOwnerIndex() == 0 && bullets.add(b.getBulletId()) && others(f) > 0) {
					String aim = null;
					// Looks for the aiming turn up to 20 turns back, and for each such turn, a
					// scan up to 3 turns before it.
					for (int h = f - 1; aim == null && h >= Math.max(0, f - 20); h--) {
						for (int s = h; aim == null && s >= Math.max(0, h - 3); s--) {
							aim = aim(s, h, b);
						}
					}
					assertNotNull("bullet " + b.getBulletId() + " in turn " + (f + 1), aim);
					aims.add(aim);
				}
			}
		}
		return aims;
	}

	/** The aim of vorzielen in turn h, for a scan in turn s, if the bullet flies that way. */
	static String aim(int s, int h, IBulletSnapshot b) {
		IRobotSnapshot scanner = robot(s, 0), me = robot(h, 0);
		for (IRobotSnapshot foe : turns.get(s).getRobots()) {
			if (foe.getState() == RobotState.DEAD || foe.getContestantIndex() == me.getContestantIndex()) {
				continue;
			}
			double d = distance(scanner, foe);
			// Turns the scan's absolute bearing into a bearing relative to the body at scan time,
			// then back to absolute using the body heading at aim time. Angles follow Robocode: 0
			// is north and they run clockwise, hence atan2(dx, dy).
			double bearing = Math.atan2(foe.getX() - scanner.getX(), foe.getY() - scanner.getY())
					- scanner.getBodyHeading() + me.getBodyHeading();
			// Exactly 200 away is neither below 200 nor between 200 and 400, so it gets power 1.
			double power = others(h) <= 2 || d < 200 ? 3 : d > 200 && d < 400 ? 2 : d <= 600 ? 1 : 0;
			double x = me.getX() + d * Math.sin(bearing), y = me.getY() + d * Math.cos(bearing);
			boolean wall = false;
			// Bullet speed is 20 - 3 * power, for example 11 at power 3. The enemy is moved one
			// tick at a time until the bullet could have covered the distance to the predicted
			// point.
			for (int n = 1; !wall && n * (20 - 3 * power) < Point2D.distance(me.getX(), me.getY(), x, y); n++) {
				x += foe.getVelocity() * Math.sin(foe.getBodyHeading());
				y += foe.getVelocity() * Math.cos(foe.getBodyHeading());
				// 18 is half a robot's width. A centre this close to an edge is a wall stop, and
				// the point is then clamped just outside it.
				wall = x < 18 || y < 18 || x > 782 || y > 582;
				x = wall ? Math.min(Math.max(17.9, x), 782.1) : x;
				y = wall ? Math.min(Math.max(17.9, y), 582.1) : y;
			}
			double miss = Utils.normalRelativeAngle(Math.atan2(x - me.getX(), y - me.getY()) - b.getHeading());
			// Power 0 goes out as 0.1, the smallest power a bullet can have.
			if (Math.abs(miss) < 1e-6 && b.getPower() == Math.max(power, 0.1)) {
				return wall ? "wall" : String.valueOf(power);
			}
		}
		return null;
	}

	/** The turns in which a bullet of the shooter hits the victim. */
	static List<Integer> hits(int victim, int shooter) {
		List<Integer> hits = new ArrayList<>();
		Set<Integer> bullets = new HashSet<>();
		for (int t = 0; t < turns.size(); t++) {
			for (IBulletSnapshot b : turns.get(t).getBullets()) {
				if (b.getState() == BulletState.HIT_VICTIM && b.getVictimIndex() == victim
						&& b.getOwnerIndex() == shooter && bullets.add(b.getBulletId())) {
					hits.add(t);
				}
			}
		}
		return hits;
	}

	/** Whether the robot stands less than 40 before the wall ahead. */
	static boolean nearWall(IRobotSnapshot r) {
		// Projects the centre 40 ahead along the body heading and checks whether that point lies
		// off the field.
		double x = r.getX() + 40 * Math.sin(r.getBodyHeading()), y = r.getY() + 40 * Math.cos(r.getBodyHeading());
		return x < 0 || x > 800 || y < 0 || y > 600;
	}

	/** The first turn from t on in which SledgeHammer rams or is rammed. */
	static int ram(int t) {
		// Has no bound: if neither robot ever rams, the index runs past the recorded turns and the
		// lookup throws.
		while (robot(t, 0).getState() != RobotState.HIT_ROBOT && robot(t, 1).getState() != RobotState.HIT_ROBOT) {
			t++;
		}
		return t;
	}

	@Test
	public void wallRunInMelee() {
		battle(MELEE, 400, 300, 100, 200, 300, 0, 600, 420, 0, 400, 450, 0);
		IRobotSnapshot start = robot(0, 0);
		assertEquals(new Color(139, 134, 75).getRGB(), start.getBodyColor());
		assertEquals(new Color(85, 107, 47).getRGB(), start.getRadarColor());
		assertEquals(Color.BLACK.getRGB(), start.getGunColor());
		// turned to 90, it halts 36 before each wall ahead and turns right there
		List<Integer> stops = stops(0);
		// 764 is 800 - 36. The robot stops 36 from each wall, with headings 90, 180 and 270.
		double[][] walls = {{764, 300, 90}, {764, 36, 180}, {36, 36, 270}};
		for (int i = 0; i < walls.length; i++) {
			IRobotSnapshot s = robot(stops.get(i), 0);
			assertArrayEquals(walls[i], new double[] {s.getX(), s.getY(), Math.toDegrees(s.getBodyHeading())}, 1e-9);
		}
		// its last energy fired away cuts a turn short; it turns straight again rather than be disabled
		battle("ss2007.Team3.SledgeHammer*,sample.SpinBot,sample.Walls,sample.Tracker,sample.RamFire",
				102, 539, 292, 723, 386, 194, 626, 74, 167, 369, 165, 333, 185, 64, 207);
		for (ITurnSnapshot t : turns) {
			assertFalse(String.valueOf(t.getRobots()[0].getOutputStreamSnapshot()).contains("Robot disabled"));
		}
	}

	@Test
	public void fireInMelee() {
		battle(MELEE, 400, 300, 100, 200, 300, 0, 600, 420, 0, 400, 450, 0);
		// each power by distance is met: 0 beyond 600 (fired as 0.1), 1, 2 and 3
		assertEquals(Set.of("0.0", "1.0", "2.0", "3.0"), aims());
		for (ITurnSnapshot t : turns) {
			for (IBulletSnapshot b : t.getBullets()) {
				assertEquals(Color.WHITE.getRGB(), b.getColor());
			}
		}
	}

	@Test
	public void chaseInDuel() {
		battle("ss2007.Team3.SledgeHammer*,sample.Corners", 400, 300, 100, 250, 200, 45);
		assertEquals(Set.of("3.0", "wall"), aims());
		// closes in to about 85 and keeps there until Corners dies
		int t = 0;
		while (distance(robot(t, 0), robot(t, 1)) > 90) {
			t++;
		}
		for (; robot(t, 1).getState() != RobotState.DEAD; t++) {
			// 85 with a margin of 30, so anything from 55 to 115 passes.
			assertEquals(85, distance(robot(t, 0), robot(t, 1)), 30);
		}
	}

	@Test
	public void evasionWhenHitInMelee() {
		battle("ss2007.Team3.SledgeHammer*,sample.Walls,sample.SittingDuck,sample.SittingDuck,sample.SittingDuck",
				400, 300, 100, 764, 400, 180, 300, 250, 0, 500, 400, 0, 300, 400, 0);
		// the first halt in the open, not at a wall nor at a robot, follows the fifth hit from Walls, 100 away
		int halt = stops(0).stream().filter(t -> others(t) > 2 && robot(t, 0).getState() == RobotState.ACTIVE
				&& !nearWall(robot(t, 0))).findFirst().get();
		List<Integer> hits = hits(0, 1);
		// The fifth hit comes before the halt, and any sixth hit comes after it.
		assertTrue(hits.get(4) < halt && (hits.size() == 5 || hits.get(5) > halt));
		boolean moved100 = false;
		for (int t = hits.get(4); t < halt; t++) {
			// The robot must stand exactly 100 from the halt point in one of the turns between the
			// fifth hit and the halt.
			moved100 |= Math.abs(distance(robot(t, 0), robot(halt, 0)) - 100) < 1e-9;
		}
		assertTrue(moved100);
	}

	@Test
	public void collisionWithWeakerRobot() {
		battle("ss2007.Team3.SledgeHammer*,sample.RamFire", 400, 300, 100, 700, 500, 200);
		int ram = ram(0);
		assertTrue(robot(ram, 1).getEnergy() < robot(ram, 0).getEnergy() - 20);
		// shot at once, where the gun pointed as they met
		assertTrue(Arrays.stream(turns.get(ram + 1).getBullets()).anyMatch(b -> b.getOwnerIndex() == 0
				&& b.getPower() == 3 && b.getHeading() == robot(ram, 0).getGunHeading()));
	}

	@Test
	public void collisionWithStrongerRobotInMelee() {
		// RamFire, as strong, meets it head on: it backs off 100
		battle("ss2007.Team3.SledgeHammer*,sample.RamFire,sample.SittingDuck,sample.SittingDuck",
				400, 300, 100, 600, 300, 270, 100, 500, 0, 100, 100, 0);
		int ram = ram(0);
		int back = stops(0).stream().filter(t -> t > ram).findFirst().get();
		assertEquals(robot(ram, 0).getX() - 100, robot(back, 0).getX(), 1e-9);
		assertEquals(robot(ram, 0).getY(), robot(back, 0).getY(), 1e-9);
	}

	@Test
	public void teamPlay() {
		battle("ss2007.Team3.Team3*,sample.SittingDuck,sample.SittingDuck", 100, 300, 100, 300, 300, 90, 600, 300, 0,
				400, 500, 0);
		aims(); // each bullet of the first SledgeHammer is aimed at an enemy, none at its teammate
		// its bullet hits the teammate, whose STOP FIRE restarts its run(): it fires no more
		int stopFire = hits(1, 0).get(0) + 1, last = 0;
		for (int t = 0; t < turns.size(); t++) {
			for (IBulletSnapshot b : turns.get(t).getBullets()) {
				if (b.getOwnerIndex() == 0 && t <= stopFire) {
					last = Math.max(last, b.getBulletId());
				} else if (b.getOwnerIndex() == 0) {
					assertTrue("bullet " + b.getBulletId() + " in turn " + (t + 1), b.getBulletId() <= last);
				}
			}
		}
	}

	@Test
	public void victoryDance() {
		battle("ss2007.Team3.SledgeHammer*,sample.SittingDuck", 400, 300, 100, 150, 150, 0);
		assertEquals(1, results[0].getRank());
		int gold = new Color(255, 215, 0).getRGB(), t = 0;
		while (robot(t, 0).getBodyColor() != gold) {
			t++;
		}
		IRobotSnapshot won = robot(t, 0);
		assertEquals(gold, won.getGunColor());
		assertEquals(gold, won.getRadarColor());
		// ten times body right and gun left by 20
		boolean danced = false;
		for (; t < turns.size(); t++) {
			// The body turns +200 and the gun -200. Both differences are normalised, so a full
			// turn around the circle still matches.
			danced |= Math.abs(Utils.normalRelativeAngleDegrees(Math.toDegrees(robot(t, 0).getBodyHeading()
					- won.getBodyHeading()) - 200)) < 1e-6 && Math.abs(Utils.normalRelativeAngleDegrees(
					Math.toDegrees(robot(t, 0).getGunHeading() - won.getGunHeading()) + 200)) < 1e-6;
		}
		assertTrue(danced);
	}

	@Test
	public void winkelBerechnungTakesTheShorterWay() {
		SledgeHammer robot = new SledgeHammer();
		// Results fall in (-180, 180]: -180 maps to 180, and 730 maps to 10.
		assertEquals(-90, robot.winkelBerechnung(270), 0);
		assertEquals(170, robot.winkelBerechnung(-190), 0);
		assertEquals(180, robot.winkelBerechnung(180), 0);
		assertEquals(180, robot.winkelBerechnung(-180), 0);
		assertEquals(10, robot.winkelBerechnung(730), 0);
		assertEquals(45, robot.winkelBerechnung(45), 0);
	}
}
