import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stands in for the applet viewer, which Java 17 no longer has: opens a window holding the
 * applet, then calls init() and start() as a host would.
 */
public class AppletFrame
{
    public static void main(String[] args)
    {
        Frame frame = new Frame("nygrentable");
        nygrentable applet = new nygrentable();
        // Wide enough that the plot (x 0..373) and the check panel on the right do not overlap.
        applet.setPreferredSize(new Dimension(600, 270));
        frame.add(applet);
        applet.init();
        applet.start();
        frame.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    // Closing the window ends the whole JVM, not only this frame, so the program
                    // stops when its one window goes.
                    System.exit(0);
                }
            });
        // pack() sizes the frame from the applet's preferred size, so it must come after
        // setPreferredSize and add.
        frame.pack();
        frame.setVisible(true);
    }
}
