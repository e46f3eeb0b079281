/*
 * Base for fit jobs: it holds the data frame, calibration, result text area and progress bar, and
 * leaves the fitting itself to runFit. Subclasses call markFinished when done, and release drops
 * the four references once the task is over.
 */
import javax.swing.JTextArea;

public abstract class FitTask
{
  protected JTextArea resultArea;
  protected ProgressBar progressBar;
  protected dataFrame frame;
  protected SqCalib calib;
  protected boolean finished=false;
  protected int stageParameter=0;
  protected boolean done=false;

  public FitTask(dataFrame datadoc_point, SqCalib calibprop_point,
                 JTextArea textArea_, ProgressBar owner_)
    {
      calib=calibprop_point;
      frame=datadoc_point;
      resultArea=textArea_;
      progressBar=owner_;
    }
  
  
  /**
   * Sets both flags together; isDone reports only done.
   */
  protected final void markFinished()
    { finished=true; done=true; }

  
  public abstract void runFit();
  
  
  /** Runs the fit; the calibration wizard's optimize step. */
  public final void optimize()
    { runFit(); }
  
  
  public final boolean isDone()
    { return done; }
  
  
  protected final void setStageParameter(fitModel model, int index)
    {
      stageParameter=index;
      // A negative index records the stage but marks no parameter as varied.
      if (stageParameter>=0) model.setParmVaried(stageParameter, true);
    }

  
  /** Set by cancel(); the fit loops return when they see it. */
  protected volatile boolean cancelled=false;
  
  
  public final void cancel()
    { cancelled=true; }
  

  public final void release()
    {
      resultArea=null;
      progressBar=null;
      frame=null;
      calib=null;
    }
}
