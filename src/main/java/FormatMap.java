import java.awt.GridBagConstraints;

import javax.swing.JFrame;

/**
 * The About window: program name, version, copyright and the current access mode. Closing it only
 * hides it, so the same window is shown again next time.
 */
public class FormatMap extends JFrame {

	public FormatMap() {
		super("About " + LicenseKey.getAppName());
		setLocation(WindowLayout.aboutLocation);
		setSize(WindowLayout.aboutSize);
		GridPanel panel = new GridPanel(1.0, 0.1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		panel.addComponentAtPosition(new StyledLabel(LicenseKey.getAppName(), FontSet.boldFontMedium), 0, 0);
		panel.addComponentAtPosition(new StyledLabel("Version " + LicenseKey.getVersion()), 0, 1);
		panel.addComponentAtPosition(new StyledLabel(LicenseKey.getCopyright()), 0, 2);
		// The access lines are read when the window is built, as View > Show Access Key does.
		String[] status = RegistrationDialog.getModeStatus();
		// getModeStatus must return at least three entries; the third may be null when there is
		// nothing more to show.
		panel.addComponentAtPosition(new StyledLabel(status[0]), 0, 3);
		panel.addComponentAtPosition(new StyledLabel(status[1]), 0, 4);
		// With no third line, row 5 is left empty.
		if (status[2] != null) {
			panel.addComponentAtPosition(new StyledLabel(status[2]), 0, 5);
		}
		panel.addSpaceAtBottom();
		getContentPane().add(panel);
		addWindowListener(new HideOnCloseListener(this));
	}
}
