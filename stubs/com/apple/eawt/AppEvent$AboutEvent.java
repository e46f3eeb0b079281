// Stand-in for Apple's macOS Java extension com.apple.eawt (a macOS host API), so that SpecialMacHandler
// compiles on other systems; the program loads SpecialMacHandler only on Mac OS X.
package com.apple.eawt;

/** Stand-in for the macOS AboutEvent event; named with the nested class's binary name. */
public class AppEvent$AboutEvent {
}
