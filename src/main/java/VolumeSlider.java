/*
 * Focusable slider with a label row and ten bars below it. The level runs 0 to 10 and changes by
 * LEFT and RIGHT keys, taps on the arrows, or horizontal drags. Bar sizes scale with
 * AppCanvas.uiScale, and a press also sends a UiEvent of type 1 to the listener.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;

public class VolumeSlider extends Component {
    private TextItem track;
    public int level;
    private int barWidth,barHeight,gapWidth; // scale component to system settings
    private Image leftArrow, rightArrow;
    private int dragX;

    public VolumeSlider(String id,String label,ControlListener l) {
        super(id, l);
        setStyle(3);
        focusable = true;
        marginLeft = 4;
        marginTop = 2;
        // Each size is its base pixel count times uiScale/128, rounded up. uiScale 192 gives bars
        // 5 wide and 18 high, with 2-pixel gaps.
        barWidth = ((3*AppCanvas.uiScale)+127)/128;
        barHeight = ((12*AppCanvas.uiScale)+127)/128;
        gapWidth = (1*AppCanvas.uiScale+127)/128;
        track = new TextItem("", label, null);
        track.focusable = false;
        track.marginLeft = 4;
        addChild(track);
        leftArrow = UiResources.getImage("arrow_left");
        rightArrow = UiResources.getImage("arrow_right");
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        layout();
        // The height is the label's bottom plus one bar height plus 4, so the bars fit under the
        // label.
        innerHeight = track.top+track.height+barHeight;
        height = innerHeight+4;
    }

    public final void handlePointer(int x, int y, int s) {
        if (s==1) {
            // A press in an arrow zone steps the level once; anywhere else it only records where a
            // drag starts.
            if (x<6+leftArrow.getWidth())
                handleKey(-1,Canvas.LEFT);
            else if (x>left+width-6-rightArrow.getWidth())
                handleKey(-1,Canvas.RIGHT);
            else dragX=x;
            if (handler!=null) handler.handleEvent(new UiEvent(this,1,null));
        } else if (s==2) {
            // A drag moves one level each time the pointer passes one bar pitch (bar plus gap)
            // from the last step point, which then moves to the pointer.
            if (x < (dragX-(barWidth+gapWidth))) {
                if (level>0) level--;
                dragX = x;
            } else if (x > (dragX+(barWidth+gapWidth))) {
                if (level<10) level++;
                dragX = x;
            }
        }
    }

    public final boolean handleKey(int keyCode,int action) {
        if (action==Canvas.LEFT) {
            if (level>0) level--;
            return false;
        } else if (action==Canvas.RIGHT) {
            if (level<10) level++;
            return false;
        }
        return true;
    }

    public final void paint(Graphics g) {
        track.color = focused ? 0xFA5800 : 0x282828;
        super.paint(g);
        g.setColor(focused ? 0xFA5800 : 0x2A4E90);
		// The row of ten bar pitches is centered on the inner middle.
		int barXNow = left+marginLeft+(innerWidth>>1)-((barWidth+gapWidth)*10>>1);
        int barYNow = (top+marginTop+innerHeight-2);
        // Heights grow in 8.8 fixed point by (barHeight-1)/10 per bar, starting at 0, so the first
        // bar has no height. With barHeight 12 the step is 281 and the last bar is 9 pixels.
        int countStep = ((barHeight-1)<<8)/10;
        int barLevel = 0;
        for (int i=0;i<10;++i) {
            g.fillRect(barXNow,barYNow-(barLevel>>8),barWidth,barLevel>>8);
            // Bars 0 through level use the strong colour and the rest the pale one; at level 10
            // the colour never changes.
            if (i==level) g.setColor(focused ? 0xF0C88C : 0xA9CBEC);
            barLevel += countStep;
            barXNow += (barWidth+gapWidth);
        }        
        // The arrows are drawn only while focused, sitting on the bars' baseline.
        if (focused) {
            g.drawImage(leftArrow, left+3, barYNow - leftArrow.getHeight(), Graphics.TOP|Graphics.LEFT);
            g.drawImage(rightArrow, left+width-3-rightArrow.getWidth(), barYNow - rightArrow.getHeight(), Graphics.TOP|Graphics.LEFT);
        }
   }
}
