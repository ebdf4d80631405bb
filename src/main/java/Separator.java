import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Separator extends Component
{
	private Image pattern;
	
	public Separator(String ID, ControlListener listener)
	{
		super(ID, listener);
		setPadding(1);

		filled = false;
		focusable = false;
		height = 1;
		
		// Large enough to fill the whole screen
		pattern = Image.createImage(AppCanvas.width, height);
		Graphics g = pattern.getGraphics();
		
		int w = pattern.getWidth();
		int h = pattern.getHeight();
		
		g.setColor(0xCCCCCC);
		g.fillRect(0, 0, w, h);
		
		g.setColor(0xFFFFFF);
		for ( int x = 0; x < w; x += 2 )
		{
			g.drawLine(x, 0, x, h);
		}
	}
	
	public final void paint(Graphics g)
	{
		// Paint the dotted pattern on top of the panel
		super.paint(g);
		g.drawImage(pattern, left, top, Graphics.TOP | Graphics.LEFT);
	}
}
