import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Youkong extends MIDlet {
    
    private GameCanvas screen = null;
    
    public Youkong() {
        super();
        
        // Created once here so every later startApp call reuses the same canvas.
        screen = new GameCanvas(this);
    }    
    
    public void startApp() {
        // Only show the canvas and start it on the first start, not on resume
        if (Display.getDisplay(this).getCurrent() == null) {
            Display.getDisplay(this).setCurrent(screen);
            
            screen.startThread();
        }
    }   
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        // The unconditional flag is ignored; every destroy stops the canvas thread.
        screen.stopThread();
    }
    
}
