package app.game;

/**
 * Item sizes, item rewards and the side-panel layout.
 */
public final class GameData {
	// width and height of dropped item types 0..14, anchored at the bottom centre
	public static final int[][] spriteSizes = {{1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024},
			{1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024}, {1024, 1024},
			{768, 768}, {768, 768}, {768, 768}};
	// [12] coins per coin, [13] and [14] base points of the two gem kinds
	public static final int[] rewards = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 100, 500};
	// x,y pairs in the side panel (x from 240): timer box, timer digits, player icon, unused, unused,
	// score, lives, endless bar, endless label; the score stays above the soft key icon (y 205 on)
	// and the endless bar below the player icon
	public static final int[] hudOffsets = {40, 24, 26, 34, 40, 88, 0, 0, 0, 0, 76, 202, 12, 150, 40, 104, 0, 8};
}
