/*
 * Timer callback that drives one frame of the GameCanvas state machine. In state 0 it builds the
 * screens once, reporting state 1 while building and then 2. In states 2 to 4 it either only
 * repaints, performs a pending screen switch, or marks the canvas blocked while it updates and
 * repaints. It then counts ticks against wall time, and hands any exception to
 * GameCanvas.reportError.
 */
package unnamed;

import java.util.TimerTask;

final class FrameTask extends TimerTask {
	private final GameCanvas owner;

	FrameTask(GameCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		try {
			if (GameCanvas.getState(this.owner) == 0) {
				GameCanvas.setState(this.owner, (byte)1);
				this.owner.createScreens(this.owner);
				GameCanvas.setState(this.owner, (byte)2);
			} else if (GameCanvas.getState(this.owner) == 2 || GameCanvas.getState(this.owner) == 4 || GameCanvas.getState(this.owner) == 3) {
				if (!GameCanvas.isRenderVisible(this.owner)) {
					return;
				}

				if (GameCanvas.isPainting(this.owner)) {
					return;
				}

				// With no current screen, the run flag set, or state 3, only a repaint happens and
				// no update runs.
				if (GameCanvas.getRender(this.owner) == null || GameCanvas.isRun(this.owner) || GameCanvas.getState(this.owner) == 3) {
					this.owner.repaint();
					this.owner.serviceRepaints();
					return;
				}

				if (GameCanvas.getNextIndex(this.owner) != -1) {
					GameCanvas.switchScreen(this.owner, GameCanvas.getNextIndex(this.owner));
					GameCanvas.clearNextIndex(this.owner);
					return;
				}

				GameCanvas.setBlocked(this.owner, true);
				GameCanvas.setFrameTime(this.owner, System.currentTimeMillis());
				GameCanvas.updateScreen(this.owner);
				if (!GameCanvas.isLoading(this.owner)) {
					this.owner.repaint();
					this.owner.serviceRepaints();
				}

				GameCanvas.setBlocked(this.owner, false);
				GameCanvas.incrementTickCount(this.owner);
				// Once more than 1000 ms have passed since the last mark, the tick counter
				// restarts and one second is counted.
				if (GameCanvas.getFrameTime(this.owner) - GameCanvas.getLastTime(this.owner) > 1000L) {
					GameCanvas.resetTickCount(this.owner);
					GameCanvas.setLastTime(this.owner, GameCanvas.getFrameTime(this.owner));
					GameCanvas.incrementSeconds(this.owner);
				}
			}
		} catch (Exception e) {
			GameCanvas.reportError(e);
		}
	}
}
