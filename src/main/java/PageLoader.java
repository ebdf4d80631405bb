import java.util.Enumeration;

public class PageLoader  {
	public Control entryPage;
	public Control rootPage;
	public String title;
	public Control sourcePage;
	public String[] labels;
	public int[] sizes;

	public PageLoader() {
		labels = new String[3];
		sizes = new int[3];
	}
	
	public PageLoader(String resourceName, ControlListener listener) {
		Xml.Element e = ResourceManager.findNode(resourceName, (Xml.Element) null);
		if (e != null) {
			rootPage = ResourceManager.createControl(e, listener);
			title = e.getAttribute("title");

			// the first flagged child becomes the entry page, otherwise the root
			entryPage = rootPage;
			for (Enumeration ee = rootPage.children.elements(); ee.hasMoreElements();) {
				Control p = (Control) ee.nextElement();
				if (p.isEntry) {
					entryPage = p;
					break;
				}
			}
		}
	}
}
