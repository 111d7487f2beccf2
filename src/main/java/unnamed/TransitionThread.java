package unnamed;

final class TransitionThread extends Thread {
	private final GameCanvas owner;

	TransitionThread(GameCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		// Runs the screen's update off the timer thread, then clears the busy, pending and loading
		// flags together.
		GameCanvas.getCurrent(this.owner).update();
		GameCanvas.clearBusy(this.owner);
		GameCanvas.clearPendingIndex(this.owner);
		GameCanvas.clearLoading(this.owner);
	}
}
