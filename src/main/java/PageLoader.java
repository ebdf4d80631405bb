/*
 * Builds a page tree from a named markup resource, keeping its root control, title attribute and
 * the page to show first.
 */
import java.util.Enumeration;

import markup.parser.Element;

public class PageLoader  {
	public Component entryPage;
	public Component rootPage;
	public String title;
	public Component sourcePage;
	public String[] labels;
	public int[] commands;

	public PageLoader() {
		labels = new String[3];
		commands = new int[3];
	}
	
	/**
	 * When the resource is not found, all fields stay null; only the no-argument constructor
	 * allocates the three-slot labels and commands.
	 */
	public PageLoader(String resourceName, ControlListener listener) {
		Element e = UiResources.findNode(resourceName, null);
		if (e != null) {
			rootPage = UiResources.createControl(e, listener);
			title = e.getAttribute("title");

			// the first flagged child becomes the entry page, otherwise the root
			entryPage = rootPage;
			for (Enumeration ee = rootPage.children.elements(); ee.hasMoreElements();) {
				Component p = (Component) ee.nextElement();
				if (p.isEntry) {
					entryPage = p;
					break;
				}
			}
		}
	}
}
