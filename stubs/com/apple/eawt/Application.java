// Stand-in for Apple's macOS Java extension com.apple.eawt (a macOS host API), so that SpecialMacHandler
// compiles on other systems; the program loads SpecialMacHandler only on Mac OS X.
package com.apple.eawt;

/** Stand-in for the macOS application object: it only keeps the handlers it is given. */
public class Application {
  private static Application application;
  private AppReOpenedListener reOpenedListener;
  private AboutHandler aboutHandler;
  private PreferencesHandler preferencesHandler;
  private OpenFilesHandler openFilesHandler;
  private QuitHandler quitHandler;

  public static synchronized Application getApplication() {
    if (application == null)
      application = new Application();
    return application;
  }

  public void addAppEventListener(AppReOpenedListener listener) {
    // Keeps only the last listener given; macOS's Application keeps every listener added.
    reOpenedListener = listener;
  }

  public void setAboutHandler(AboutHandler handler) {
    aboutHandler = handler;
  }

  public void setPreferencesHandler(PreferencesHandler handler) {
    preferencesHandler = handler;
  }

  public void setOpenFileHandler(OpenFilesHandler handler) {
    openFilesHandler = handler;
  }

  public void setQuitHandler(QuitHandler handler) {
    quitHandler = handler;
  }
}
