/*
 * Content screen shown as one tab of a TabControl. It carries its tab label in selected and
 * unselected form, together with their measured widths and heights.
 */
import java.util.Vector;

public class ListScreen extends Component
{
	public Object selectedImage[];
	public Object unselectedImage[];
	public int selectedWidth, unselectedWidth;
	public int selectedOffset, unselectedOffset;
	public int maxHeight;
	
	public Component selectedItem;
	public Object data;
	public boolean unread = false;
	public Vector entries;
	public Vector unreadFrom = new Vector(); // contacts starred until this tab is chosen
	
	public ListScreen (String id, String selectedImage, String unselectedImage, ControlListener listener)
	{
		super (id, listener);

		setStyle (1);
		loadImages (selectedImage, unselectedImage);
		
		entries = new Vector();
	}
	
	public final void loadImages (String selectedImage, String unselectedImage)
	{
		this.selectedImage = new SmileyTokenizer (selectedImage).collectElements (false);
		// The selected label gets 5 pixels of padding per side (width + 10, offset 5) and the
		// unselected one 1 pixel (width + 2, offset 1); maxHeight is the taller of the two.
		selectedWidth = UiResources.measureWidth (this.selectedImage) + 10;
		selectedOffset = 5;
		maxHeight = UiResources.getMaxHeight (this.selectedImage);
		
		this.unselectedImage = new SmileyTokenizer (unselectedImage).collectElements (false);
		unselectedWidth = UiResources.measureWidth (this.unselectedImage) + 2;
		unselectedOffset = 1;
		
		if (UiResources.getMaxHeight (this.unselectedImage) > maxHeight)
			maxHeight = UiResources.getMaxHeight (this.unselectedImage);
	}
	
	public final void addChild (Component component)
	{
		super.addChild (component);
		
		// The first child added becomes selectedItem; TabControl.selectTab later overwrites it
		// with the focused child when the tab is left.
		if (selectedItem == null)
			selectedItem = component;
	}
}
