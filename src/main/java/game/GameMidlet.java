/*
 * Runs the game as a MIDlet: the constructor builds and initialises the canvas, startApp shows it
 * and starts one thread whose loop repaints it frame by frame. state goes from 1 (built) to 2
 * (running) to 0, and the loop stops once destroyApp sets 0.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {  

	public GameCanvas canvas;  
	/**
	 * Volatile because the frame thread and the constructor's spin loop read these while other
	 * code writes them.
	 */
	public volatile byte state, repainting;  
	StringBuffer leftSoftKey, rightSoftKey;  
	public Display display; 
	public long frameTime, frameStart, frameInterval; 
	private Thread thread = new Thread(this);  

	public GameMidlet() {  
		state = 1;  
		rightSoftKey=null;
		leftSoftKey=null;
		display = Display.getDisplay(this);  
		if(state==1){
			canvas = new GameCanvas(this);   
			repainting = 1;  
			canvas.init();  
			// block until the repainting flag has been cleared
			while(repainting!=0){}  
		}
	}

	public void setSoftKeys(StringBuffer left, StringBuffer right){
		leftSoftKey = left;
		rightSoftKey = right;
	}

	public void destroyApp(boolean uncond) {
		canvas.setVolume(0,0);
		canvas.setVolume(1,0);
		canvas.stopSound(0);
		canvas.stopSound(1);
		state = 0;  
	}

	public void pauseApp() {
	}

	public void run() {  

		while (state != 0) {  

			try {  
				if (canvas.isShown()) {  
					repainting = 1;  
					frameStart = System.currentTimeMillis();  
					canvas.repaint();  
					canvas.serviceRepaints();  
					frameTime = System.currentTimeMillis() - frameStart;  
					// sleep for the rest of the frame interval
					if(frameTime < frameInterval) {  
						synchronized(this) {  
							wait(frameInterval - frameTime);  
						}  
						frameTime = System.currentTimeMillis() - frameStart;  
					} else {  
						Thread.yield();  
					}  
				}  
				else{
					canvas.paused=true;
				}
			} catch (InterruptedException ie) {  
			}  
		}  

		destroyApp(false);  
		notifyDestroyed();  

	}  

	public void startApp() {  
		// The state check makes startApp act only once, since starting the same Thread twice
		// throws.
		if(state==1){
			display.setCurrent(canvas);   
			thread.start();  
			state = 2;   
		}
	}  

}
