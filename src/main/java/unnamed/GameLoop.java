/*
 * While the canvas runs, this thread repaints about every 50 ms during loading, when the frame
 * task skips its own repaint.
 */
package unnamed;

final class GameLoop extends Thread {
	private final GameCanvas owner;

	GameLoop(GameCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		while(GameCanvas.isRunning(this.owner)) {
			try {
				if (GameCanvas.isLoading(this.owner)) {
					this.owner.repaint();
					this.owner.serviceRepaints();
				}

				Thread.sleep(50L);
				Thread.yield();
			} catch (Exception e) {
			}
		}

	}
}
