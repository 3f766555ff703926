/*
 * Shows a full-screen splash image centred on black, then builds the game on a background thread
 * and switches to it. The constructor stores the single instance, makes the splash canvas current
 * and sets a deadline 2500 ms ahead. startApp starts run. run builds the view and world, waits
 * until the deadline, then shows the view and starts the world. The static quit ends the MIDlet
 * through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {
    public boolean started = false;
    public static Thread thread;
    public static Game instance;
    public GameWorld world;
    public GameView gameView;
    public Display display;

    static GameCanvas splashCanvas;
    public long splashEndTime;

    public Game() {
        instance = this;
        display = Display.getDisplay(this);
        splashCanvas = new GameCanvas(true) {
            Image splashImage = null;
            { setFullScreenMode(true); try { splashImage = Image.createImage("/res/pp.png"); } catch (Exception e) {} }
            public void paint(Graphics g) {
                g.setColor(0,0,0);
                g.fillRect(0,0,getWidth(),getHeight());
                g.drawImage(splashImage, (getWidth()-splashImage.getWidth())/2, (getHeight()-splashImage.getHeight())/2, 0);
            }
        };
        display.setCurrent(splashCanvas);
        // The deadline counts from construction, so time spent building GameView and GameWorld in
        // run is part of the 2500 ms; if loading takes longer, the wait loop ends at once.
        splashEndTime = System.currentTimeMillis() + 2500;
    }
    /**
     * A later startApp call, such as after a pause, does not start a second thread: thread is set
     * until the splash ends, and world from the time it is built.
     */
    public void startApp() { if(thread == null && world == null) { thread = new Thread(this); thread.start(); } }

    public void run() {
        gameView = new GameView();
        world = new GameWorld(gameView);
        try {
            // Sleeps in 50 ms steps and checks the clock again after each step.
            while(System.currentTimeMillis() < splashEndTime) { Thread.sleep(50); }
            thread = null;
            // Drops the static reference to the splash canvas and its image before asking for a
            // collection; the display still shows it until the view replaces it.
            splashCanvas = null;
            System.gc();
        } catch (InterruptedException e) {}
        // started is set before the view is made current and the world loop begins.
        started = true;
        display.setCurrent(gameView);
        world.start();
    }

    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}
    public static void quit() { instance.destroyApp(true); instance.notifyDestroyed(); instance = null; }
}
