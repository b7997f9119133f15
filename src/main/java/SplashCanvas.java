/*
 * Shows a splash screen: the constructor makes it current, and paint draws a bold title and a
 * small-font credit line centred at x 50.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas { 

	public SplashCanvas(Display display) {
	    display.setCurrent(this);
	}

	protected void paint(Graphics g) {
	    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	    g.drawString("LogoViewer", 50, 10, g.TOP | g.HCENTER);
	    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	    g.drawString("(c) Example Dev", 50, 55, g.TOP | g.HCENTER);
	    g.drawString("", 50, 67, g.TOP | g.HCENTER);
	}
}
