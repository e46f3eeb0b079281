import javax.swing.JTextArea;

public abstract class FitTask
{
  protected JTextArea textArea;
  protected ProgressBar owner;
  protected dataFrame frame;
  protected SqCalib calib;
  protected boolean finished=false;
  protected int parameterIndex=0;
  protected boolean done=false;

  public FitTask(dataFrame datadoc_point, SqCalib calibprop_point,
                 JTextArea textArea_, ProgressBar owner_)
    {
      calib=calibprop_point;
      frame=datadoc_point;
      textArea=textArea_;
      owner=owner_;
    }
  
  
  protected final void markFinished()
    { finished=true; }

  
  public abstract void run();
  
  
  public final boolean isDone()
    { return done; }
  
  
  protected final void varyParameter(fitModel model, int index)
    {
      parameterIndex=index;
      // A negative index is still recorded, but no parameter is set to vary.
      if (parameterIndex>=0) model.setParmVaried(parameterIndex, true);
    }

  
  private boolean active=false;
  

  /**
   * Drops the references to the UI and the data, so a finished task does not keep them alive.
   */
  public final void release()
    {
      textArea=null;
      owner=null;
      frame=null;
      calib=null;
    }
}
