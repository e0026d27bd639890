/**
 * Sleeps the calling thread for delay milliseconds, then calls PuzzleCanvas.tick, even when the
 * sleep throws.
 */
public final class ShortTimer {
	
	private PuzzleCanvas game;
	private int delay;
	
	public ShortTimer(PuzzleCanvas game, int delay){
		
		this.game = game;
		this.delay = delay;
		
	}
	
	public final void sleepThenAdvance() {
		try {
			Thread.sleep(delay);

		} catch (Exception e) {
			System.out.println("Error in ShortTimer");
		}
		
		PuzzleCanvas.tick();
		
	}

}
