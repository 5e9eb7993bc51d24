/*
 * Opens a fixed-size, read-only AWT window listing paired values, one pair per line.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DataWin extends Frame {

    TextArea dataTA;

    DataWin(float[] fx, float[] fy, int n)
    {
        addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                { 
                    // Closing hides the frame, then disposes it to release its native resources.
                    setVisible(false);
                    dispose();
                }
            });

        dataTA = new TextArea(25, 100);
        dataTA.setEditable(false);
        
        // The loop includes n, so both arrays need n+1 entries; n=3 writes four lines, each with y
        // before x.
        for(int i=0; i<=n; i++) 
            dataTA.append(fy[i] + "   " + fx[i] + "\n");
        setSize(new Dimension(210, 250)); 
        setLocation(620, 500);
        setTitle("Data");
        setResizable(false);
        add(dataTA);
        setVisible(true);
    }

}
