/*
 * Subclass that inherits all of its screensaver behaviour unchanged.
 */
package com.google.apps.dots.android.app.screensaver;

public class Screensaver extends com.google.apps.dots.android.currents.screensaver.Screensaver {

}
