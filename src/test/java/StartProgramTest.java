import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** Start the program: first-start wizard, activation (Trial) and agreement, then the main window. */
class StartProgramTest {
  @Test
  void firstStartShowsMainWindowWithItsTabsAndImageAndPlotWindows() throws Exception {
    dataFrame frame = ProgramDriver.start();
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    assertEquals(7, tabs.getTabCount());
    assertTrue(ProgramDriver.window("False Color Image").isShowing());
    assertTrue(ProgramDriver.window("Linear Plot").isShowing());
  }
}
