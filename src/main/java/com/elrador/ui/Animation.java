/*
 * Animates shells through periodic runnables registered with RunnableManager. fade moves a shell's
 * alpha in a straight line from one value to another, and resizeAndMove steps its bounds toward a
 * target rectangle. Each runnable fires every 1000 / ANIMATION_FREQUENCY = 33 units and
 * unregisters itself, by the ID held in a one-element array, once its tick count is passed. Fades
 * are tracked per shell in currentFaders, so a new fade cancels the old one; moves are not
 * tracked.
 */
package com.elrador.ui;

import com.elrador.app.RunnableManager;
import com.elrador.util.SafeRunnable;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class Animation {

  public static final int ANIMATION_FREQUENCY = 30;
  public static final int REDRAW_FREQUENCY = 5;

  /**
   * Maps each shell to the ID of its running fader; the entry is removed when that fader finishes
   * or is replaced.
   */
  private static HashMap<Shell, Long> currentFaders = new HashMap<Shell, Long>();

  private static Log log = LogFactory.getLog(Animation.class);

  public static void fade(final Shell shell, final int startAlpha,
      final int endAlpha, int durationMs) {
    // An empty callback lets the fader call onComplete.run() with no null check.
    fade(shell, startAlpha, endAlpha, durationMs, new SafeRunnable() {
      @Override
      public void safeRun() {
      }
    });
  }

  public static void fade(final Shell shell, final int startAlpha,
      final int endAlpha, int durationMs, final SafeRunnable onComplete) {
    if (shell == null || shell.isDisposed()) {
      return;
    }

    // Cancelling the earlier fader first stops two faders from writing alpha to the same shell.
    if (currentFaders.containsKey(shell)) {
      RunnableManager.getInstance().unregisterRunnable(
          currentFaders.get(shell));
      currentFaders.remove(shell);
    }
    shell.setAlpha(startAlpha);
    // Example: 500 ms gives 500 * 30 / 1000 = 15 ticks.
    final int ticks = durationMs * ANIMATION_FREQUENCY / 1000;
    // A one-element array lets the anonymous runnable read an ID that is only known after
    // registration.
    final long[] runnableID = new long[1];

    SafeRunnable fader = new SafeRunnable() {

      int timesRun = 0;

      @Override
      public void safeRun() {
        // timesRun goes from 0 to ticks, so alpha is set ticks + 1 times and the next call stops.
        // A disposed shell also stops the fade, and onComplete still runs.
        if (shell == null || shell.isDisposed() || timesRun > ticks) {
          RunnableManager.getInstance().unregisterRunnable(runnableID[0]);
          currentFaders.remove(shell);
          onComplete.run();
          return;
        }

        // Example: fading 0 to 255 over 15 ticks gives alpha 85 at timesRun 5 (fraction 1/3).
        double fraction = (double) timesRun / ticks;
        int alpha = (int) (startAlpha * (1 - fraction) + endAlpha * fraction);
        shell.setAlpha(alpha);

        timesRun++;
      }
    };

    runnableID[0] = RunnableManager.getInstance().registerRunnable(fader,
        1000 / ANIMATION_FREQUENCY, true);

    currentFaders.put(shell, runnableID[0]);
  }

  public static void resizeAndMove(final Shell shell, final Rectangle finalDimensions, int durationMs, final SafeRunnable redraw, final SafeRunnable finish) {
    // Example: 300 ms gives 9 + 1 = 10 ticks.
    final int ticks = durationMs * ANIMATION_FREQUENCY / 1000 + 1;
    final long[] runnableID = new long[1];

    final Rectangle origRect = shell.getBounds();
    // Steps are rounded up, so a width going from 200 to 405 over 10 ticks moves ceil(20.5) = 21
    // per tick; the clamps below keep it from overshooting.
    final int widthFactor = (int) Math.ceil((double) Math.abs(finalDimensions.width - origRect.width) / ticks);
    final int heightFactor = (int) Math.ceil((double) Math.abs(finalDimensions.height - origRect.height) / ticks);
    final Point location = shell.getLocation();
    final int xToMove = (int) Math.ceil((double) Math.abs(finalDimensions.x - location.x) / ticks);
    final int yToMove = (int) Math.ceil((double) Math.abs(finalDimensions.y - location.y) / ticks);

    SafeRunnable mover = new SafeRunnable() {
      // Starts at 1, so calls 1..ticks move the shell and call ticks + 1 finishes.
      int timesRun = 1;

      @Override
      public void safeRun() {
        // This runs before the finish test, so redraw can also fire on the final call when that
        // call's number is a multiple of 5.
        if (timesRun % REDRAW_FREQUENCY == 0) {
          redraw.run();
        }

        if (timesRun > ticks) {
          RunnableManager.getInstance().unregisterRunnable(runnableID[0]);
          finish.run();
          return;
        }

        Rectangle bounds = shell.getBounds();
        Point currentLocation = shell.getLocation();

        int width, height, x, y;

        // Size direction is fixed by the original bounds, while position direction is decided
        // against the current location on each tick.
        if (finalDimensions.width > origRect.width) {
          width = Math.min(bounds.width + widthFactor, finalDimensions.width);
        }
        else {
          width = Math.max(bounds.width - widthFactor, finalDimensions.width);
        }

        if (finalDimensions.height > origRect.height) {
          height = Math.min(bounds.height + heightFactor, finalDimensions.height);
        }
        else {
          height = Math.max(bounds.height - heightFactor, finalDimensions.height);
        }

        if (finalDimensions.x > currentLocation.x) {
          x = Math.min(currentLocation.x + xToMove, finalDimensions.x);
        }
        else {
          x = Math.max(currentLocation.x - xToMove, finalDimensions.x);
        }

        if (finalDimensions.y > currentLocation.y) {
          y = Math.min(currentLocation.y + yToMove, finalDimensions.y);
        }
        else {
          y = Math.max(currentLocation.y - yToMove, finalDimensions.y);
        }

        Rectangle newBounds = new Rectangle(x, y, width, height);
        log.debug("bounds are: " + newBounds);
        shell.setBounds(newBounds);

        timesRun++;
      }
    };

    runnableID[0] = RunnableManager.getInstance().registerRunnable(mover, 1000 / ANIMATION_FREQUENCY, true);
  }

}
