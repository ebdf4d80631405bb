/*
 * Picture box: one image centred in a small field-style box. It is the box of a Checkbox (the image
 * shows while it is ticked), each cell of the EmoticonSelector and the layout's "picturebox". A
 * focused box with showBorder gets an orange frame, and a tap sends a type 1 event to the handler.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckMark extends Component
{
	public Image image;
	public int imageWidth, imageHeight;
	public boolean showBorder = true;

	public CheckMark (String id, String imageName, ControlListener listener)
	{
		super (id, listener);

		setStyle (4);
		image = UiResources.getImage (imageName);

		if (image != null) {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		}
		setWidth (imageWidth + 2 * padding + 2);
		setHeight (imageHeight + 2 * padding + 2);
	}

	public void handlePointer (int x, int y, int action)
	{
		if (action == 1 && handler != null)
			handler.handleEvent (new UiEvent (this, 1, null));
	}

	public void paint (Graphics g)
	{
		super.paint (g);

		if (focused && showBorder) {
			g.setColor (0xFA5800);
			g.drawRect (left, top, width - 1, height - 1);
		}
		if (image != null)
			g.drawImage (image, left + (width >> 1), top + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}
}
