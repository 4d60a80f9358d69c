/*
 * Holds the fixed numbers the game reads by index: ball speeds, sizes, blast radii and points per
 * size step, shot speeds per difficulty, item times, bonus sizes and world-map positions.
 * Size-step arrays have five entries and difficulty arrays two, so an index outside those ranges
 * throws ArrayIndexOutOfBoundsException.
 */
package app.game;

/**
 * Constant game tables. World units are 1/64 px (a tile is 512); speeds are units per 40 ms frame;
 * times are ms. [s] is a ball size step (0 biggest .. 4 smallest), [d] the difficulty (0 normal, 1 easy).
 */
public final class Tables {
	// player height per difficulty; the level start point is its centre
	public static final int[] playerHeights = {2048, 2048};
	// speeds of kind 0 and 2..7 balls per size step; dyA is the bounce (and split) speed, < 0 is up
	public static final int[] dxA = {112, 120, 128, 136, 144};
	/**
	 * The bounce speed shrinks by 48 per step, from -464 (7.25 px per frame) for the biggest ball
	 * to -272 for the smallest, while dxA grows by 8 per step.
	 */
	public static final int[] dyA = {-464, -416, -368, -320, -272};
	// speeds of kind 1 balls per size step
	public static final int[] dxB = {96, 104, 112, 120, 128};
	/**
	 * Unlike dyA, these grow by 8 per step: a kind 1 ball of step 0 moves up at 128 and one of
	 * step 4 at 160.
	 */
	public static final int[] dyB = {-128, -136, -144, -152, -160};
	// ball radius per size step
	public static final int[] ballRadii = {1280, 896, 576, 384, 256};
	// ball diameter per size step
	public static final int[] ballDiameters = {2560, 1792, 1152, 768, 512};
	// blast radius of an explosive ball per size step
	public static final int[] radii = {4096, 3584, 3072, 2560, 2048};
	// points for hitting a ball, per size step
	public static final int[] scoreValues = {50, 100, 150, 200, 300};
	// shot speeds per difficulty; rollSpeeds stays one 64-unit step above diagonalSpeed
	public static final int[] riseSpeed = {512, 576};
	/**
	 * Normal is index 0 and easy index 1, and easy is the larger value here and in the arrays
	 * below. For example, 128 and 160 are 2 and 2.5 px per frame.
	 */
	public static final int[] spreadX = {128, 160};
	public static final int[] spreadY = {448, 512};
	public static final int[] diagonalSpeed = {384, 512};
	/**
	 * Each entry is diagonalSpeed plus 64: 384 + 64 = 448 and 512 + 64 = 576.
	 */
	public static final int[] rollSpeeds = {448, 576};
	/**
	 * 384 units per frame is 6 px per frame on normal and 448 is 7 px on easy.
	 */
	public static final int[] launchSpeeds = {384, 448};
	// time a sticky shot stays at the ceiling
	public static final int[] timeouts = {4000};
	// item values 0..14 (effect time, chain delay, time bonus), [15] grace after a hit, effects 17 and 18
	public static final int[] delays = {0, 0, 0, 0, 0, 0, 10000, 300, 6000, 5000, 10000, 0, 0, 0, 0, 2000, 0, 3000, 1500};
	// time a dropped item of type 0..14 stays on the ground
	public static final int[] groundTimes = {8000, 8000, 8000, 8000, 8000, 8000, 7000, 7000, 7000, 7000, 7000, 6000, 6000, 6000, 6000};
	// width and height of flying bonus types 0..4
	public static final int[][] bonusSizes = {{1536, 1024}, {1024, 1024}, {1024, 768}, {1536, 1536}, {2048, 1024}};
	// world map, px from the screen centre: 18 stage cells, then the hand at each of the 7 checkpoints
	public static final int[] cellOffsets = {
		-96, 50, -64, 50, -32, 50, 0, 50, 32, 50, 64, 50, 96, 50,
		96, 10, 64, 10, 32, 10, 0, 10, -32, 10, -64, 10, -96, 10,
		-80, -35, -30, -35, 20, -35, 70, -45,
		-96, 36, -32, 36, 96, 36, 0, -4, -80, -49, 20, -49, 70, -59};
	// "player" sheet animation of each difficulty card
	public static final int[] cardAnimations = {1, 3};
	public static final String[] bonusSpriteNames = {"bonus0", "bonus1", "bonus2", "bonus3"};
	/**
	 * Two entries, one for each difficulty index.
	 */
	public static final String[] difficultySpriteNames = {"char0", "char1"};
}
