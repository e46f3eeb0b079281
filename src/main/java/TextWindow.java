/*
 * Read-only, line-wrapping text window with absolute (null) layout. showText sizes the window to
 * fit its text and then replaces the whole contents. Width comes from the widest line: 1.15 times
 * the measured pixel width, plus 2, plus 40 of padding. Height is (line count + 2) times the font
 * height, plus 80.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

final class TextWindow extends DataWindow {

  private JTextArea textArea;
  /**
   * Pixels added to the text width to get the window width.
   */
  private static int widthPadding = 40; //extra space outside text on right
  private static int heightPadding = 80; //extra space above and below text
  private int lineCount;
  private int columns;
  private int height;
  private int width;
  private JPanel contentPanel;
  private int locationX;
  private int locationY;


  //  --- Constructor ---
  public TextWindow(int width, int height, int columns, int lines, int locationX, int locationY, String title, String textString) {
    this.locationX = locationX;
    this.locationY = locationY;
    setTitle(title);

    lineCount = 0;
    this.columns = 0;
    int initialWidth = this.width = 0;
    int initialHeight = this.height = 0;

    //Set up the text area
    textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setFont(FontSet.plainFontMedium);
    //--- Layout the Frame ---
    Container cPane = getContentPane();
    // A null layout means every component is placed by resizeComponents with explicit bounds.
    cPane.setLayout(null);

    contentPanel = new JPanel();
    contentPanel.setLayout(null);

    contentPanel.add(textArea);
    cPane.add(contentPanel);
    cPane.setBackground(Color.white);
    resizeComponents(initialWidth, initialHeight);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    showText(textString);

  }


  //  --- Private methods ---
  //  --- resizeComponents ---
  private void resizeComponents(final int width, final int height) {
    final int textWidth = width-widthPadding;
    final int textHeight =height-heightPadding;

    textArea.setBounds(0,0,textWidth,textHeight);

    // The panel is inset 30 pixels from the left and top of the content pane.
    contentPanel.setBounds(30,30,textWidth,textHeight);

    //bind components to the entire frame
    setBounds(locationX, locationY, width, height);

  }


  //  === public methods ===
  //  --- showText ---
  public final void showText(String text) {
    int nextLines = lineCount;
    int newHeight = height;
    int newWidth = width;

    double fontCorrect = 1.15;
    FontMetrics fontM = getFontMetrics(FontSet.plainFontMedium);
    // StringTokenizer merges consecutive newlines, so blank lines are not counted toward the
    // height.
    StringTokenizer tokenizer = new StringTokenizer(text, "\n" );
    int tokenCount = tokenizer.countTokens();

    for (int i=0; i<tokenCount; i++) {
      // For example, a line measuring 200 pixels becomes 232, which needs a 272-pixel window.
      int textWidth = (int)(fontCorrect * fontM.stringWidth(tokenizer.nextToken())) + 2;
      if ( textWidth > newWidth-widthPadding) {
        newWidth = textWidth + widthPadding;
      }
    }
    if (nextLines < tokenCount) {
      nextLines = tokenCount;
    }

    // Two extra lines of room. For example, 3 lines with a 16-pixel font height give 80, so the
    // window is 160 high.
    nextLines += 2;
    int nextHeight = nextLines*fontM.getHeight();
    //Find new window height
    if (nextHeight > newHeight-heightPadding) {
      newHeight = nextHeight + heightPadding;
    }

    //resize components for new width and height
    resizeComponents(newWidth, newHeight);

    //Show new text
    textArea.selectAll();
    textArea.replaceSelection(text);

  }


}// end of TextWindow class
