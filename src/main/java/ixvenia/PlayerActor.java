/*
 * Player-controlled actor that turns key codes into facing and walking changes. Actor.update calls
 * handleInput each tick for action modes below 3. Overriding stop with an empty body means
 * finishing action 5 never hides the player.
 */
package ixvenia;

public final class PlayerActor extends Actor {

	protected boolean paused;
	private SwordGameCanvas view;

	public PlayerActor(GameWorld world) {
		super(world, 0, 0);
		this.paused = false;
		this.view = world.screen;
	}

	final void stop() {
	}

	/**
	 * No key returns to standing once a tick advanced the frame. The keypad codes 50, 52, 54 and
	 * 56 map to up, left, right and down. A new direction only turns; the same direction starts
	 * walking from frame 1. Action 4 blocks direction keys.
	 */
	final void handleInput(int mask, boolean canContinue) {
		if (this.paused) {
			return;
		}
		if (mask == 0) {
			if (canContinue && this.state[10] != 0) {
				setAction(this.state[9], 0);
			}
			return;
		}
		if (this.state[10] != 4) {
			int dir = -1;
			switch (mask) {
				case -4:
				case 54:
					dir = 1;
					break;
				case -3:
				case 52:
					dir = 0;
					break;
				case -2:
				case 56:
					dir = 3;
					break;
				case -1:
				case 50:
					dir = 2;
					break;
				case 51:
				case 53:
					this.view.resetInput();
					break;
			}
			if (dir >= 0) {
				if (this.state[9] != dir) {
					setAction(dir, this.state[10]);
				} else if (this.state[10] != 1) {
					setAction(dir, 1);
					this.state[6] = 1;
					this.world.dirty |= 1;
				}
			}
		}
	}
}
