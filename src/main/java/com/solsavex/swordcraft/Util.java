package com.solsavex.swordcraft;

import java.util.Random;

public class Util {
	/**
	 * One generator for all cave building, so a seed gives the same floor every time.
	 */
	private static Random sRandom = new Random();
	
	/**
	 * Seeding replays the same Random() sequence, so the same cave is built.
	 */
	public static void SetRandomSeed(int seed) {
		sRandom.setSeed(seed);
	}
	
	/**
	 * A double in [0, 1), like Math.random(), from the seeded generator.
	 */
	public static double Random() {
		return sRandom.nextDouble();
	}
}
