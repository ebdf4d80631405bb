/**
 * Event passed to listeners: source component, numeric type, value, and an optional extra, left
 * null by the three-argument constructor.
 */
public class UiEvent
{
	public Component source;
	public int type;
	public Object value, extra;

	public UiEvent (Component source, int type, Object value)
	{
		this.source = source;
		this.type = type;
		this.value = value;
		extra = null;
	}

	public UiEvent (Component source, int type, Object value, Object extra)
	{
		this.source = source;
		this.type = type;
		this.value = value;
		this.extra = extra;
	}
}
