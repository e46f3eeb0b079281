import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Class that is used to choose a column delimiter
 * character.  It builds a panel with a label and
 * one radio button per delimiter.
 **/
public final class DelimiterChooser {

    /** Group holding the delimiter buttons */
    private ButtonGroup group;
    /**
     * Created together by initButtons; all three are null until the first createPanel or
     * selectDelimiter call.
     */
    private RadioOption tabButton, commaButton, spaceButton;

    /**
     * Method converts string to delimiter character.
     *
     * @param which string, "COMMA", "SPACE", or "TAB"
     **/
    public static String toDelimiter(String which) {
        // Matching is exact after trimming, so "space" or "Comma" in lower or mixed case falls
        // through to tab.
        if (which.trim().equals("SPACE")) {
            return " ";
        } else if (which.trim().equals("COMMA")) {
            return ",";
        } else {
            // Any other text, including an empty string, maps to a tab; a null argument throws
            // before any test.
            return "\t";
        }
    }

    /**
     * Convenient way to construct panel, call createPanel
     * then selectDelimiter.
     *
     * @param defaultChoice delimiter to select, or null to keep the current choice
     **/
    public final JPanel buildPanel(String defaultChoice) {
        JPanel panel = createPanel(4,1);
        if (defaultChoice != null) {
            // Selection runs after the panel exists, so the chosen button overrides the Tab
            // default set in initButtons.
            selectDelimiter(defaultChoice);
        }
        return panel;
    }

    /**
     * Select a delimiter.
     *
     * @param delim is the choice, "comma", "space", otherwise tab
     **/
    public final void selectDelimiter(String delim) {
        // Buttons must exist before they are cleared; this also lets a delimiter be chosen before
        // any panel is built.
        initButtons();
        tabButton.setSelected(false);
        commaButton.setSelected(false);
        spaceButton.setSelected(false);
        // Unlike toDelimiter, this comparison ignores case but does not trim, so " comma" selects
        // tab.
        if (delim.toLowerCase().equals("Comma".toLowerCase())) {
            commaButton.setSelected(true);
            return;
        }
        if (delim.toLowerCase().equals("Space".toLowerCase())) {
            spaceButton.setSelected(true);
            return;
        }
        tabButton.setSelected(true);
    }

    /**
     * Constructs a delimiter chooser panel.
     *
     * @param vgap number of rows in the panel grid
     * @param columns number of columns in the panel grid
     * @return a panel with a label followed
     * by Tab, Comma, and Space radio buttons.
     **/
    JPanel createPanel(int vgap, int columns) {
	initButtons();
        final JPanel localPanel = new JPanel();
        localPanel.setLayout(new GridLayout(vgap, columns));
        localPanel.add(new StyledLabel("Column Delimiter: ",
            "This is the character that separates the different columns"));
        // This replaces the group the buttons were registered with, so the new group holds no
        // buttons; each button keeps its own earlier group.
        group = new ButtonGroup();
        localPanel.add(tabButton);
        localPanel.add(commaButton);
        localPanel.add(spaceButton);
        return localPanel;
    }

    /** Creates the buttons once **/
    private void initButtons() {
        // The group doubles as the "already built" flag, so the buttons are made only once per
        // chooser.
        if (group != null) return;
            group = new ButtonGroup();
            tabButton = createRadioButton("Tab", true, group);
            commaButton = createRadioButton("Comma", false, group);
            spaceButton = createRadioButton("Space", false, group);
    }

    /** Create it **/
    private static RadioOption createRadioButton(String s,
        boolean select, ButtonGroup group) {
        return new RadioOption(s,
            "Use " + s + " to Separate", select, group);
    }

    /**
     * @return "TAB", "COMMA", or "SPACE" as selected.
     **/
    public final String getDelimiterName() {
        // Before any buttons exist the name is SPACE, even though a fresh panel would show Tab
        // selected.
        if (tabButton == null) {
            return "SPACE";
        }
        if (tabButton.isSelected()) {
            return "TAB";
        }
        if (commaButton.isSelected()) {
            return "COMMA";
        }
        return "SPACE";
    }
}
