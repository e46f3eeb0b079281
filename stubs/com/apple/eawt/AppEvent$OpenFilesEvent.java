// Stand-in for Apple's macOS Java extension com.apple.eawt (a macOS host API), so that SpecialMacHandler
// compiles on other systems; the program loads SpecialMacHandler only on Mac OS X.
package com.apple.eawt;

import java.util.List;

/** Stand-in for the macOS open-files event; named with the nested class's binary name. */
public class AppEvent$OpenFilesEvent {
  private final List files;

  public AppEvent$OpenFilesEvent(List files) {
    this.files = files;
  }

  public List getFiles() {
    return files;
  }
}
