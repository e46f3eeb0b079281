import java.awt.GridBagConstraints;

import javax.swing.JFrame;

/**
 * The Preferences window of the macOS application menu. The settings themselves are kept with
 * File > Save Current Settings and reset with File > Restore Default Settings; this window says so.
 */
public class PreferencesDialog extends JFrame {

	public PreferencesDialog() {
		super("Preferences");
		// Uses the same size as the About window.
		setLocation(WindowLayout.preferences);
		setSize(WindowLayout.aboutSize);
		GridPanel panel = new GridPanel(1.0, 0.1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		panel.addComponentAtPosition(new StyledLabel("To keep the current settings, choose File > Save Current Settings."), 0, 0);
		panel.addComponentAtPosition(new StyledLabel("To go back to the defaults, choose File > Restore Default Settings"), 0, 1);
		panel.addComponentAtPosition(new StyledLabel("(the Startup Wizard runs again at the next start)."), 0, 2);
		panel.addSpaceAtBottom();
		getContentPane().add(panel);
		// Closing hides the window instead of disposing it, so the same window can be shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}
}
