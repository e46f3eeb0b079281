import java.awt.Event;
import java.awt.GraphicsConfiguration;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class CloseKeyFrame
    extends JFrame
{
    // Frame that hides itself when the close accelerator key is
    // pressed.

    private Action closeAction;

    public CloseKeyFrame()
    {
        super();
        initCloseKey();
    }

    public CloseKeyFrame(GraphicsConfiguration config)
    {
        super(config);
        initCloseKey();
    }

    public CloseKeyFrame(String name)
    {
        super(name);
        initCloseKey();
    }

    public CloseKeyFrame(String name, GraphicsConfiguration config)
    {
        super(name, config);
        initCloseKey();
    }

    private void initCloseKey()
    {
        JComponent contents = (JComponent) getContentPane();

        // Command-W on Macs, Ctrl-W elsewhere.
        closeAction = new CloseKeyAction(this,
                "Close", null, "This is the close key", new Integer(KeyEvent.VK_W));

        // os.name is compared exactly. Any other value, including another Mac name, gets the Ctrl
        // key.
        boolean isMac = System.getProperty("os.name").equals("Mac OS X");
        int modifier = 0;
        if (isMac)
        {
            modifier = Event.META_MASK;
        }
        else
        {
            modifier = Event.CTRL_MASK;
        }
        String key = "close";
        // The binding is on the content pane's focused-component input map, which also keeps the
        // pane in the focus cycle, and on its ancestor-of-focused-component input map, so the key
        // works while focus is in the content pane or any component inside it.
        contents.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_W, modifier), key);
        contents.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, modifier), key);
        contents.getActionMap().put(key, closeAction);

    }
}
