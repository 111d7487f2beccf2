package unnamed;

final class TransitionThread extends Thread {
	private final GameCanvas owner;

	TransitionThread(GameCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		// Runs the screen's load off the timer thread, then clears the busy, pending and loading
		// flags together.
		GameCanvas.getRender(this.owner).load();
		GameCanvas.clearRun(this.owner);
		GameCanvas.clearNextIndex(this.owner);
		GameCanvas.clearLoading(this.owner);
	}
}
