/*
 * A window whose buttons start a new movie, add the current false-color image as a frame, play the
 * frames back, stop playback and save the movie to a file. Clicks only set request flags;
 * initCloseKey runs the pending requests in a fixed order and clears them. Playback runs on two
 * background tasks, PlaybackTask loading frames and FrameTask writing them to the image panel,
 * which share the package-visible fields playing, movie, frameDelay, maxFrames, continuous,
 * frameRates and frameRateBox with this window. stopPlayback clears playing, cancels and awaits
 * both tasks and restores the image; new, add, play and save also write batch commands through the
 * main frame.
 */
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public final class MovieControl extends DataWindow implements ActionListener
{

  private GridPanel      gridPanel;

  private TooltipButton newButton;
  private TooltipButton addFrameButton;
  private TooltipButton playButton;
  private TooltipButton stopButton;
  private TooltipButton saveButton;

  /**
   * Set by actionPerformed and consumed by initCloseKey, which runs the matching action and then
   * clears all five.
   */
  private boolean newRequested        = false;
  private boolean addFrameRequested   = false;
  private boolean playRequested       = false;
  private boolean stopRequested       = false;
  private boolean saveRequested       = false;

  /**
   * flag that a playback thread is active, stopPlayback turns it off
   */
  boolean         playing             = false;

  MovieFrameBuffer movie;

  ValueComboBox    frameRateBox;
  /**
   * Milliseconds per frame, in the same order as the frameRateBox entries, so the selected index
   * looks up the delay; index 1 is 100 ms, 10 frames per second.
   */
  int[]            frameRates = {50, 100, 200, 500, 1000, 2000, 5000, 10000};

  private BackgroundTask    frameTask;
  private BackgroundTask  playbackTask;

  private StyledLabel    bufferLabel;
  /**
   * Counts only frames the buffer reported as written; newMovie sets it back to 0.
   */
  private int            framesInBuffer = 0;

  /**
   * Set through setFrameDelay except in continuous playback, where FrameTask copies the selected
   * frameRates entry each frame; either way it stays within 20 to 30000 ms.
   */
  long            frameDelay;
  /**
   * Frame limit for a single playback, checked by FrameTask only when continuous is false.
   */
  int              maxFrames;
  boolean             continuous;

  private boolean      disposed = false;

  /**
   * The constructor.
   */
  public MovieControl(dataFrame frame)
  {
    super("Movie Control",  new Point(600, 130), new Dimension(450, 220),
       1, true, "Movie", frame, true, true);

    gridPanel = new GridPanel(0.0, 0.0, 17, 17);
    InfoPopupMenu helpMenu = new InfoPopupMenu(gridPanel, "Movie", "cm_movie.html");

    gridPanel.setBounds(0, 0, 450, 220);

    /*
     * Top row introduction
     */
    gridPanel.addComponentAtPosition(GridPanel.createSpacer(), 0, 0);
    gridPanel.addComponentAtPositionAndWidth(new StyledLabel(
       "This window allows you to make a movie of successive false "+
       "color images."), 1, 0, 8);

    /*
     * Row1 => new movie    addFrame
     */
    newButton = new TooltipButton("New Movie", "Click to initialize a new movie.");
    newButton.addActionListener(this);
    gridPanel.addComponentAtPositionAndWidth(newButton, 1, 1, 1);
    newButton.addMouseListener(helpMenu);

    addFrameButton = new TooltipButton("Add Frame", "Click to add current false "+
       "color image.");
    addFrameButton.addActionListener(this);
    addFrameButton.addMouseListener(helpMenu);
    gridPanel.addComponentAtPositionAndWidth(addFrameButton, 2, 1, 1);

    /*
     * Row 2  =>   play       stop     save
     */
    playButton = new TooltipButton("Play", "Click to play the movie you made.");
    playButton.addActionListener(this);
    playButton.addMouseListener(helpMenu);
    gridPanel.addComponentAtPositionAndWidth(playButton, 1, 2, 1);

    stopButton = new TooltipButton("Stop",  "Stop playing movie");
    stopButton.addActionListener(this);
    stopButton.addMouseListener(helpMenu);
    gridPanel.addComponentAtPositionAndWidth(stopButton, 2, 2, 1);

    saveButton = new TooltipButton("Save", "Save movie in avi file");
    saveButton.addActionListener(this);
    saveButton.addMouseListener(helpMenu);
    gridPanel.addComponentAtPositionAndWidth(saveButton, 3, 2, 1);

    gridPanel.setWeight(1.0, 0.0);

    gridPanel.addComponentAtPosition(GridPanel.createSpacer(), 5, 1);
    gridPanel.addComponentAtPosition(GridPanel.createSpacer(), 6, 1);
    gridPanel.addComponentAtPosition(GridPanel.createSpacer(), 7, 1);
    gridPanel.addComponentAtPosition(GridPanel.createSpacer(), 8, 1);

    /*
     * Row 3  =>   frame rate selection
     */
    StyledLabel frameRateLabel = new StyledLabel("Set frame rate for  display");
    String tip = "L = nominal time per frame (msec), R = frames/sec";
    frameRateLabel.setToolTipText(tip);
    gridPanel.addComponentAtPositionAndWidth(frameRateLabel,1,3,2);
    frameRateLabel.addMouseListener(helpMenu);

    frameRateBox = new ValueComboBox();
    // Each entry shows the delay and the rate 1000/delay, e.g. "L = 200 R = 5.0".
    for (int i = 0; i < frameRates.length; i++)
      frameRateBox.addItem("L = " + new Integer(frameRates[i]).toString() +
         " R = " + new Double( 1000. / (1. * frameRates[i])));
    frameRateBox.setSelectedIndex(1);
    frameRateBox.setToolTipText(tip);
    frameRateBox.addMouseListener(helpMenu);

    gridPanel.addComponentAtPositionAndWidth(frameRateBox,3,3,1);

    /*
     * Row 4 => information about total number of frames in movie buffer
     */
    bufferLabel = new StyledLabel(" ", "Number of frames that will be displayed during the movie");
    bufferLabel.addMouseListener(helpMenu);
    updateBufferLabel();
    gridPanel.addComponentAtPositionAndWidth(bufferLabel, 1, 4, 2);

    gridPanel.addSpaceAtBottomRight();
    getContentPane().add(gridPanel);
  }

  private void updateBufferLabel()
  {
    bufferLabel.setText("Frames in Buffer = "+framesInBuffer);
  }

  /**
   * Handle action button events.
   */
  @Override
  public final void actionPerformed(ActionEvent e)
  {
    Object o = e.getSource();

    // Clicks only record a request; repeated clicks before the next initCloseKey count once.
    if (o == newButton)         { newRequested       = true;  return; }
    else if (o == addFrameButton)    { addFrameRequested  = true;  return; }
    else if (o == playButton)        { playRequested      = true;  return; }
    else if (o == stopButton)        { stopRequested      = true;  return; }
    else if (o == saveButton)        { saveRequested      = true;  return; }
  }

  /**
   * Carry out the requests queued by the buttons.
   */
  public final void initCloseKey()
  {
    if(disposed) return;
    if ((newRequested) || (addFrameRequested) || (playRequested) ||
        (stopRequested) || (saveRequested))
      mainFrame.resetTimer();

    // Order matters: new and add in the same pass put the frame into the fresh buffer, and play
    // followed by stop in one pass ends the playback just started. Play here is continuous at the
    // selected rate, and save prompts for a file.
    if (newRequested)      newMovie();
    if (addFrameRequested) addFrame();
    if (playRequested)     play(true, -1, -1);
    if (stopRequested)     stopPlayback();
    if (saveRequested)     saveMovie(-1, null);

    newRequested = addFrameRequested = playRequested = stopRequested = saveRequested = false;
  }

  /**
   *   new Movie
   */
  public final void newMovie()
  {
    mainFrame.writeToBatch("INITIALIZEMOVIE");

    /*
     * stop, delete created frames, and start a new buffer
     */
    if(movie != null) 
    {
      // Playback stops before dispose so neither task is left using the buffer being released.
      stopPlayback();
      movie.dispose();
    }
    movie = new MovieFrameBuffer();
    movie.reset();

    framesInBuffer = 0;
    updateBufferLabel();
  }

  /**
   * addFrame
   */
  public final void addFrame()
  {
    /*
     * create a movie first if there is none
     */
    if (movie == null) newMovie();

    // When no movie existed, newMovie above has already written INITIALIZEMOVIE, so this command
    // follows it.
    mainFrame.writeToBatch("ADDMOVIEFRAME");
    // Stopping first restores the image panel when a file is loaded, so the frame is taken from
    // the current image rather than a playback frame.
    stopPlayback();

    boolean didWrite = movie.addFrame(mainFrame.getImagePanel());

    if (didWrite)
      framesInBuffer++;
    updateBufferLabel();
  }

  /**
   *  stopPlayback - this should not destroy the current movie
   */
  public final void stopPlayback()
  {
    /*
     * stop the playback timer, if it is running
     */
    playing = false;
    // Clearing playing first lets both task loops end on their next check; without a movie only
    // the flag is cleared.
    if (movie == null) return;

    if ( frameTask != null )
    {
      frameTask.cancel();
      frameTask.waitForCompletion();
    }
    frameTask = null;

    if ( playbackTask != null)
    {
      playbackTask.cancel();
      playbackTask.waitForCompletion();
    }
    playbackTask = null;

    /*
     * clean up the current image display
     */
    WaxsSession sqData = mainFrame.getSqData();
    if (sqData.fileLoaded) mainFrame.getImagePanel().restoreImage();
   
    movie.clearCache();
  }

  /**
   *   Save the movie into an avi file; asks the user for the
   *   file name when none is given.
   */
  public final String saveMovie(int rate, String fileName)
  {
    if(movie == null)
    {
      String sNoCreated = "No movie created";
      mainFrame.showRedLog(sNoCreated);
      return sNoCreated;
    }

    stopPlayback();

    // The chosen rate also becomes frameDelay for later playback; e.g. a rate of 200 gives 5.0
    // fps, and 10 is raised to 20, giving 50 fps.
    if(rate < 0)
      setFrameDelay(frameRates[frameRateBox.getSelectedIndex()]);
    else
      setFrameDelay(rate);

    double  fps = 1000.0 / frameDelay;
    String saveFailed = "Save Movie Failed";

    if (! movie.isReady())
    {
      mainFrame.showRedLog(saveFailed);
      return saveFailed;
    }

    // A null name asks the user through a save dialog that shows the estimated file size;
    // cancelling counts as a failure.
    if (fileName == null)
    {
      /*
       * prompt user for destination
       */
      JPanel sizePanel = new JPanel();
      sizePanel.setLayout (new GridLayout(6, 1));
      sizePanel.add(new StyledLabel("File size will be about "));
      sizePanel.add(new StyledLabel(movie.getSizeText()));

      FileDialogHelper fileChooser = mainFrame.getSqFile();

      if (!fileChooser.saveFileSimple("Saving movie...", sizePanel, "movie", ".avi"))
      {
        mainFrame.showRedLog(saveFailed);
        return saveFailed;
      }
      fileName = fileChooser.getSelectedFilePath();
    }

    if (!movie.saveAsStack(fps, fileName))
    {
      mainFrame.showRedLog(saveFailed);
      return saveFailed;
    }
    String sSaved = "Saved Movie";

    mainFrame.showLog(sSaved);
    mainFrame.writeToBatch("SAVEMOVIE " +
           frameRates[frameRateBox.getSelectedIndex()] + "  \"" +
           fileName + "\" ");  // # frames/sec = 1000 / frame rate (msec)

    return sSaved;
  }

  /*
   *  subroutines
   */
  private void setFrameDelay(int rate)
  {
    // -1 becomes 100 and so skips the lower bound, 0 or 5 becomes 20, and 50000 becomes 30000.
    frameDelay = rate;
    if (frameDelay < 0 )      frameDelay = 100;
    if (frameDelay < 20 )     frameDelay = 20;
    if (frameDelay > 30000 )  frameDelay = 30000;
  }

  /**
   * Replay images in the temporary files
   */
  public final void play(boolean infiniteMovie, int row, int col)
  {
    // row and col are used only for a single playback, as the delay in ms and the frame limit.
    continuous = infiniteMovie;

    if( ! continuous) 
    {
      setFrameDelay(row);

      maxFrames = col;
      // -1 gives 5, 0 gives 1 and 40000 gives 32767.
      if (maxFrames < 0 )       maxFrames = 5;
      if (maxFrames <= 0 )      maxFrames = 1;
      if (maxFrames > 32767 )   maxFrames = 32767;
    }
    else setFrameDelay(frameRates[frameRateBox.getSelectedIndex()]);

    mainFrame.writeToBatch("PLAYMOVIE " + frameRates[frameRateBox.getSelectedIndex()] +" 5");

    // The batch command is written even when nothing can be played, also before any movie exists.
    if (movie == null || !movie.hasFrames()) return;

    // stopPlayback clears playing, so playing must be set true after it and before the tasks
    // start, or both loops would end at once.
    stopPlayback();
    movie.rewind();
    playing = true;

    playbackTask = new PlaybackTask(this);
    playbackTask.start();

    frameTask = new FrameTask(this);
    frameTask.start();

    /*
     * Check to see if we want a single movie, and wait for the frameTask to end
     */
    if ( ! continuous)
    {
      // A single playback blocks the caller until FrameTask reaches maxFrames and clears playing,
      // which in turn ends PlaybackTask; continuous playback returns at once and runs until
      // stopPlayback.
      frameTask.waitForCompletion();
      playbackTask.waitForCompletion();
    }
  }

  /**
   * Release the movie and the window contents.
   */
  public final void shutdown()
  {
    // Runs only once; playback stops before the movie is disposed, and the window drops its
    // references afterwards.
    if(disposed) return;
    disposed = true;

    stopPlayback();
    if (movie != null) movie.dispose();
    movie = null;

    gridPanel.removeAll();
    gridPanel = null;

    mainFrame = null;
    gridPanel = null;
    frameTask = null;
    playbackTask = null;
  }
}
