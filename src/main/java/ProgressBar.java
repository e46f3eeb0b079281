/*
 * Thin panel that draws a percentage as a bar. The part up to value percent of the width is filled
 * in blue, and the rest in light blue.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

public final class ProgressBar extends JPanel
{
   private int value = 0;
   private Color fillColor = new Color( 0, 0, 255 );
   private Color backgroundColor = new Color( 200, 200, 255 );

   public ProgressBar()
   { setPreferredSize( new Dimension( 200, 5 ) ); }

   public ProgressBar( int width, int height )
   { setPreferredSize( new Dimension( width, height ) ); }

   @Override
   public void paint( Graphics g )
   {
      Graphics2D g2d = ( Graphics2D ) g;
      Dimension d = getSize();
      int h = d.height;
      int w = d.width;
      g2d.setPaint( fillColor );
      // Integer division truncates; for example, value 50 on a 201-pixel width fills 10050 / 100 =
      // 100 pixels.
      int f = value * w / 100;
      g2d.fill( new Rectangle( 0, 0, f, h ) );
      g2d.setPaint( backgroundColor );
      g2d.fill( new Rectangle( f, 0, w - f, h ) );
   }

   public void setValue( int k )
   {
      // Values outside 0 to 100 are ignored; the previous value stays and no repaint happens.
      if ( k < 0 || k > 100 ) return;
      value = k;
      repaint();
   } //setValue

}//class ProgressBar
