/*
 * Holds one map entity's tile position, pixel position, animation and action state, and runs both
 * its per-tick animation and movement and its scripted reactions. `spawn` must run first, because
 * it sets the tile, the pixel position, the frame set and the packed configuration. `update` is
 * the shared entry point. A negative code advances the frame and then the action state machine in
 * `state[10]`, which may call `decide` for AI moves and `handleInput` for control. A non-negative
 * code is passed to `world.runScript`. `save` and `load` write and read the same `pos` and `state`
 * layout.
 */
package ixvenia;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Actor {

	/**
	 * Animation rows: `state[7]` picks the row (negative means hidden) and `state[6]` the element
	 * within it, clamped to the row's last index when drawn.
	 */
	protected int[][] frames;
	/**
	 * Indices: 0-1 current tile, 2-3 spawn tile, 4 wait counter, 5 value checked by dispose, 6
	 * frame index, 7 animation row, 8 level script id, 9 facing, 10 action mode, 11 AI cooldown.
	 */
	protected byte[] state;
	// bits 0-3 frame delay, 4-9 behaviour type, 10-15 step grid, 16-23 and 24-31 collision half extents
	protected int packed;
	protected boolean active;
	/**
	 * Extra frame row drawn on top by paintOverlay; setAction clears it, and while set it can
	 * lengthen the animation cycle in update.
	 */
	protected int[] overlay;
	protected GameWorld world;
	/**
	 * Pixel x and y, then in `pos[2]` a tick countdown that fires script code 8 when it reaches
	 * zero.
	 */
	protected short[] pos;
	/**
	 * Direction preference order written by chooseDirs and tried first to last by decide.
	 */
	byte[] moveDirs;
	/**
	 * Fallback script for actors with no level script.
	 */
	static int[] codes = new int[]{273678736, 1099967491};
	/**
	 * Reverses a direction: 0 and 1 are the horizontal pair (chooseDirs uses 1 for positive dx)
	 * and 2 and 3 the vertical pair (3 for positive dy).
	 */
	static byte[] opposite = new byte[]{1, 0, 3, 2};

	/**
	 * Non-positive lengths fall back to 3 and 12, and `state[7]` starts at -1 so the actor is
	 * hidden and idle until an action is set.
	 */
	public Actor(GameWorld world, int posLength, int stateLength) {
		this.moveDirs = new byte[]{0, 0, 0, 0};
		this.world = world;
		if (posLength <= 0) {
			posLength = 3;
		}
		if (stateLength <= 0) {
			stateLength = 12;
		}
		this.pos = new short[posLength];
		this.state = new byte[stateLength];
		this.state[7] = -1;
	}

	/**
	 * Only types 10 and 12 to 19 get past the guard. After the cooldown in `state[11]` runs out,
	 * an active actor ranks directions toward the hero and takes the first cell that is empty,
	 * holds the hero or holds a hidden sprite. Meeting the hero runs script code 4 and turns the
	 * actor around; an inactive actor stands still and resets the cooldown to 2.
	 */
	private void decide(int code) {
		if (this.frames == null) {
			return;
		}
		if (code > 9 && code < 20 && code != 11) {
			switch (code) {
				case 0:
				case 21:
					setAction(this.state[9], 0);
					return;
				default:
					if (this.active) {
						if (this.state[11] > 0) {
							this.state[11]--;
							return;
						}
						if (code > 9 && code < 20 && code != 11) {
							chooseDirs(this.moveDirs, this.world.hero.pos[0], this.world.hero.pos[1]);
						}
						Actor sprite;
						short[] coords;
						int animGridIdx = (this.packed >> 10) & 63;
						for (int i = 0; i < this.moveDirs.length; i++) {
							coords = this.world.cellToPixel(this.pos[0], this.pos[1], animGridIdx, this.moveDirs[i]);
							short x = coords[0];
							short y = coords[1];
							sprite = this.world.findSpriteAt(x, y, (this.packed >> 16) & 255, (this.packed >> 24) & 255, this, true);
							if (sprite == null || sprite == this.world.hero || sprite.state[7] < 0) {
								if (code > 9 && code < 20 && sprite == this.world.hero) {
									update(4, 0);
									this.state[9] = opposite[this.state[9]];
									setAction(this.state[9], 1);
								} else {
									setAction(this.moveDirs[i], 1);
								}
								break;
							}
							if (code == 1 || code == 20 || code == 11 && code == 21) {
								this.moveDirs[0] = (byte) (1 - this.moveDirs[0]);
								setAction(this.moveDirs[i], 1);
								break;
							}
						}
						return;
					}
					setAction(this.state[9], 0);
					this.state[11] = 2;
					break;
			}
		}
	}

	void stop() {
		this.state[7] = -1;
	}

	void handleInput(int mask, boolean pressed) {
	}

	/**
	 * The world scroll offset in `scratch[6]` and `scratch[7]` turns map pixels into screen
	 * pixels.
	 */
	final void paint(Graphics g, short[] clip) {
		if (this.state[7] >= 0) {
			int x = this.pos[0] + this.world.scratch[6];
			int y = this.pos[1] + this.world.scratch[7];
			this.world.screen.drawPartsFrame(g, this.frames[this.state[7]], x, y, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, clip);
		}
	}

	final void paintOverlay(Graphics g, short[] clip) {
		if (this.overlay != null) {
			this.world.screen.drawPartsFrame(g, this.overlay, this.pos[0] + this.world.scratch[6], this.pos[1] + this.world.scratch[7], Math.min(this.state[6], this.overlay.length - 1), -1, clip);
		}
	}

	/**
	 * Projects the target ten times farther along the line from the actor, so small pixel gaps
	 * still give a clear tile direction. The order is: dominant axis toward, other axis toward,
	 * other axis away, dominant axis away. For example, tile (5,5) against a projected tile (8,6)
	 * gives dx=3 and dy=1, so the order is {1,3,2,0}.
	 */
	final void chooseDirs(byte[] dirs, int tx, int ty) {
		int px = (this.pos[0] + ((tx - this.pos[0]) * 10));
		int py = (this.pos[1] + ((ty - this.pos[1]) * 10));
		short[] tile = this.world.pixelToTile(px, py, null, true);
		int dx = tile[0] - this.state[0];
		int dy = tile[1] - this.state[1];
		if (Math.abs(dy) > Math.abs(dx)) {
			if (dy > 0) {
				dirs[0] = 3;
				dirs[3] = 2;
			} else {
				dirs[0] = 2;
				dirs[3] = 3;
			}
			if (dx > 0) {
				dirs[1] = 1;
				dirs[2] = 0;
				return;
			}
			dirs[1] = 0;
			dirs[2] = 1;
			return;
		}
		if (dx > 0) {
			dirs[0] = 1;
			dirs[3] = 0;
		} else {
			dirs[0] = 0;
			dirs[3] = 1;
		}
		if (dy > 0) {
			dirs[1] = 3;
			dirs[2] = 2;
			return;
		}
		dirs[1] = 2;
		dirs[2] = 3;
	}

	final int[] lastFrame() {
		if (this.frames == null) {
			return null;
		}
		return this.frames[this.frames.length - 1];
	}

	/**
	 * Modes below 2 sort by pixel y; otherwise by tile row times 100 plus 100 minus the column, so
	 * tile (3,2) gives 297.
	 */
	final int getDrawOrder(int specialMode) {
		if (specialMode < 2) {
			return this.pos[1];
		}
		return (this.state[1] * 100) + (100 - this.state[0]);
	}

	final int getAnimType() {
		return (this.packed >> 4) & 63;
	}

	/**
	 * A frameless actor is active while its tile lies within the tile range in `scratch[2..5]`
	 * widened by 2. A visible framed actor is active while its current frame bounds meet the clip.
	 * A change sets dirty bit 4, and becoming active with `state[7]` above 0 runs script code 5.
	 */
	final boolean updateActive(short[] clip) {
		boolean active = this.state[7] >= 0 || this.frames == null;
		if (active) {
			if (this.frames == null) {
				active = this.state[0] >= this.world.scratch[2] - 2 && this.state[0] < this.world.scratch[4] + 2 && this.state[1] >= this.world.scratch[3] - 2 && this.state[1] < this.world.scratch[5] + 2;
			} else {
				short[] xywh = new short[]{0, 0, 0, 0};
				int x = this.pos[0] + this.world.scratch[6];
				int y = this.pos[1] + this.world.scratch[7];
				int[] fr = this.frames[this.state[7]];
				int frameIdx = Math.min(this.state[6], fr.length - 1);
				this.world.screen.unionBounds(x, y, fr[frameIdx], xywh, -1);
				active = SwordGameCanvas.intersects(clip, xywh);
			}
		}
		if (this.active != active) {
			if (this.state[7] > 0 && active) {
				update(5, 0);
			}
			this.world.dirty |= 4;
			this.active = active;
		}
		return active;
	}

	/**
	 * Must read in the order save writes: the pos array, then the raw state bytes.
	 */
	final void load(DataInputStream is) throws Exception {
		this.pos = (short[]) this.world.screen.readArray(is, 0, 2);
		is.read(this.state);
	}

	/**
	 * Frameless actors use half the view size from viewConfig plus 2 as extents, while idle framed
	 * actors never collide.
	 */
	final boolean collidesWith(short[] clip, int animGridIdx, int singleTile) {
		int w = (this.packed >> 16) & 255;
		int h = (this.packed >> 24) & 255;
		if (this.frames == null) {
			w = (this.world.viewConfig[10] >> 1) + 2;
			h = (this.world.viewConfig[11] >> 1) + 2;
		} else if (isIdle(false)) {
			return false;
		}
		short[] tile = this.world.pixelToTile(this.pos[0], this.pos[1], null, false);
		return SwordGameCanvas.intersects(clip, new short[]{(short) (tile[0] - w), (short) (tile[1] - h), (short) (tile[0] + w), (short) (tile[1] + h)});
	}

	/**
	 * True when hidden or in action 5; with timerOnly, types 6 and up also count.
	 */
	final boolean isIdle(boolean timerOnly) {
		if (this.state[7] < 0) {
			return true;
		}
		if (this.state[10] == 5) {
			return true;
		}
		return timerOnly && ((this.packed >> 4) & 63) >= 6;
	}

	/**
	 * Non-negative codes go to a script and return its result, except for framed type-0 actors,
	 * which refuse them. Script id 0 uses the fallback `codes` with save value 1.
	 */
	final boolean update(int code, int dir) {
		int animType = (this.packed >> 4) & 63;
		if (code >= 0) {
			if (animType <= 0 && this.frames != null) {
				return false;
			}
			if (this.state[8] > 0) {
				return this.world.runScript(this.world.levelScripts[this.state[8]], code, this.world.levelSaveByte(-1, this.state[8], 0, false), this.world.levelSaveByte(-1, 0, 0, false), this.world.levelTexts[this.state[8]], this);
			}
			return this.world.runScript(codes, code, 1, this.world.levelSaveByte(-1, 0, 0, false), this.world.levelTexts[0], this);
		}
		boolean looped = false;
		boolean newFrame = false;
		int frameDelay;
		// A delay below 2 advances every tick; otherwise only on ticks divisible by the delay, so
		// delay 3 advances on ticks 0, 3, 6.
		if (this.state[7] >= 0 && this.frames != null && ((frameDelay = this.packed & 15) < 2 || this.world.frame[0] % frameDelay == 0)) {
			int length = this.frames[this.state[7]].length;
			if (this.overlay != null && length < this.overlay.length) {
				length = this.overlay.length;
			}
			// `newFrame` is set only when the cycle wraps back to 0, marking a finished loop
			// rather than any new frame.
			if (this.state[6] + 1 < length) {
				this.state[6]++;
			} else {
				this.state[6] = 0;
				newFrame = true;
			}
			this.world.dirty |= 1;
			looped = true;
		}
		short[] moveTile;
		int actionMode = this.state[10];
		boolean canHandleInput = true;
		switch (actionMode) {
			// Standing: at the end of a loop, a remaining wait count switches to action 4,
			// otherwise AI types decide again.
			case 0:
				if (this.state[4] > 0) {
					this.state[4]--;
				}
				if (!newFrame) {
					break;
				} else if (this.state[4] > 0) {
					setAction(this.state[9], 4);
					break;
				} else if (animType > 0) {
					decide(animType);
					break;
				} else {
					break;
				}
			// Walking steps one grid cell per tick toward `state[9]`. For type 0, a frameless
			// blocker ends the tick; otherwise the blocker's code 4 script runs, and if it returns
			// true the tick ends early. Frameless blockers never stop the step.
			case 1:
				if (this.frames != null) {
					int animGridIdx = (this.packed >> 10) & 63;
					moveTile = this.world.cellToPixel(this.pos[0], this.pos[1], animGridIdx, this.state[9]);
					short x = moveTile[0];
					short y = moveTile[1];
					Actor sprite = this.world.findSpriteAt(x, y, (this.packed >> 16) & 255, (this.packed >> 24) & 255, this, true);
					if (sprite != null && sprite != this) {
						if (animType == 0) {
							if (sprite.frames == null) {
								return true;
							}
							if (sprite.update(4, 0)) {
								return true;
							}
						} else {
							chooseDirs(new byte[]{0, 0, 0, 0}, this.world.hero.pos[0], this.world.hero.pos[1]);
						}
						if (sprite.frames == null) {
							sprite = null;
						}
					}
					// Pixel and tile position are updated together so `state[0..1]` stay in step
					// with `pos`; type 0 also recentres the view.
					if (sprite == null) {
						this.pos[0] = x;
						this.pos[1] = y;
						moveTile = this.world.pixelToTile(this.pos[0], this.pos[1], null, true);
						this.state[0] = (byte) moveTile[0];
						this.state[1] = (byte) moveTile[1];
						if (animType == 0) {
							this.world.centerView(this.pos[0], this.pos[1], false, false);
						}
						this.world.dirty |= 2;
					}
				}
				if (!newFrame || animType == 0) {
					break;
				}
				decide(animType);
				break;
			case 2:
				if (!newFrame) {
					break;
				}
				decide(animType);
				break;
			case 3:
				if (!newFrame) {
					break;
				}
				decide(animType);
				break;
			// Waiting counts `state[4]` down one per tick, then returns to standing.
			case 4:
				if (this.state[4] > 0) {
					this.state[4]--;
					break;
				} else {
					setAction(this.state[9], 0);
					break;
				}
			// Plays the animation once, then hides the actor through stop.
			case 5:
				if (!newFrame) {
					break;
				}
				stop();
				break;
			case 6:
				if (!newFrame) {
					break;
				}
				decide(animType);
				break;
		}
		// Actions 3 and above ignore input.
		if (this.state[10] >= 3) {
			canHandleInput = false;
		}
		if (canHandleInput) {
			handleInput(dir, looped);
		}
		if (this.pos[2] > 0) {
			this.pos[2]--;
			if (this.pos[2] <= 0) {
				return update(8, 0);
			}
		}
		return false;
	}

	final void save(DataOutputStream os) throws Exception {
		this.world.screen.writeArray(os, this.pos, 2);
		os.write(this.state);
	}

	/**
	 * A direction above 3 becomes a random 0 to 3, and a negative one becomes 0. Row-per-direction
	 * types pick row dir plus action times 4, so direction 2 walking (action 1) gives row 6. Types
	 * 1, 11, 20 and 21 always use row 0, and other types keep the current row.
	 */
	final void setAction(int dir, int action) {
		if (dir > 3) {
			dir = this.world.randomInt(4);
		}
		this.state[9] = (byte) dir;
		if (this.state[9] < 0) {
			this.state[9] = 0;
		}
		this.state[10] = (byte) action;
		this.overlay = null;
		if (this.frames == null) {
			this.state[7] = -1;
			return;
		}
		int animType = (this.packed >> 4) & 63;
		this.state[6] = 0;
		switch (animType) {
			case 0:
			case 10:
			case 12:
			case 13:
			case 17:
			case 18:
			case 19:
				this.state[7] = (byte) (dir + (this.state[10] * 4));
				return;
			case 1:
			case 11:
			case 20:
			case 21:
				this.state[7] = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Coordinates are stored as bytes, so values above 127 wrap. Frames and packed config change
	 * only when frameSet is non-null, and the actor stays hidden until setAction.
	 */
	final void spawn(int x, int y, int[][] frameSet, int packed, int levelScriptId, byte[] extra) {
		this.state[0] = this.state[2] = (byte) x;
		this.state[1] = this.state[3] = (byte) y;
		this.active = false;
		this.overlay = null;
		this.world.tileToPixel(this.state[2], this.state[3], this.pos);
		this.state[8] = (byte) levelScriptId;
		this.state[7] = -1;
		if (frameSet != null) {
			this.packed = packed;
			this.frames = frameSet;
			this.state[11] = 2;
		}
		this.pos[2] = 0;
	}

	/**
	 * A zero `state[5]` just stops the actor; any other value runs the level script with code 12.
	 */
	final void dispose() {
		if (this.state[5] == 0) {
			stop();
			return;
		}
		this.world.runScript(this.world.levelScripts[this.state[8]], 12, this.world.levelSaveByte(-1, this.state[8], 0, false), this.world.levelSaveByte(-1, 0, 0, false), this.world.levelTexts[this.state[8]], this);
	}

	/**
	 * Writes `state[5]`, the value dispose checks.
	 */
	final void setTimer(int value, int unusedA, int unusedB) {
		this.state[5] = (byte) value;
	}
}
