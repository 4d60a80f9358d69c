/*
 * Moves and draws a weapon shot as a chain of segments whose end points sit in one flat array,
 * with the last end point chasing a head position. While the shot is visible and not finished,
 * update runs tickTimer, moveHead and advance in that order. moveHead derives headX and headY from
 * the last point plus the velocity, and advance walks the last segment toward that head in probe
 * steps. At each probe it tests hidden items, solid and blocking tiles, balls, bonus obstacles and
 * the walls. The collision code shares state, finished, remaining and the points array, snaps end
 * points to tile edges and spends the hit budget, while extend grows type 4 and type 6 shots by a
 * segment.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * In-flight weapon projectile. Stores a short polyline of segment end points
 * so it can be drawn as a trail made of several pieces.
 */
public final class Track extends Sprite
{
	/**
	 * Flat (x, y) pairs: pair 0 is the fixed start and pair k is the far end of segment k. Room
	 * for extra + 2 pairs allows extra segments beyond the first; for example extra = 2 gives 8
	 * ints, 4 points and up to 3 segments.
	 */
	private int[] points;
	/**
	 * Per-segment (width, height) hit box, where segment k uses pair k - 1; entries that initSizes
	 * does not set stay 0.
	 */
	private int[] sizes;
	/**
	 * Read only by extend, where the value 2 sends a type 4 shot toward positive x and any other
	 * value toward negative x.
	 */
	public int side;
	/**
	 * Number of live segments; it starts at 1 and only extend raises it, so the last end point is
	 * always pair segmentCount.
	 */
	private int segmentCount;
	/**
	 * Target end point for the last segment, recomputed by moveHead and sometimes overwritten by
	 * collision code with a snapped tile-edge value.
	 */
	private int headX;
	private int headY;
	/**
	 * Velocity and acceleration in world units per update; moveHead adds the acceleration after
	 * using the velocity, so a change takes effect one update later.
	 */
	private int velX;
	private int velY;
	private int accelX;
	private int accelY;
	/**
	 * Hit budget lowered by consumeBudget; the shot finishes when it reaches zero or below.
	 */
	private int remaining;
	/**
	 * Extra segments a type 6 shot may still add through extend.
	 */
	private int extraSegments;
	/**
	 * Static, so one flag is shared by every Track; this file only stores and returns it.
	 */
	private static boolean enabled;
	/**
	 * Once set, the next update hides the shot instead of moving it.
	 */
	private boolean finished;
	/**
	 * Selects head frame 10 instead of 9 for type 5.
	 */
	private boolean touchingBlock;
	/**
	 * Chooses the schedule code for a struck ball: 3 when true, 1 otherwise.
	 */
	private boolean fromPlayer;
	/**
	 * Set by a type 6 bounce. It keeps advance from overwriting the backed-off end point, and
	 * advance calls extend only after all segments are processed.
	 */
	private boolean deferred;
	/**
	 * Pending direction flips chosen by steerAway, applied and cleared by extend.
	 */
	private boolean turnX;
	private boolean turnY;
	/**
	 * Set when a scoring ball is struck; the class never clears it after construction.
	 */
	public boolean hit;
	/**
	 * Set when terrain or a wall stops a probe.
	 */
	public boolean blocked;

	/**
	 * The first segment starts with zero length because points 0 and 1 are both (px, py). State 0
	 * means the shot is in free flight.
	 */
	public Track(int kind, int px, int py, int vx, int vy, int ax, int ay, int extra, long deadline, int side, boolean fromPlayer, int budget)
	{
		type = kind;
		extraSegments = extra;
		this.side = side;
		segmentCount = 1;
		// Each point takes two ints, hence the shift by one.
		points = new int[(extra + 2) << 1];
		sizes = new int[(extra + 1) << 1];
		points[0] = points[2] = px;
		points[1] = points[3] = py;
		headX = px;
		headY = py;
		velX = vx;
		velY = vy;
		accelX = ax;
		accelY = ay;
		super.visible = true;
		finished = false;
		deferred = false;
		turnX = false;
		turnY = false;
		this.fromPlayer = fromPlayer;
		remaining = budget;
		deadlineTime = deadline;
		state = 0;
		touchingBlock = false;
		hit = false;
		blocked = false;
		// Must follow the segmentCount assignment, because initSizes indexes the sizes array by
		// segmentCount.
		initSizes();
	}

	/**
	 * Fills the hit box of the newest segment only, so extend calls it again after adding a
	 * segment.
	 */
	private void initSizes()
	{
		switch (type)
		{
			case 0:
			case 2:
		        sizes[((segmentCount - 1) << 1) + 0] = 128;
				break;
			case 1:
		        sizes[((segmentCount - 1) << 1) + 0] = 128;
		        break;
			case 3:
		        sizes[((segmentCount - 1) << 1) + 0] = 256;
		        sizes[((segmentCount - 1) << 1) + 1] = 704;
		        break;
			case 4:
				// A type 4 shot first flies vertically with width 128; its second, horizontal
				// segment gets height 256 and keeps width 0.
				if (segmentCount == 1)
				{
			        sizes[((segmentCount - 1) << 1) + 0] = 128;
				}
				else
				{
			        sizes[((segmentCount - 1) << 1) + 1] = 256;
				}
				break;
			case 5:
		        sizes[((segmentCount - 1) << 1) + 0] = 256;
		        break;
			case 6:
		        sizes[((segmentCount - 1) << 1) + 0] = 90;
		        sizes[((segmentCount - 1) << 1) + 1] = 90;
		        break;
			default:
				// Unknown types keep a zero-sized box.
				return;
		}
	}

