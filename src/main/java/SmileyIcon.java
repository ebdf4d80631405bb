/*
 * Holds a horizontal strip of equal-width frames in normal, focused and disabled variants and
 * draws one frame of it. setImageState picks the variant; drawFrame clips to one frame width and
 * shifts the strip left so the chosen frame lands at x, taking the frame from AppCanvas.now when
 * animated.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SmileyIcon {
	public Image normal, focused, disabled;
	private Image current; // image for the present state
	private int frameWidth, frameHeight, frames;
	public boolean animated = true;
	public int currentFrame;

	public SmileyIcon(String resourceName, int frames) {
		this.normal = UiResources.getImage(resourceName);
		this.focused = UiResources.getImage(resourceName + "_focus");
		if (this.focused == null) this.focused = this.normal; // no focused image
		this.disabled = UiResources.getImage(resourceName + "_disabled");
		if (this.disabled == null) this.disabled = this.normal; // no disabled image
		this.current = this.normal;
		this.frames = frames;
		frameWidth = normal.getWidth() / this.frames;
		frameHeight = normal.getHeight();
	}
	
	public final void setImageState(int state) {
		switch (state) {
		case 1: current = focused; break;
		case 2: current = disabled; break;
		default: current = normal;
		}
	}
		
	public final int getFrameWidth() {
		return frameWidth;
	}
	
	public final int getFrameHeight() {
		return frameHeight;
	}
	
	public final void drawFrame(Graphics g, int x, int y, int flags) {
		if (frames > 1) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// clipRect intersects with the existing clip, which is saved above and restored after
			// drawing so later painting is unaffected.
			g.clipRect(x, 0, frameWidth, 1024);
			
			if (animated) {
				// Example: now = 0x500 gives 5, which with 4 frames shows frame 1; the frame
				// advances once every 256 units of now.
				currentFrame = (AppCanvas.now >> 8 & 0xffff) % frames;
			}
			g.drawImage(current, x - currentFrame * frameWidth, y, flags);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		else g.drawImage(current, x, y, flags);
	}
}
