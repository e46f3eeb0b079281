/*
 * Drives the first start of the program on a preferences store of its own. The setup clicks the
 * first of Continue, Choose or Agree on each wizard dialog until the modal dialog titled
 * Activation appears, and keeps that dialog in a static field. The tests run by their Order values
 * and share that field: the first types a key and Enter, then stores the new Activation dialog
 * that replaces the old one, and the second clicks Quit on it. Both check that the main window is
 * not showing and that Access_Key still reads as its default 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The activation dialog at first start, driven as a user does: an invalid key typed into Enter is
 * refused, and Quit ends the program. The main window never comes up.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppActivationTest {
  /**
   * The Activation dialog now open. anInvalidKeyTypedIntoEnterIsRefused replaces it with the
   * dialog shown after Enter, and quitEndsTheProgram clicks Quit on that one, so the two tests
   * must run in their Order.
   */
  static JDialog activation;

  /** Starts the program with preferences of its own and answers the Startup Wizard up to the activation dialog. */
  @BeforeAll
  static void start() throws Exception {
    // Both preference roots point at a new temporary folder before main runs, so nothing saved by
    // an earlier run is seen and the program goes through its first-start dialogs.
    String prefs = Files.createTempDirectory("prefs").toString();
    System.setProperty("java.util.prefs.userRoot", prefs);
    System.setProperty("java.util.prefs.systemRoot", prefs);
    // Set up before the program thread starts, because quitEndsTheProgram expects the Quit to show
    // up in ProgramDriver.exits.
    ProgramDriver.trapExit();
    // main runs on its own daemon thread so start can keep polling dialogs, and a program thread
    // still blocked at the end does not keep the test JVM alive.
    Thread program = new Thread(() -> dataSqueeze.main(new String[0]), "program");
    program.setDaemon(true);
    program.start();
    // Polls for up to 60 s. Each pass either stops at the Activation dialog or clicks one wizard
    // button and waits up to 20 s for that dialog to close. It then returns false, so the next
    // pass looks at whatever dialog comes next.
    ProgramDriver.waitFor(() -> {
      JDialog dialog = ProgramDriver.modalDialog();
      if (dialog == null)
        return false;
      if ("Activation".equals(dialog.getTitle()))
        return true;
      // If a dialog carries more than one of these labels, only the first one found in this order
      // is clicked.
      for (String answer : new String[] {"Continue", "Choose", "Agree"}) {
        AbstractButton b = ProgramDriver.button(dialog, answer);
        if (b != null) {
          ProgramDriver.click(b);
          try {
            // The inner wait declares a checked exception that can't leave the lambda, so it is
            // wrapped in an AssertionError, which fails the setup.
            ProgramDriver.waitFor(() -> !dialog.isShowing(), 20000);
          } catch (Exception e) {
            throw new AssertionError(e);
          }
          return false;
        }
      }
      return false;
    }, 60000);
    activation = ProgramDriver.modalDialog();
  }

  /**
   * Collects the non-blank label texts of the dialog's content, in the order
   * ProgramDriver.components gives, so get(0) below is the first such label.
   */
  static List<String> labels(JDialog dialog) {
    List<String> texts = new ArrayList<>();
    for (Component c : ProgramDriver.components(dialog.getContentPane()))
      if (c instanceof JLabel && !((JLabel) c).getText().isBlank())
        texts.add(((JLabel) c).getText());
    return texts;
  }

  @Test
  @Order(1)
  void anInvalidKeyTypedIntoEnterIsRefused() throws Exception {
    assertTrue(labels(activation).contains("You may run this trial version for up to 10 days before paying."));
    assertNotNull(ProgramDriver.button(activation, "Trial"));
    JTextField key = ProgramDriver.find(activation.getContentPane(), JTextField.class, 0);
    // The text is set on the event thread, where Swing components are meant to be changed.
    ProgramDriver.onEdt(() -> key.setText("1234abcd5678ef90"));
    ProgramDriver.click(ProgramDriver.button(activation, "Enter"));
    // Enter brings up a different modal dialog, so the wait is for any modal dialog that is not
    // the old one, which the field then takes.
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null && ProgramDriver.modalDialog() != activation, 20000);
    activation = ProgramDriver.modalDialog();
    assertEquals("Activation", activation.getTitle());
    assertEquals("Invalid key", labels(activation).get(0));
    // no Trial after an invalid key: a valid key, Quit or Purchase are left
    assertNull(ProgramDriver.button(activation, "Trial"));
    assertNotNull(ProgramDriver.button(activation, "Enter"));
    assertTrue(ProgramDriver.mainWindow() == null || !ProgramDriver.mainWindow().isShowing());
    assertEquals("0", AppSteps.prefs().get("Access_Key", "0"));
  }

  @Test
  @Order(2)
  void quitEndsTheProgram() throws Exception {
    ProgramDriver.click(ProgramDriver.button(activation, "Quit"));
    ProgramDriver.waitFor(() -> !ProgramDriver.exits.isEmpty(), 20000);
    // Exactly one exit is recorded, with status 0.
    assertEquals(List.of(0), ProgramDriver.exits);
    assertTrue(ProgramDriver.mainWindow() == null || !ProgramDriver.mainWindow().isShowing());
    assertEquals("0", AppSteps.prefs().get("Access_Key", "0"));
  }
}
