/**
 * Receives the UiEvent notifications of the components it is passed to.
 */
public interface ControlListener
{
	public void handleEvent (UiEvent event);
}
