/*
 * Builds the splash screen, then a background thread waits two seconds and builds the image
 * browser on a:\bitmap. The constructor stores the instance so the static exit() can end the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LogoViewer extends MIDlet {
    static LogoViewer midlet;

    public LogoViewer() {
        midlet=this;
    }

    public void startApp() {
        final Display display=Display.getDisplay(this);
        new SplashCanvas(display);
        new Thread() {
            public void run() {
                try {
                    // An interrupted sleep ends early, and the browser still opens.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {}
                new ImageBrowser(display,"a:\\bitmap",2);
            }
        }.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    static void exit() {
        midlet.notifyDestroyed();
    }
}
