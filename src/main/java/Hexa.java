/*
 * MIDlet entry point that owns one GameCanvas, built in the constructor, shown on each start and
 * initialized only on the first start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Hexa
    extends MIDlet
{
    private GameCanvas screen;
    private boolean firstRun = true;

    public Hexa()
    {
        screen = new GameCanvas(this);
    }

    public void startApp()
    {
        // Runs on every start, including resumes, so the canvas becomes current again each time.
        Display.getDisplay(this).setCurrent(screen);
        // Initialize the screen only on the first start, not on resume
        if (firstRun)
        {
            firstRun = false;
            screen.initialize();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
