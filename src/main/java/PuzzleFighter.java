/*
 * Entry point that shows the game canvas and runs its loop on start, keeps it shown on pause, and
 * saves the high score before quitting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PuzzleFighter extends MIDlet {
	Display display = Display.getDisplay(this);

	PuzzleCanvas gameScreen = new PuzzleCanvas(this);

    public void startApp() {
    	// show the game screen and start the game loop
    	display.setCurrent(gameScreen);
    	
    	gameScreen.runGameLoop();

    }
    

    public void pauseApp() {
    	display.setCurrent(gameScreen);
    }

    public void destroyApp(boolean unconditional) {
    	   
    }
	
	public final void quit() {
		// Saved first, because after notifyDestroyed the MIDlet is in the destroyed state.
		PuzzleCanvas.saveHighScore();
		
		System.out.println("destroy");
		destroyApp(false);
		notifyDestroyed();
		
	}


}
