// Stand-in for the Nokia UI API's FullCanvas, which no registry serves here: only what GameCanvas uses,
// a Canvas that takes the whole screen. It is compiled into the jar so that MicroEmulator finds it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, it lacks the soft-key constants, and addCommand does not throw
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
