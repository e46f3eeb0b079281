/*
 * Drives playback for a MovieControl: it writes the next frame to the image panel and sleeps out
 * the rest of the frame delay, until playing is cleared or any exception ends the loop.
 */
import java.util.Date;

final class FrameTask extends BackgroundTask
{
  private MovieControl owner;

  FrameTask(MovieControl mc)
  {
    super();
    owner = mc;
  }

  /**
   * Show the movie frames one after another, waiting the frame delay
   * between them, until playback stops.
   */
  @Override
  public final Object compute()
  {
    try
    {
      long time1, time2, delay;
      while (true)
      {
        // Integer division: with 10 temp files and maxFrames 5, a single playback stops once
        // frameCount reaches 50.
        if ((!owner.continuous) && (int)(owner.movie.frameCount / owner.movie.tempFiles.size()) >= owner.maxFrames)
          owner.playing = false;

        if (owner.playing == false) break;

        time1 = (new Date()).getTime();
        boolean didLoad = owner.movie.writeFrame(owner.mainFrame.getImagePanel());
        time2 = (new Date()).getTime();

        if(owner.continuous)
          owner.frameDelay = owner.frameRates[owner.frameRateBox.getSelectedIndex()];

        // A 100 ms delay with a 30 ms write sleeps 70 ms.
        delay = owner.frameDelay - (time2 - time1);
        if (!didLoad) delay = 5;
        if (delay > 0 )
        {
          try
          {
            Thread.sleep(delay);
          }
          catch(InterruptedException ignored) { };
        }
      }
    }
    catch(Exception ignored) { };
    return("");
  }
}
