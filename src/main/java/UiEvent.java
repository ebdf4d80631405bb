/**
 * Event passed to listeners: source component, numeric code, data, and an optional extra, left
 * null by the three-argument constructor.
 */
public class UiEvent
{
	public Component source;
	public int code;
	public Object data, extra;

	public UiEvent (Component source, int type, Object value)
	{
		this.source = source;
		this.code = type;
		this.data = value;
		extra = null;
	}

	public UiEvent (Component source, int type, Object value, Object extra)
	{
		this.source = source;
		this.code = type;
		this.data = value;
		this.extra = extra;
	}
}
