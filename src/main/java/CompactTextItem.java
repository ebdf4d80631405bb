/**
 * Text item that, after normal construction, switches to style 4 and a left margin of 4.
 */
public class CompactTextItem extends TextItem {

	//----------------------------------------------------------------------------------------------------
	public CompactTextItem(String id,String text,ControlListener handler) {
		super(id,text,handler);
		setStyle(4);
		this.marginLeft=4;
	}
}
