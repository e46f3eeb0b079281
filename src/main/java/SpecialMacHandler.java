/*
 * Registers itself with the macOS application object to handle the About and Preferences menu
 * items, files opened from the system, quit requests and reopen events. The two dialogs are
 * created on first use and reused after that. Opened files and quits are handed on to squeezer.
 * The constructor also sets the system properties that put the menu bar at the top of the screen.
 */
import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent$AboutEvent;
import com.apple.eawt.AppEvent$AppReOpenedEvent;
import com.apple.eawt.AppEvent$OpenFilesEvent;
import com.apple.eawt.AppEvent$PreferencesEvent;
import com.apple.eawt.AppEvent$QuitEvent;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.io.File;
import java.util.List;

public class SpecialMacHandler extends MacHandlerHost implements AboutHandler, AppReOpenedListener,
  OpenFilesHandler, PreferencesHandler, QuitHandler {

  private FormatMap aboutDialog;
  private PreferencesDialog preferencesDialog;

  public SpecialMacHandler() {
    Application app = Application.getApplication();
    app.addAppEventListener(this);
    app.setAboutHandler(this);
    app.setPreferencesHandler(this);
    app.setOpenFileHandler(this);
    app.setQuitHandler(this);

    // use the Mac screen menu bar
    System.setProperty("apple.laf.useScreenMenuBar", "true");
    System.setProperty("com.apple.macos.useScreenMenuBar", "true");
  }

  public void handleAbout(AppEvent$AboutEvent evt) {
    // The dialog is built once and shown again on later About events.
    if (aboutDialog == null)
      aboutDialog = new FormatMap();
    aboutDialog.setResizable(false);
    aboutDialog.setVisible(true);
  }
  public void handlePreferences(AppEvent$PreferencesEvent evt) {
    // The Preferences dialog is reused in the same way as the About dialog.
    if (preferencesDialog == null)
      preferencesDialog = new PreferencesDialog();
    preferencesDialog.setResizable(false);
    preferencesDialog.setVisible(true);
  }
  public void appReOpened(AppEvent$AppReOpenedEvent e) {
    // do nothing
  }

  public void openFiles(AppEvent$OpenFilesEvent e) {
    List list = e.getFiles();
    for (int i=0; i<list.size(); i++) {
      // The list is raw, so each element is cast to File. The full path is passed to openFile.
      File file = (File)list.get(i);
      String s = file.getAbsolutePath();
      if (s != null) {
        // The false argument is passed for every file opened this way.
        squeezer.openFile(s, false);
      }
    }
  }

  public void handleQuitRequestWith(AppEvent$QuitEvent evt, QuitResponse response) {
    // With no squeezer the platform quits at once. Otherwise squeezer.quit(true) is called and the
    // platform's quit request is cancelled.
    if (squeezer == null) {
      response.performQuit();
    }
    else {
      squeezer.quit(true);
    }
    response.cancelQuit();
  }
}
