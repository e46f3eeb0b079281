/*
 * Starts the program, moves the image window to (300, 200) and picks File > Restore Default
 * Settings. It then checks that the program quits with status 0 without asking anything, sets
 * Use_Defaults to true and stores the default window places in the preferences: image at (0, 35)
 * and plot at (0, 330).
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** File > Restore Default Settings: the next start runs the Startup Wizard again, windows go back to their places. */
class AppRestoreDefaultsTest {
  @Test
  void restoreDefaultSettingsMarksThePreferencesForTheWizardPutsWindowsBackAndQuits() throws Exception {
    dataFrame frame = ProgramDriver.start();
    assertFalse(AppSteps.prefs().getBoolean("Use_Defaults", true));
    JFrame image = frame.getImageFrame();
    // The window is moved first, so finding (0, 35) stored afterwards shows that the restore wrote
    // the defaults and not the window's current place.
    ProgramDriver.onEdt(() -> image.setLocation(300, 200));
    ProgramDriver.menu(frame, "File", "Restore Default Settings (Program Restart Required)");
    ProgramDriver.waitFor(() -> !ProgramDriver.exits.isEmpty(), 20000);
    assertEquals(List.of(0), ProgramDriver.exits);
    // no question asked, nothing else saved
    assertNull(ProgramDriver.modalDialog());
    assertTrue(AppSteps.prefs().getBoolean("Use_Defaults", false));
    assertEquals(0, AppSteps.prefs().getInt("ImageFrame_X", -1));
    assertEquals(35, AppSteps.prefs().getInt("ImageFrame_Y", -1));
    assertEquals(0, AppSteps.prefs().getInt("PlotFrame_X", -1));
    assertEquals(330, AppSteps.prefs().getInt("PlotFrame_Y", -1));
    assertFalse(frame.isShowing());
  }
}
