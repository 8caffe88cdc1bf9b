package ss2007.Team3;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;

import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;
import robocode.util.Utils;

public class SledgeHammer extends TeamRobot {
	static int trefferKassiert = 0;

	String trefferKassiertvon = "";
	String vorherKassiertvon = "";

	/**
	 * Hauptroutine: setzt die Farben, richtet den Roboter an der Wand aus
	 * und faehrt dann je nach Gegneranzahl das Muster oder die Verfolgung.
	 */
	public void run() {
		//Farbschema setzen
		setBodyColor(new Color(139, 134, 75));

		setRadarColor(new Color(85, 107, 47));

		setGunColor(new Color(0, 0, 0));

		setBulletColor(new Color(255, 255, 255));
		//Drehe uns grade
		turnLeft(getHeading() % 90);

		if ((getHeading() == 270) || (getHeading() == 90)) {
			wegberechnung(getX(), getHeading());
		}
		if ((getHeading() == 0) || (getHeading() == 180)) {
			wegberechnung(getY(), getHeading());
		}

		//Drehe uns um 90°, da wir an der ecke stehen
		turnGunRight(90);
		turnRight(90);
		// With two or fewer opponents, the gun is detached from body turns so that chasing does
		// not disturb aiming.
		if (getOthers() <= 2) {
			setAdjustGunForRobotTurn(true);
		}

		while (getOthers() > 2) {
			standardroutine(); // folge unserem muster
		}

		while (getOthers() <= 2) {
			verfolgungsroutine();
		}
	}

	//Wenn Roboter gescannt wurde
	public void onScannedRobot(ScannedRobotEvent e) {

		if (!isTeammate(e.getName())) {

			if (getOthers() <= 2) {
				winkelBerechnung(e.getBearing() + getHeading() - getGunHeading());

				vorzielen(e, 3);

				verfolgung(e.getBearing(), e.getDistance());
			}

			if (getOthers() > 2) {
				// Feuerstaerke abhaengig von der Distanz
				double feuerstaerke = 0;

				// The checks run in order, so later ones override earlier ones. From 400 to 600
				// the power is 1, between 200 and 400 it is 2, and below 200 it is 3. At exactly
				// 200 the power stays 1, and beyond 600 it stays 0.
				if (e.getDistance() <= 600) {
					feuerstaerke = 1;
				}

				if ((e.getDistance() > 200) && (e.getDistance() < 400)) {
					feuerstaerke = 2;
				}

				if (e.getDistance() < 200) {
					feuerstaerke = 3;
				}

				// The gun is decoupled from body turns only while aiming, so the wall-following
				// pattern keeps turning the gun along with the body.
				setAdjustGunForRobotTurn(true);
				vorzielen(e, feuerstaerke);
				setAdjustGunForRobotTurn(false);

			}
		}

	}

	/**
	 * beim treffer ausweichen
	 * - zaehlt aufeinanderfolgende Treffer desselben Gegners
	 * - bei Treffer durch Teammitglied wird "STOP FIRE" gesendet
	 */
	public void onHitByBullet(HitByBulletEvent e) {

		if ((getOthers() > 2) && !isTeammate(e.getName())) {
			vorherKassiertvon = trefferKassiertvon;

			trefferKassiertvon = e.getName();

			// trefferKassiert counts repeated hits from the same shooter. The counter resets to 0
			// whenever a different robot hits, so evasion starts only from the fifth consecutive
			// hit onward.
			if (trefferKassiertvon.equals(vorherKassiertvon)) {
				trefferKassiert++;
			} else {
				trefferKassiert = 0;
			}

			if (trefferKassiert >= 4) {
				if (e.getBearing() != 0) {
					turnLeft(getHeading() % 90);

					ahead(100);

				} else {
					ahead(100);
				}

			}
		}

		if (getOthers() <= 2) {
			setTurnLeft(winkelBerechnung(90 - e.getBearing()));
			setAhead(50);
		}

		if (isTeammate(e.getName())) {
			try {
				broadcastMessage("STOP FIRE");
			} catch (IOException ex) {
				out.println("Fehler beim Senden der Nachricht von" + getName());
			}
		}
	}

