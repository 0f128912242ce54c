import java.util.TimerTask;

/**
 * Timer task that drives the game's update-render loop by repainting
 * the canvas at regular intervals.
 */
final class RepaintTask extends TimerTask {

  private RatsGameCanvas canvas;

  /**
   * Creates a new RepaintTask for the given game canvas.
   */
  RepaintTask(RatsGameCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * Called by the Timer to update canvas state and flush rendering.
   */
  public final void run() {
    // Updating before flushing makes each flushed frame show this tick's state.
    canvas.update();
    canvas.flushGraphics();
  }

}