	public final void draw(Graphics g)
	{
		if (super.visible)
		{
        	// One 512-unit tile converted by scaleUnits, used as a margin on each side of the play
        	// area.
        	int horizontalPadding = Sprite.scaleUnits(512);
        	int verticalPadding = Sprite.scaleUnits(512);
			for (int seg = 1; seg <= segmentCount; seg++)
			{
				int headPixelX = screenX(points[(seg << 1) + 0]);
				int headPixelY = screenY(points[(seg << 1) + 1]);
				int tailPixelX = screenX(points[((seg - 1) << 1) + 0]);
				int tailPixelY = screenY(points[((seg - 1) << 1) + 1]);
				// The bottom edge of this clip is the tail's screen y, so nothing of this segment
				// is drawn below its start; types 4 and 6 replace the clip later.
				g.setClip(
					0 + horizontalPadding,
					4 + verticalPadding,
					240 - horizontalPadding * 2,
					tailPixelY - 4 - verticalPadding);
				switch (type)
				{
					case 0:
					case 1:
					case 2:
					case 5:
					{
						int bodyFrame;
						int headFrame;
						// Type 1 picks frames by state: 0 while flying, 2 after its stuck time
						// runs out, and 1 while stuck.
						if (type == 1)
						{
	                		if (state == 0)
	                		{
	                			bodyFrame = 5;
	                			headFrame = 3;
	                		}
	                		else if (state == 2)
	                		{
	                			bodyFrame = 8;
	                			headFrame = 7;
	                		}
	                		else
	                		{
	                			bodyFrame = 5;
	                			headFrame = 4;
	                		}
						}
						else if (type == 5)
						{
	                		bodyFrame = 5;
	                		headFrame = touchingBlock ? 10 : 9;
						}
						else
						{
							bodyFrame = 1;
							headFrame = 0;
						}
	                    // The head is drawn at the end point, and body pieces are tiled downward
	                    // from it to the tail.
	                    GameState.gunsSprite.drawAnimation(g, headFrame, super.clock, headPixelX, headPixelY, 0, true);
		                byte headData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[headFrame]];
		                int headHeight = GameState.gunsSprite.frameHeight(headData);
		                byte bodyData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[bodyFrame]];
		                int bodyHeight = GameState.gunsSprite.frameHeight(bodyData);
		                // first body piece goes below the head, the rest stack down to the tail
		                int step = headHeight;
		                int y;
		                // For example, with head y 40, head height 10, body height 8 and tail y
		                // 70, pieces land at 50, 58 and 66; 74 passes the tail and stops the loop.
		                for (int prev = headPixelY; (y = prev + step) <= tailPixelY; prev = y, step = bodyHeight)
		                {
		                    GameState.gunsSprite.drawAnimation(g, bodyFrame, super.clock, headPixelX, y, 0, true);
		                }
						break;
					}
					case 3:
						// Type 3 draws frame 6 in flight and frame 7 once on impact, then hides
						// itself; state 1 draws nothing.
						if (state == 0)
						{
		                    GameState.gunsSprite.drawFrame(g, 6, headPixelX, headPixelY, 0);
						}
						else if (state == 2)
						{
		                    GameState.gunsSprite.drawFrame(g, 7, headPixelX, headPixelY, 0);
		                    setVisible(false);
						}
						break;
					case 4:
					{
						// Segment 1 is the vertical rise. After the turn (segmentCount 2), its
						// head frame becomes body frame 5, so the joint shows as shaft.
						if (seg == 1)
						{
	                		if (state == 0)
	                		{
	                    		if (segmentCount == 1)
	                    		{
	                        		GameState.gunsSprite.drawAnimation(g, 3, super.clock, headPixelX, headPixelY, 0, true);
	                    		}
	                    		else
	                    		{
	                    			GameState.gunsSprite.drawAnimation(g, 5, super.clock, headPixelX, headPixelY, 0, true);
	                    		}
                                byte headData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[3]];
                                int headHeight = GameState.gunsSprite.frameHeight(headData);
                                byte bodyData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[5]];
                                int bodyHeight = GameState.gunsSprite.frameHeight(bodyData);
                                int step = headHeight;
                                int y;
                                for (int prev = headPixelY; (y = prev + step) <= tailPixelY; prev = y, step = bodyHeight)
                                {
                                    GameState.gunsSprite.drawAnimation(g, 5, super.clock, headPixelX, y, 0, true);
                                }
	                		}
	                		else
	                		{
                                byte bodyData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[5]];
                                int bodyHeight = GameState.gunsSprite.frameHeight(bodyData);
                                // Outside state 0 no head is drawn; body pieces start at the head
                                // position itself.
                                for (int y = headPixelY; y <= tailPixelY; y += bodyHeight)
                                {
                                    GameState.gunsSprite.drawAnimation(g, 5, super.clock, headPixelX, y, 0, true);
                                }
	                		}
	                		break;
						}
                        // The second type 4 segment runs horizontally, so it measures frame widths
                        // instead of heights.
                        byte headData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[11]];
                        int headWidth = GameState.gunsSprite.frameWidth(headData);
                        byte bodyData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[12]];
                        int bodyWidth = GameState.gunsSprite.frameWidth(bodyData);
                		// Moving right, the head is clipped to the span between tail and head. The
                		// second clip leaves out the head's width, so body pieces cannot overdraw
                		// it.
                		if (velX > 0)
                		{
            				g.setClip(tailPixelX, 4 + verticalPadding, headPixelX - tailPixelX, 232);
            				GameState.gunsSprite.drawAnimation(g, 11, super.clock, headPixelX, headPixelY, 0, true);
            				g.setClip(tailPixelX, 4 + verticalPadding, headPixelX - tailPixelX - headWidth, 232);
                            int x;
                            // The bound reaches one body width past the head's left edge, so the
                            // last piece fills the gap and the clip trims its excess.
                            for (int prev = tailPixelX; (x = prev + bodyWidth) <= headPixelX - headWidth + bodyWidth; prev = x)
                            {
                                GameState.gunsSprite.drawAnimation(g, 12, super.clock, x, headPixelY, 0, true);
                            }
                		}
                		else
                		{
            				// Moving left mirrors the layout: the head sits at the left end and is
            				// drawn with transform 2, and body pieces run from its right edge to
            				// the tail.
            				g.setClip(headPixelX, 4 + verticalPadding, tailPixelX - headPixelX, 232);
            				GameState.gunsSprite.drawAnimation(g, 11, super.clock, headPixelX, headPixelY, 2, true);
            				g.setClip(headPixelX + headWidth, 4 + verticalPadding, tailPixelX - headPixelX - headWidth, 232);
                            int x;
                            for (int prev = headPixelX + headWidth; (x = prev + bodyWidth) <= tailPixelX + bodyWidth; prev = x)
                            {
                                GameState.gunsSprite.drawAnimation(g, 12, super.clock, x, headPixelY, 0, true);
                            }
                		}
						break;
					}
					// Type 6 segments run diagonally. One of four branches is chosen by where the
					// head lies relative to the tail. The newest segment ends in head frame 13,
					// and earlier segments end in body frame 14.
					case 6:
					{
						byte headData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[13]];
                        int headHeight = GameState.gunsSprite.frameHeight(headData);
                        int headWidth = GameState.gunsSprite.frameWidth(headData);
                        byte bodyData = GameState.gunsSprite.frameData[GameState.gunsSprite.frameIndex[14]];
                        int bodyHeight = GameState.gunsSprite.frameHeight(bodyData);
                        int bodyWidth = GameState.gunsSprite.frameWidth(bodyData);
                        if (tailPixelX < headPixelX)
                        {
	                        if (tailPixelY < headPixelY)
	                        {
	    						g.setClip(0, 0, 320, 240);
	    						g.setClip(tailPixelX, tailPixelY, headPixelX - tailPixelX, headPixelY - tailPixelY + 2);
	                    		if (seg == segmentCount)
	                    		{
	                                GameState.gunsSprite.drawAnimation(g, 13, super.clock, headPixelX, headPixelY, 1, true);
	                    		}
	                    		else
	                    		{
	                                GameState.gunsSprite.drawAnimation(g, 14, super.clock, headPixelX - bodyWidth + 2, headPixelY - bodyHeight, 2, true);
	                    		}
	                            g.setClip(tailPixelX, tailPixelY, headPixelX - tailPixelX - (headWidth >> 1), headPixelY - tailPixelY - (headHeight >> 1));
	                            // Pieces form a staircase: each one moves bodyWidth - 2 across,
	                            // overlapping by 2 pixels, and bodyHeight down; the very first
	                            // step is 1 pixel.
	                            int y = tailPixelY + 1;
	                            int step = 1;
	                            int x;
	                            for (int prev = tailPixelX; (x = prev + step) < headPixelX + bodyWidth; prev = x, step = bodyWidth - 2)
	                            {
	                                GameState.gunsSprite.drawAnimation(g, 14, super.clock, x, y, 2, true);
	                                y += bodyHeight;
	                            }
	                            break;
	                        }
    						g.setClip(tailPixelX, headPixelY, headPixelX - tailPixelX, tailPixelY - headPixelY);
                    		if (segmentCount == seg)
                    		{
                    			GameState.gunsSprite.drawAnimation(g, 13, super.clock, headPixelX + 2, headPixelY, 0, true);
                    		}
                    		else
                    		{
                    			GameState.gunsSprite.drawAnimation(g, 14, super.clock, headPixelX + 2, headPixelY, 0, true);
                    		}
	                		// Segments after the first extend their clip and start 5 pixels into
	                		// the joint, so the bend shows no gap.
	                		int overlap = 0;
	            			if (seg > 1)
	            			{
	            				overlap = 5;
	            			}
	            			g.setClip(tailPixelX, headPixelY + (headHeight >> 1), headPixelX - tailPixelX - (headWidth >> 1), tailPixelY - headPixelY - (headHeight >> 1) + overlap);
							int y = tailPixelY - bodyHeight + overlap;
							int x = tailPixelX + bodyWidth - overlap;
                            while (x < headPixelX + bodyWidth)
                            {
                                GameState.gunsSprite.drawAnimation(g, 14, super.clock, x, y, 0, true);
                                y -= bodyHeight;
                                x += bodyWidth - 2;
                            }
                        	break;
                        }
                        // Head to the left of the tail and below it.
                        if (tailPixelY < headPixelY)
                        {
    						g.setClip(headPixelX, tailPixelY, tailPixelX - headPixelX, headPixelY - tailPixelY);
                    		if (segmentCount == seg)
                    		{
                    			GameState.gunsSprite.drawAnimation(g, 13, super.clock, headPixelX + 2, headPixelY, 4, true);
                    		}
                    		else
                    		{
                    			GameState.gunsSprite.drawAnimation(g, 14, super.clock, headPixelX + 2, headPixelY, 4, true);
                    		}
                    		g.setClip(headPixelX + (headWidth >> 1), tailPixelY, tailPixelX - headPixelX - (headWidth >> 1), headPixelY - tailPixelY - (headHeight >> 1));
							int y = tailPixelY - bodyHeight;
							int x = tailPixelX + bodyWidth;
                            // Pieces march from the tail leftward and downward until they pass the
                            // head's centre.
                            while (x > headPixelX - (headWidth >> 1))
                            {
                                GameState.gunsSprite.drawAnimation(g, 14, super.clock, x, y, 0, true);
                                y += bodyHeight;
                                x -= bodyWidth - 2;
                            }
                            break;
                        }
						// Remaining case: head to the left of the tail and above it.
						g.setClip(headPixelX, headPixelY, tailPixelX - headPixelX, tailPixelY - headPixelY);
                		if (segmentCount == seg)
                		{
                			GameState.gunsSprite.drawAnimation(g, 13, super.clock, headPixelX - 2, headPixelY, 2, true);
                		}
                		else
                		{
                			GameState.gunsSprite.drawAnimation(g, 14, super.clock, headPixelX - 2, headPixelY, 2, true);
                		}
                		int overlap = 0;
            			if (seg > 1)
            			{
            				overlap = 5;
            			}
            			g.setClip(headPixelX + (headWidth >> 1), headPixelY + (headHeight >> 1), tailPixelX - headPixelX - (headWidth >> 1),
            					tailPixelY - headPixelY - (headHeight >> 1) + overlap);
            			int y = tailPixelY - bodyHeight + overlap;
						int x = tailPixelX - bodyWidth + overlap;
                        while (x > headPixelX - (headWidth >> 1))
                        {
                            GameState.gunsSprite.drawAnimation(g, 14, super.clock, x, y, 2, true);
                            y -= bodyHeight;
    						x -= bodyWidth - 2;
                        }
						break;
					}
					default:
						break;
				}
			}
		}
	}

	public final void update()
	{
		// A finished shot survives one more update and may be drawn once more before it is hidden.
		if (super.visible)
		{
			if (finished)
			{
				setVisible(false);
			}
			else
			{
				// The clock must be copied before tickTimer, which compares deadlines against it.
				super.clock = GameState.clock;
				tickTimer();
				// moveHead must run before advance, because advance walks toward the headX and
				// headY it sets.
				moveHead();
				advance();
			}
		}
	}

	/**
	 * Returns true only when a type 4 shot turns from its vertical rise into a horizontal run;
	 * this happens once, when segmentCount is 1. Type 6 adds a bounce segment and applies the
	 * pending flips while extraSegments lasts, otherwise it finishes; it always returns false and
	 * clears the turn flags.
	 */
	public final boolean extend()
	{
		switch (type)
		{
			case 4:
				if (segmentCount == 1)
				{
					segmentCount++;
					// The horizontal speed depends on difficulty, and the vertical motion stops.
					velX = side == 2 ? Tables.launchSpeeds[GameState.difficulty] : -Tables.launchSpeeds[GameState.difficulty];
					velY = 0;
					// The new segment starts at the old end point, with zero length.
					points[(segmentCount << 1) + 0] = points[((segmentCount - 1) << 1) + 0];
					points[(segmentCount << 1) + 1] = points[((segmentCount - 1) << 1) + 1];
					initSizes();
					return true;
				}
				return false;
			case 6:
				if (extraSegments > 0)
				{
					segmentCount++;
					if (turnX)
					{
						velX = -velX;
					}
					if (turnY)
					{
						velY = -velY;
					}
					points[(segmentCount << 1) + 0] = points[((segmentCount - 1) << 1) + 0];
					points[(segmentCount << 1) + 1] = points[((segmentCount - 1) << 1) + 1];
					extraSegments--;
				}
				else
				{
					finished = true;
				}
				turnX = false;
				turnY = false;
				return false;
			default:
				return false;
		}
	}

	/**
	 * Segments before the last do not move; they get one probe at their fixed end, so they still
	 * collide with things that move into them. Only the last segment steps toward the head.
	 */
	private void advance()
	{
		for (int seg = 1; seg <= segmentCount; seg++)
		{
			int steps;
			int stepX;
			int stepY;
			if (type == 6)
			{
				if (seg == segmentCount)
				{
					// Type 6 ignores the head for stepping. It takes a difficulty-dependent number
					// of 64-unit diagonal probes, and only the final probe runs the full set of
					// checks.
					steps = Sprite.scaleUnits(Tables.rollSpeeds[GameState.difficulty]);
					stepX = velX > 0 ? 64 : -64;
					stepY = velY > 0 ? 64 : -64;
				}
				else
				{
					steps = 1;
					stepY = stepX = 0;
				}
			}
			else if (seg == segmentCount)
			{
				// walk towards the new head in steps of about one tile (512 units)
				int distanceX = headX - points[(segmentCount << 1) + 0];
				int distanceY = headY - points[(segmentCount << 1) + 1];
				// 262144 is 512 squared, so there is about one probe per tile of distance. For
				// example, dy = -1200 gives 1440000 / 262144 = 5, isqrt 2, so 3 steps of -400.
				steps = MathUtil.isqrt((distanceX * distanceX + distanceY * distanceY) / 262144) + 1;
				stepX = distanceX / steps;
				stepY = distanceY / steps;
			}
			else
			{
				steps = 1;
				stepY = stepX = 0;
			}
			int px = points[(seg << 1) + 0];
			int py = points[(seg << 1) + 1];
			int sizeX = sizes[((seg - 1) << 1) + 0];
			int sizeY = sizes[((seg - 1) << 1) + 1];
			int prevX = points[((seg - 1) << 1) + 0];
			int prevY = points[((seg - 1) << 1) + 1];
			boolean reached = false;
			boolean stop = false;
			for (int j = 0; j < steps; j++)
			{
				if (seg == segmentCount)
				{
					// The last probe snaps exactly to the head, so remainders from the integer
					// division do not build up.
					if (j != steps - 1)
					{
						px += stepX;
						py += stepY;
					}
					else
					{
						px = headX;
						py = headY;
						reached = true;
					}
				}
				else
				{
					// Fixed segments count as arrived on their single probe.
					reached = true;
				}
				if (type != 6 || reached)
				{
					releaseHiddenItemAt(px, py);
				}
				// Solid tiles are tested before balls and obstacles, so a wall shields anything
				// behind it on the same probe.
				if ((type != 6 || reached) && hitsSolid(px, py, sizeX, sizeY, prevY, seg))
				{
					stop = true;
				}
				Ball ball;
				if (!stop && (type != 6 || reached))
				{
					ball = findTarget(px, py, sizeX, sizeY, prevX, prevY, seg);
					if (ball != null)
					{
						// Any ball in reach stops this step. Only scoring ones add score,
						// the base value times the multiplier.
						if (ball.scoring)
						{
							hit = true;
							// For example, a base value of 100 at combo level 3 adds 300.
							int earned = Tables.scoreValues[ball.size] * GameState.comboLevel;
							GameState.score += earned;
							if (GameState.difficulty == 1)
							{
								GameState.playSound(6);
								GameState.playSound(7);
								GameState.playSound(8);
							}
							GameState.addParticle(ball.ballX, ball.ballY, earned, 1);
						}
						stop = true;
					}
				}
				Bonus obstacle;
				if (!stop && (type != 6 || reached))
				{
					obstacle = findBlocker(px, py, prevX, prevY, seg);
					if (obstacle != null)
					{
						// Only an obstacle that handleHit lets through keeps the shot flying, unless
						// the contact spent its last hit. The sounds play in both cases.
						if (handleHit(obstacle))
						{
							finished = true;
							stop = true;
						}
						else
						{
							stop = false;
						}
						GameState.playSound(9);
						GameState.playSound(10);
						GameState.playSound(11);
					}
				}
				// This test runs on every probe, including type 6's intermediate ones, which is
				// how a bounce is found mid-roll.
				if (!stop && hitsTerrain(px, py, sizeX, sizeY, seg))
				{
					blocked = true;
					stop = true;
				}
				if (!stop && (type != 6 || reached) && checkWall(px, py))
				{
					blocked = true;
					stop = true;
				}
				// The first stopping event ends this segment's probing; later checks are skipped.
				if (stop)
				{
					break;
				}
			}
			// The stored end jumps to the head, which collision code may already have snapped to a
			// tile edge. This is skipped once finished, outside free flight, or after a bounce has
			// backed the point off.
			if (!finished && state == 0 && seg == segmentCount && !deferred)
			{
				points[(seg << 1) + 0] = headX;
				points[(seg << 1) + 1] = headY;
			}
		}
		// Growing happens here rather than inside the loop, so the segment count cannot change
		// while segments are being walked.
		if (deferred)
		{
			extend();
			deferred = false;
		}
	}

	/**
	 * Returns the first intact bonus obstacle in list order that the probe touches, or null. The
	 * shape of the test follows the shot type, the same way findTarget chooses its test. The hit
	 * box always comes from the newest segment, whatever idx is.
	 */
	private Bonus findBlocker(int x, int y, int prevX, int prevY, int idx)
	{
		int sizeX = sizes[((segmentCount - 1) << 1) + 0];
		int sizeY = sizes[((segmentCount - 1) << 1) + 1];
		boolean checkHorizontal = false;
		boolean checkVertical = false;
		boolean checkArc = false;
		boolean checkSweep = false;
		switch (type)
		{
			case 0:
				checkHorizontal = true;
				break;
			case 1:
				checkHorizontal = true;
				break;
			case 2:
				checkHorizontal = true;
				break;
			case 3:
				checkSweep = true;
				break;
			case 4:
				if (idx == 1)
				{
					checkHorizontal = true;
				}
				else
				{
					checkVertical = true;
				}
				break;
			case 5:
				checkHorizontal = true;
				break;
			case 6:
				checkArc = true;
				break;
			default:
				break;
		}
		Bonus obstacle;
		int objX;
		int objY;
		int objW;
		int objH;
		for (int i = 0; i < GameState.bonuses.size(); i++)
		{
			obstacle = (Bonus)GameState.bonuses.elementAt(i);
			if (!obstacle.isDestroyed())
			{
				objX = obstacle.getPosX();
				objY = obstacle.getPosY();
				objW = obstacle.width;
				objH = obstacle.height;
				// Plain containment needs no swept test and spends no budget. The obstacle box is
				// centred on objX, with its bottom at objY and its top at objY - objH.
				if (x > objX - (objW >> 1) && x < objX + (objW >> 1) && y > objY - objH && y < objY)
				{
					return obstacle;
				}
				if (checkSweep)
				{
					// A type 3 sweep both spends budget and switches the shot to its impact state.
					if (MathUtil.rectsOverlap(objX - (objW >> 1), objY - objH, objW, objH, x - (sizeX >> 1), y, sizeX, sizeY))
					{
						state = 2;
						consumeBudget(1);
						return obstacle;
					}
				}
				if (checkHorizontal)
				{
					// The swap orders the ends so the height is non-negative; the swept box then
					// covers the whole segment from its start to the probe.
					if (y > prevY)
					{
						int tmp;
	    				tmp = y;
	    				y = prevY;
	    				prevY = tmp;
					}
					if (MathUtil.rectsOverlap(objX - (objW >> 1), objY - objH, objW, objH, x - (sizeX >> 1), y, sizeX, prevY - y))
					{
						consumeBudget(1);
						return obstacle;
					}
				}
				if (checkVertical)
				{
					if (x < prevX)
					{
						int tmp;
						tmp = x;
						x = prevX;
						prevX = tmp;
					}
					// The horizontal run is a band of height sizeY centred on the probe y,
					// spanning both x ends.
					if (MathUtil.rectsOverlap(objX - (objW >> 1), objY - objH, objW, objH, prevX, y - (sizeY >> 1), x - prevX, sizeY))
					{
						consumeBudget(1);
						return obstacle;
					}
				}
				if (checkArc)
				{
					if (x < prevX)
					{
						int tmp;
	    				tmp = x;
	    				x = prevX;
	    				prevX = tmp;
					}
					if (y > prevY)
					{
						int tmp;
	    				tmp = y;
	    				y = prevY;
	    				prevY = tmp;
					}
					// Tests against a circle centred halfway up the obstacle, with a radius of
					// half its larger side.
					if (MathUtil.sweepHit(x, y, prevX, prevY, 90, objX, objY - (objH >> 1), (objW > objH ? objW : objH) >> 1, 6, true, true))
					{
						consumeBudget(1);
						return obstacle;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Marks the obstacle as hit when its condition holds. Only type 2
	 * lets the projectile fly on; every other type stops it.
	 */
	private static boolean handleHit(Bonus obstacle)
	{
		switch (obstacle.getType())
		{
			case 0:
				// Type 0 stops the shot either way; it is marked hit only when isReady(500) holds.
				if (!obstacle.isReady(500))
				{
					return true;
				}
				break;
			case 1:
				if (!obstacle.isCharged(10))
				{
					return true;
				}
				break;
			case 2:
				if (obstacle.isSpent())
				{
					obstacle.hit = true;
				}
				// Type 2 never stops the shot; it is marked hit only once isSpent reports true.
				return false;
			case 3:
				if (!obstacle.isActive(true))
				{
					return true;
				}
				break;
			case 4:
				if (!obstacle.isOpen())
				{
					return true;
				}
				break;
			default:
				return true;
		}
		obstacle.hit = true;
		return true;
	}

	/**
	 * Drives a stuck type 1 shot: after its deadline it enters state 2 for 1500 more time units,
	 * and after that it spends one budget point per update until it finishes. hitsTerrain sets the
	 * first deadline 1500 short of Tables.timeouts[0], so stuck time plus state 2 time add up to
	 * that timeout.
	 */
	private void tickTimer()
	{
		switch (type)
		{
			case 1:
				if (state == 1 && deadlineTime < super.clock)
				{
					deadlineTime += 1500L;
					state = 2;
				}
				else if (state == 2 && deadlineTime < super.clock)
				{
					consumeBudget(1);
				}
				break;
			default:
				break;
		}
	}

	public final void setVisible(boolean visible)
	{
		super.visible = visible;
	}

	/**
	 * Finishes the shot when it leaves the play area. Limits 512 and 14848 leave one 512-unit
	 * column at each side of a 30-column row (30 × 512 = 15360).
	 */
	private boolean checkWall(int x, int y)
	{
		if (x < 512 || x > 14848)
		{
			finished = true;
			return true;
		}
		if (y < 512 && state == 0)
		{
			// Clamps the end point to the top limit before finishing, so the last segment stops
			// exactly at the top boundary.
			points[(segmentCount << 1) + 1] = 512;
			finished = true;
			return true;
		}
		return false;
	}

	/**
	 * Only free-flying shots move; stuck or impacting ones keep their head.
	 */
	private void moveHead()
	{
		if (state == 0)
		{
			headX = points[(segmentCount << 1) + 0] + velX;
			velX += accelX;
			headY = points[(segmentCount << 1) + 1] + velY;
			velY += accelY;
			// Shots other than types 3 and 6, while still in their first segment, cannot have the
			// head below the player's top edge (player y minus body height).
			if (type != 3 && type != 6 && segmentCount == 1
				&& headY > GameState.player.getPosY() - GameState.player.getBodyHeight())
			{
				headY = GameState.player.getPosY() - GameState.player.getBodyHeight();
			}
		}
	}

	/**
	 * Spawns the hidden item lying in the map cell (30 cells per row) under the
	 * given point, provided the tile there is empty.
	 */
	public static boolean releaseHiddenItemAt(int x, int y)
	{
		// Cell index is row × 30 + column; for example x = 1300, y = 700 gives row 1, column 2,
		// cell 32. Only the first matching marker is spawned and removed, and only when layer 0
		// holds tile 0 there.
		int cell = (y / 512) * 30 + x / 512;
		GameState.Hit marker = null;
		for (int i = 0; i < GameState.hiddenItems.size(); i++)
		{
			marker = (GameState.Hit)GameState.hiddenItems.elementAt(i);
			int markerCell = marker.row * 30 + marker.col;
			if (markerCell == cell && GameState.tileMap.getLayer(0).cellAt(x, y) == 0)
			{
				// The pickup appears at the centre of its cell, half a tile (256) in from the
				// corner.
				int centreX = marker.col * 512 + 256;
				int centreY = marker.row * 512 + 256;
				GameState.addPickup(marker.kind, centreX, centreY);
				GameState.hiddenItems.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first eligible ball in list order that the probe reaches, after scheduling it;
	 * otherwise null. The direct circle test always runs first. Every hit spends one budget point
	 * except a type 3 sweep, which instead sets state 2.
	 */
	private Ball findTarget(int x, int y, int w, int h, int prevX, int prevY, int idx)
	{
		boolean checkHorizontal = false;
		boolean checkVertical = false;
		boolean checkArc = false;
		boolean checkSweep = false;
		switch (type)
		{
			case 0:
				checkHorizontal = true;
				break;
			case 1:
				checkHorizontal = true;
				break;
			case 2:
				checkHorizontal = true;
				break;
			case 3:
				checkSweep = true;
				break;
			case 4:
				if (idx == 1)
				{
					checkHorizontal = true;
				}
				else
				{
					checkVertical = true;
				}
				break;
			case 5:
				checkHorizontal = true;
				break;
			case 6:
				checkArc = true;
				break;
			default:
				break;
		}
		for (int i = 0; i < GameState.balls.size(); i++)
		{
			Ball p = (Ball)GameState.balls.elementAt(i);
			if (!p.handled)
			{
				// Only balls with no action scheduled and not yet handled can be hit.
				if (p.actionType != 0)
				{
					continue;
				}
				// Squared distance compared with the squared radius; for example, offsets 3 and 4
				// reach a ball of radius 5.
				int dx = x - p.ballX;
				int dy = y - p.ballY;
				dx *= dx;
				dy *= dy;
				int radius = p.radius();
				if (dx + dy <= radius * radius)
				{
					p.schedule(super.clock, fromPlayer ? 3 : 1, 0);
					consumeBudget(1);
					return p;
				}
				if (checkSweep)
				{
					if (MathUtil.rectsOverlap(p.ballX - radius, p.ballY - radius, radius << 1, radius << 1, x - (w >> 1), y, w, h))
					{
						p.schedule(super.clock, fromPlayer ? 3 : 1, 0);
						state = 2;
						return p;
					}
				}
				if (checkHorizontal)
				{
					if (y > prevY)
					{
						int tmp;
	    				tmp = y;
	    				y = prevY;
	    				prevY = tmp;
					}
					if (MathUtil.rectsOverlap(p.ballX - radius, p.ballY - radius, radius << 1, radius << 1, x - (w >> 1), y, w, prevY - y) && p.actionType == 0)
					{
						p.schedule(super.clock, fromPlayer ? 3 : 1, 0);
						consumeBudget(1);
						return p;
					}
				}
				if (checkVertical)
				{
					if (y > prevY)
					{
						int tmp;
	    				tmp = y;
	    				y = prevY;
	    				prevY = tmp;
					}
					// The box spans from the previous x to the probe in the direction of travel,
					// with height h centred on prevY.
					if (velX > 0)
					{
						if (MathUtil.rectsOverlap(prevX, prevY - (h >> 1), x - prevX, h, p.ballX - radius, p.ballY - radius, radius << 1, radius << 1))
						{
							p.schedule(super.clock, fromPlayer ? 3 : 1, 0);
							consumeBudget(1);
							return p;
						}
					}
					else
					{
						if (MathUtil.rectsOverlap(x, prevY - (h >> 1), prevX - x, h, p.ballX - radius, p.ballY - radius, radius << 1, radius << 1))
						{
							p.schedule(super.clock, fromPlayer ? 3 : 1, 0);
							consumeBudget(1);
							return p;
						}
					}
				}
				// Uses the ball's own radius, unlike the obstacle test in findBlocker.
				if (checkArc && MathUtil.sweepHit(x, y, prevX, prevY, 90, p.ballX, p.ballY, p.radius(), 6, true, true))
				{
					p.schedule(super.clock, fromPlayer ? 3 : 1, 0);
					consumeBudget(1);
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Checks solid tiles (Layer.isSolid) at the hit box edges for each type. A hit usually snaps
	 * the end point to the tile edge facing travel, breaks the blocks there and spends one budget
	 * point. Type 3 instead enters its impact state without breaking blocks or spending budget.
	 * Type 6 snaps nothing.
	 */
	private boolean hitsSolid(int x, int y, int w, int h, int prevY, int idx)
	{
		Layer layer;
		short tile;
		short corner;
		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 5:
				layer = GameState.tileMap.getLayer(0);
				tile = (short)layer.cellAt(x - (w >> 1), y);
				corner = (short)layer.cellAt(x + (w >> 1), y);
				if (Layer.isSolid(tile))
				{
					// Snaps to the bottom edge of the struck row; for example y = 1300 is row 2,
					// so the end moves to 1536.
					points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
					// With idx equal to segmentCount, as advance passes for the moving segment,
					// the head takes the same snapped value, so advance stores it unchanged.
					headY = points[(idx << 1) + 1];
					TileRenderer.breakBlocksAt(x - (w >> 1), y);
					consumeBudget(1);
					return true;
				}
				if (Layer.isSolid(corner))
				{
					points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
					headY = points[(idx << 1) + 1];
					TileRenderer.breakBlocksAt(x + (w >> 1), y);
					consumeBudget(1);
					return true;
				}
				break;
			case 3:
				layer = GameState.tileMap.getLayer(0);
				tile = (short)layer.cellAt(x - (w >> 1), y);
				corner = (short)layer.cellAt(x + (w >> 1), y);
				if (Layer.isSolid(tile) || Layer.isSolid(corner))
				{
					state = 2;
					points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
					headY = points[(idx << 1) + 1];
					return true;
				}
				break;
			case 4:
				if (idx == 1)
				{
					layer = GameState.tileMap.getLayer(0);
					tile = (short)layer.cellAt(x - (w >> 1), y);
					corner = (short)layer.cellAt(x + (w >> 1), y);
					if (Layer.isSolid(tile))
					{
						points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
						headY = points[(idx << 1) + 1];
						TileRenderer.breakBlocksAt(x - (w >> 1), y);
						consumeBudget(1);
						return true;
					}
					if (Layer.isSolid(corner))
					{
						points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
						headY = points[(idx << 1) + 1];
						TileRenderer.breakBlocksAt(x + (w >> 1), y);
						consumeBudget(1);
						return true;
					}
				}
				else
				{
					layer = GameState.tileMap.getLayer(0);
					tile = (short)layer.cellAt(x, y - (h >> 1));
					corner = (short)layer.cellAt(x, y + (h >> 1));
					if (Layer.isSolid(tile))
					{
						// Moving right snaps to the left edge of the struck column, and moving
						// left to its right edge; for example x = 2100 moving right gives 2048.
						points[(segmentCount << 1) + 0] = velX > 0 ? (x / 512) * 512 : ((x / 512) + 1) * 512;
						headX = points[(idx << 1) + 0];
						TileRenderer.breakBlocksAt(x, y - (h >> 1));
						consumeBudget(1);
						return true;
					}
					if (Layer.isSolid(corner))
					{
						points[(segmentCount << 1) + 0] = velX > 0 ? (x / 512) * 512 : ((x / 512) + 1) * 512;
						headX = points[(idx << 1) + 0];
						TileRenderer.breakBlocksAt(x, y + (h >> 1));
						consumeBudget(1);
						return true;
					}
				}
				break;
			case 6:
				layer = GameState.tileMap.getLayer(0);
				tile = (short)layer.cellAt(x, y);
				int xA;
				int yA;
				int xB;
				int yB;
				// Besides the centre, it probes one point 448 units ahead horizontally and one 448
				// units ahead vertically on the leading side. The vertical probe is pulled back to
				// y when it would lie past the segment start.
				if (velX > 0)
				{
					xA = x;
					yA = y + 448;
					if (yA > prevY)
					{
						yA = y;
					}
					xB = x - 448;
					yB = y;
				}
				else
				{
					xA = x + 448;
					yA = y;
					xB = x;
					yB = y + 448;
					if (yB > prevY)
					{
						yB = y;
					}
				}
				short cornerA = (short)layer.cellAt(xA, yA);
				short cornerB = (short)layer.cellAt(xB, yB);
				if (Layer.isSolid(tile))
				{
					TileRenderer.breakBlocksAt(x, y);
					consumeBudget(1);
					return true;
				}
				if (Layer.isSolid(cornerA))
				{
					TileRenderer.breakBlocksAt(xA, yA);
					consumeBudget(1);
					return true;
				}
				if (Layer.isSolid(cornerB))
				{
					TileRenderer.breakBlocksAt(xB, yB);
					consumeBudget(1);
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Checks blocking tiles (Layer.isBlocking), but only while the shot is in free flight. Types
	 * 0, 2 and 4 finish, type 1 sticks and starts its timer, and type 3 enters impact. Type 5
	 * stops probing without finishing, and type 6 bounces.
	 */
	private boolean hitsTerrain(int x, int y, int w, int h, int idx)
	{
		if (state == 0)
		{
			// touchingBlock is reset on each check, so type 5 shows its other head frame only while
			// overlapping a blocking tile.
			touchingBlock = false;
			switch (type)
			{
				case 0:
				case 2:
					Layer layer = GameState.tileMap.getLayer(0);
					short tile = (short)layer.cellAt(x - (w >> 1), y);
					short tile2 = (short)layer.cellAt(x + (w >> 1), y);
					if (Layer.isBlocking(tile) || Layer.isBlocking(tile2))
					{
						points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
						headY = points[(idx << 1) + 1];
						finished = true;
						return true;
					}
					break;
				case 1:
					if (state != 1)
					{
						layer = GameState.tileMap.getLayer(0);
						tile = (short)layer.cellAt(x - (w >> 1), y);
						tile2 = (short)layer.cellAt(x + (w >> 1), y);
						if (Layer.isBlocking(tile) || Layer.isBlocking(tile2))
						{
							points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
							headY = points[(idx << 1) + 1];
							// The stuck phase lasts timeouts[0] - 1500, after which tickTimer adds
							// the final 1500.
							deadlineTime = super.clock + Tables.timeouts[0] - 1500L;
							state = 1;
							return true;
						}
					}
					break;
				case 3:
					layer = GameState.tileMap.getLayer(0);
					tile = (short)layer.cellAt(x - (w >> 1), y);
					tile2 = (short)layer.cellAt(x + (w >> 1), y);
					if (Layer.isBlocking(tile) || Layer.isBlocking(tile2))
					{
						state = 2;
						points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
						headY = points[(idx << 1) + 1];
						return true;
					}
					break;
				case 4:
					if (idx == 1)
					{
						layer = GameState.tileMap.getLayer(0);
						tile = (short)layer.cellAt(x - (w >> 1), y);
						tile2 = (short)layer.cellAt(x + (w >> 1), y);
						if (Layer.isBlocking(tile) || Layer.isBlocking(tile2))
						{
							points[(segmentCount << 1) + 1] = ((y / 512) + 1) * 512;
							headY = points[(idx << 1) + 1];
							finished = true;
							return true;
						}
					}
					else
					{
						layer = GameState.tileMap.getLayer(0);
						tile = (short)layer.cellAt(x, y);
						// The horizontal type 4 run checks its probe and a point h above it.
						tile2 = (short)layer.cellAt(x, y - h);
						if (Layer.isBlocking(tile) || Layer.isBlocking(tile2))
						{
							if (velX > 0)
							{
								points[(segmentCount << 1) + 0] = (x / 512) * 512;
							}
							else
							{
								points[(segmentCount << 1) + 0] = ((x / 512) + 1) * 512;
							}
							headX = points[(idx << 1) + 0];
							finished = true;
							return true;
						}
					}
					break;
				case 5:
					// Type 5 finishes on reaching the top limit, which checkWall would otherwise
					// handle.
					if (points[(segmentCount << 1) + 1] < 512)
					{
						finished = true;
						return true;
					}
					layer = GameState.tileMap.getLayer(0);
					tile = (short)layer.cellAt(x, y);
					tile2 = (short)layer.cellAt(x - (w >> 1), y);
					short tile3 = (short)layer.cellAt(x + (w >> 1), y);
					if (Layer.isBlocking(tile) || Layer.isBlocking(tile2) || Layer.isBlocking(tile3))
					{
						touchingBlock = true;
						return true;
					}
					break;
				case 6:
					if (idx == segmentCount)
					{
						layer = GameState.tileMap.getLayer(0);
						tile = (short)layer.cellAt(x, y);
						if (Layer.isBlocking(tile))
						{
							steerAway(x, y);
							// back off one step and start a new segment on the next update
							points[(segmentCount << 1) + 0] = x + (velX > 0 ? -64 : 64);
							headX = points[(idx << 1) + 0];
							points[(segmentCount << 1) + 1] = y + (velY > 0 ? -64 : 64);
							headY = points[(idx << 1) + 1];
							deferred = true;
							return true;
						}
					}
					break;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Picks the bounce direction from the tiles beside the impact point:
	 * only the vertical velocity flips when the first side is open,
	 * otherwise the horizontal one flips too.
	 */
	private void steerAway(int cx, int cy)
	{
		// Looks at diagonal neighbours 64 units from the impact point. The flags it sets are
		// applied by extend, which advance calls through the deferred flag. When the first
		// neighbour is blocked, x always flips, and y flips too only when the opposite diagonal is
		// also blocked.
		Layer layer = GameState.tileMap.getLayer(0);
		if (velX > 0)
		{
			if (velY > 0)
			{
		    	short tile = (short)layer.cellAt(cx + 64, cy - 64);
				if (!Layer.isBlocking(tile))
				{
					turnY = true;
					return;
				}
				short tile2 = (short)layer.cellAt(cx - 64, cy + 64);
				if (Layer.isBlocking(tile2))
				{
					turnY = true;
				}
			}
			else
			{
		    	short tile = (short)layer.cellAt(cx + 64, cy + 64);
				if (!Layer.isBlocking(tile))
				{
					turnY = true;
					return;
				}
				short tile2 = (short)layer.cellAt(cx - 64, cy - 64);
				if (Layer.isBlocking(tile2))
				{
					turnY = true;
				}
			}
		}
		else
		{
			if (velY > 0)
			{
		    	short tile = (short)layer.cellAt(cx - 64, cy - 64);
				if (!Layer.isBlocking(tile))
				{
					turnY = true;
					return;
				}
				short tile2 = (short)layer.cellAt(cx + 64, cy + 64);
				if (Layer.isBlocking(tile2))
				{
					turnY = true;
				}
			}
			else
			{
		    	short tile = (short)layer.cellAt(cx - 64, cy + 64);
				if (!Layer.isBlocking(tile))
				{
					turnY = true;
					return;
				}
				short tile2 = (short)layer.cellAt(cx + 64, cy - 64);
				if (Layer.isBlocking(tile2))
				{
					turnY = true;
				}
			}
		}
		turnX = true;
	}
	
	/**
	 * Every call in this file spends 1; for example, a budget of 3 finishes the shot on its third
	 * hit.
	 */
	public final void consumeBudget(int cost)
	{
		remaining -= cost;
		if (remaining <= 0)
		{
			finished = true;
		}
	}

	/**
	 * True while the shot still flies; a finished shot is hidden on its next update.
	 */
	public final boolean isActive()
	{
		return !finished;
	}

	public static void setEnabled(boolean on)
	{
		Track.enabled = on;
	}

	public static boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * The last stored end point, not headX, which may lie ahead of it within an update.
	 */
	public final int getPosX()
	{
		return points[(segmentCount << 1) + 0];
	}

	public final int getPosY()
	{
		return points[(segmentCount << 1) + 1];
	}
}