	/**
	 * Bei Zusammenstoss: schwaecheren Gegner beschiessen, sonst ausweichen.
	 */
	public void onHitRobot(HitRobotEvent e) {

		if (getOthers() <= 2) {
			// Ramming fire is only used when the opponent has more than 20 less energy than this
			// robot.
			if (e.getEnergy() < (getEnergy() - 20)) {
				setTurnGunRight(
					winkelBerechnung(e.getBearing() + getHeading() - getGunHeading()
					)
				);
				fire(3);
			}
		}

		if ((getOthers() > 2) && !isTeammate(e.getName())) {
			if (e.getEnergy() < (getEnergy() - 20)) {

				setTurnGunRight(
					winkelBerechnung(e.getBearing() + getHeading() - getGunHeading()
					)
				);
				fire(3);
			} else if ((e.getBearing() > -90) && (e.getBearing() < 90)) {
				back(100);
			} else {
				ahead(100);
			}

		}
	}

	/**
	 * setzt die farben wenn wir gewonnen haben
	 */
	public void onWin(WinEvent e) {
		for (int i = 0; i < 10; i++) {
			setBodyColor(new Color(255, 215, 0));
			setGunColor(new Color(255, 215, 0));
			setRadarColor(new Color(255, 215, 0));
			turnRight(20);
			turnGunLeft(20);
		}
	}

	public void onMessageReceived(MessageEvent e) {
		if (e.getMessage().equals("STOP FIRE")) {
			run();
		}

	}

	/**
	 * standardroutine
	 * richtet die Kanone abhaengig von der Fahrtrichtung aus,
	 * faehrt bis zur naechsten Wand und dreht dort um 90°
	 */
	public void standardroutine() {
		//Drehe uns grade
		turnLeft(getHeading() % 90);

		if (getHeading() == 270) {
			turnGunLeft(getGunHeading() % 360);
		}
		if (getHeading() == 0) {
			turnGunLeft(getGunHeading() % 360 + 90);
		}
		if (getHeading() == 90) {
			turnGunLeft(getGunHeading() % 360 + 180);
		}
		if (getHeading() == 180) {
			turnGunLeft(getGunHeading() % 360 + 270);
		}

		if ((getHeading() == 270) || (getHeading() == 90)) {
			wegberechnung(getX(), getHeading());
			turnRight(90);
		}
		if ((getHeading() == 0) || (getHeading() == 180)) {
			wegberechnung(getY(), getHeading());
			turnRight(90);
		}

	}

	/**
	 * gegnerverfolgroutine
	 * dreht das Radar, damit onScannedRobot den Gegner verfolgen kann
	 */
	public void verfolgungsroutine() {

		setAdjustGunForRobotTurn(true);
		turnRadarRight(360);
	}

	/**
	 * Verfolgung: richtet Kanone, Radar und Roboter auf den Gegner aus
	 * und haelt einen Abstand von etwa 80 bis 90.
	 */
	public void verfolgung(double winkel, double distance) {

		setTurnGunRight(winkelBerechnung(winkel + getHeading() - getGunHeading()));

		// The radar is turned to the gun's heading, so the target stays in the scan.
		setTurnRadarRight(winkelBerechnung(getGunHeading() - getRadarHeading()));

		setTurnRight(winkel);

		// Between 80 and 90 the robot neither advances nor retreats, which gives a hysteresis
		// band.
		if (distance > 90) {
			setAhead(distance - 85);
		}

		if (distance < 80) {
			setBack(15);
		}

	}

