import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web page in the desktop's default browser. Failures are ignored: the caller carries on
 * whether or not a browser came up.
 */
final class BrowserLaunch {

	private BrowserLaunch() {
	}

	static void openURL(String url) {
		try {
			// Both checks must pass; otherwise nothing opens, and a bad URI or browse error is
			// swallowed below.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
		}
	}
}
