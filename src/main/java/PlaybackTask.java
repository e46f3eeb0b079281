/**
 * Background loop that asks the owner's movie to load frames every 10 ms while the owner's playing
 * flag stays set; any exception ends it.
 */
final class PlaybackTask extends BackgroundTask
{

  private MovieControl owner;

  PlaybackTask(MovieControl mc)
  {
    super();
    owner = mc;
  }
 
  /**
   * Keep loading movie frames while playback is running.
   */
  @Override
  public final Object compute()
  {
    try
    {
      while(owner.playing)
      {
        owner.movie.loadFrames();

        try
        {
          Thread.sleep(10);
        }
        catch(InterruptedException e) {};
      }
    }
    catch(Exception ignored) { };
    return("");
  }
}