	public void wegberechnung(double point, double heading) //wir rechnen ein wie weit wir fahren muessen
	{

		if ((heading == 270) || (heading == 90)) {
			if (heading == 270) {
				// 36 is subtracted from the coordinate so that the robot stops before the wall
				// rather than touching it.
				ahead(point - 36);
			} //bei 270 bis zur linken Wand

			if (heading == 90) {
				ahead(getBattleFieldWidth() - point - 36);
			} //bei 90 bis zur rechten Wand

		}
		if ((heading == 180) || (heading == 0)) {

			if (heading == 180) //bei 180 bis zur unteren Wand
			{
				ahead(point - 36);
			}

			if (heading == 0) {
				ahead(getBattleFieldHeight() - point - 36);
			} //bei 0 bis zur oberen Wand

		}

	}

	/**
	 * Maps any angle into (-180, 180] so that turns take the shorter way. For example, 270 becomes
	 * -90 and -190 becomes 170.
	 */
	public double winkelBerechnung(double winkel) {
		if ((winkel > -180) && (winkel <= 180)) {
			return winkel;
		}

		while (winkel <= -180) {
			winkel = winkel + 360;
		}

		while (winkel > 180) {
			winkel = winkel - 360;
		}

		return winkel;

	}

	/**
	 * Zuerst wird angenommen, dass der Gegner schnell genug ist,
	 * um immer bis aufs Feld zu gelangen. Daher wird er am Rand
	 * entsprechend gestoppt.
	 *
	 * @param e KlasseScannedRobotEvent, um Gegner zu verfolgen
	 * @param feuerstaerke Staerke des Abzuschiessenden Schusses
	 */
	public void vorzielen(ScannedRobotEvent e, double feuerstaerke) {

		double meinX = getX();
		double meinY = getY();

		// The absolute bearing is the body heading plus the relative bearing; sin gives the x
		// offset and cos the y offset.
		double richtung_zu_feind = getHeadingRadians() + e.getBearingRadians();

		double feindX = meinX + e.getDistance() * Math.sin(richtung_zu_feind);
		double feindY = meinY + e.getDistance() * Math.cos(richtung_zu_feind);

		double ausrichtung_feind = e.getHeadingRadians();
		double v_feind = e.getVelocity();

		int zeit = 0;
		double naechstes_feindX = feindX;
		double naechstes_feindY = feindY;

		double spielFeldHoehe = getBattleFieldHeight();
		double spielFeldBreite = getBattleFieldWidth();

		// Linear targeting: each tick the bullet travels 20 - 3*power pixels, and the target is
		// moved by its current velocity along its current heading until the bullet could reach it.
		// With power 3 the bullet flies 11 per tick, so a target 330 away is reached after about
		// 30 ticks.
		while (
			(++zeit * (20.0 - 3.0 * feuerstaerke))
				< Point2D.Double.distance(meinX, meinY, naechstes_feindX,
					naechstes_feindY)
				) {
			naechstes_feindX += v_feind * Math.sin(ausrichtung_feind);
			naechstes_feindY += v_feind * Math.cos(ausrichtung_feind);

			// A robot's centre cannot come closer than 18 to a wall, so once the prediction leaves
			// that band it is clamped to the edge and the search stops there.
			if ((naechstes_feindX < 18.0)
					|| (naechstes_feindY < 18.0)
					|| (naechstes_feindX > spielFeldBreite - 18.0)
					|| (naechstes_feindY > spielFeldHoehe - 18.0)) {

				naechstes_feindX = Math.min(Math.max(17.9, naechstes_feindX),
						spielFeldBreite - 17.9);

				naechstes_feindY = Math.min(Math.max(17.9, naechstes_feindY),
						spielFeldHoehe - 17.9);
				break; // Gegner am Rand gestoppt, Schleife abbrechen
			}
		}

		double hilf_x = naechstes_feindX - meinX;
		double hilf_y = naechstes_feindY - meinY;

		// atan2 takes (x, y) rather than (y, x) because Robocode headings are measured clockwise
		// from north.
		double theta = Utils.normalAbsoluteAngle(Math.atan2(hilf_x, hilf_y));

		turnGunRightRadians(
			Utils.normalRelativeAngle(theta - getGunHeadingRadians())
		);
		fire(feuerstaerke);
	}

}
