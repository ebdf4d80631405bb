/**
 * Event passed to listeners: source component, numeric code, data, and an optional extra, left
 * null by the three-argument constructor.
 */
public class UiEvent
{
	public Component source;
	public int code;
	public Object data, extra;

	public UiEvent (Component source, int code, Object data)
	{
		this.source = source;
		this.code = code;
		this.data = data;
		extra = null;
	}

	public UiEvent (Component source, int code, Object data, Object extra)
	{
		this.source = source;
		this.code = code;
		this.data = data;
		this.extra = extra;
	}
}
