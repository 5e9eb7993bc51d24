/*
 * Exercises the applet without a host window by building it, calling init(), and feeding
 * actionPerformed synthetic ActionEvents whose source picks the button or field pressed. After
 * each run, paint() draws into an offscreen image, and exact-colour pixel counts in fixed regions
 * check the traces, ticks, legend and readouts. Helpers walk the component tree to reach the
 * fields and checkboxes in the order they were added. Applet fields such as s2, dtime1, dtime2,
 * iiss and msen2 are read only after a draw. One test launches AppletFrame.main and looks up its
 * frame.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Drives the applet as AppletFrame joins it; AWT needs a display, so run under Xvfb. */
class NygrentableTest
{
    /** Trace colours, in the order of the checkboxes. */
    static final Color[] COLOURS = {Color.red, new Color(12, 100, 12), Color.blue, Color.gray,
        new Color(234, 161, 0), Color.magenta, new Color(128, 128, 0), Color.cyan,
        new Color(213, 240, 133), new Color(141, 21, 255), new Color(159, 21, 63),
        new Color(235, 48, 68), new Color(128, 109, 48)};

    /** A new applet, after init() and a press of Start. */
    static nygrentable started()
    {
        // Built without a frame, unlike AppletFrame; pressing butt as Start switches its label to
        // Reset.
        nygrentable applet = new nygrentable();
        applet.init();
        press(applet, applet.butt);
        return applet;
    }

    static void press(nygrentable applet, Object source)
    {
        // Only the source selects the action; the command string is left empty.
        applet.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    }

    static BufferedImage draw(nygrentable applet)
    {
        // Matches the preferred size AppletFrame sets, so pixel coordinates agree with the
        // on-screen layout.
        BufferedImage image = new BufferedImage(600, 270, BufferedImage.TYPE_INT_RGB);
        applet.paint(image.getGraphics());
        return image;
    }

    /**
     * Both bounds are inclusive and colours must match exactly, so blended pixels are not counted;
     * column 45 from y 209 to 214 holds 6 pixels.
     */
    static int count(BufferedImage image, Color colour, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                if (image.getRGB(x, y) == colour.getRGB()) n++;
        return n;
    }

    /** Inside the plot's blue border. */
    static int inPlot(BufferedImage image, Color colour)
    {
        // Keeps one pixel inside the border on every side, so the border itself is never counted.
        return count(image, colour, 1, 31, 372, 239);
    }

    /**
     * Depth-first in component order; the container passed in is searched but never added itself.
     */
    static <T> List<T> find(Container container, Class<T> type, List<T> found)
    {
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) find((Container) c, type, found);
        }
        return found;
    }

    /** The S1, S2 and time fields, in that order. */
    static List<TextField> fields(nygrentable applet)
    {
        return find(applet, TextField.class, new ArrayList<>());
    }

    static List<String> texts(nygrentable applet)
    {
        List<String> texts = new ArrayList<>();
        for (TextField field : fields(applet)) texts.add(field.getText());
        return texts;
    }

    /**
     * With the defaults these come to 63.59 for di and 220.58 for apd.
     */
    static double di(nygrentable applet) { return applet.s2 - applet.dtime1; }

    static double apd(nygrentable applet) { return applet.dtime2 - applet.s2; }

    @Test
    void startOpensOneWindowWithTheAppletAndEmptyAxes()
    {
        // The loop below keeps only a visible frame holding just the applet, so frames opened by
        // other tests are skipped.
        AppletFrame.main(new String[0]);
        Frame frame = null;
        for (Frame f : Frame.getFrames())
            if (f.isVisible() && f.getComponentCount() == 1 && f.getComponent(0) instanceof nygrentable)
                frame = f;
        assertNotNull(frame);
        nygrentable applet = (nygrentable) frame.getComponent(0);
        assertEquals("Start", applet.butt.getLabel());
        assertEquals(List.of("20", "320", "650"), texts(applet));
        List<Checkbox> boxes = find(applet, Checkbox.class, new ArrayList<>());
        assertEquals(13, boxes.size());
        // Only checkv starts ticked.
        for (Checkbox box : boxes) assertEquals(box == applet.checkv, box.getState());
        BufferedImage image = draw(applet);
        assertEquals(0, inPlot(image, Color.red));
        assertTrue(inPlot(image, Color.white) > 300);
        frame.dispose();
    }

    @Test
    void startDrawsTheVoltageTraceAndTicks()
    {
        nygrentable applet = started();
        assertEquals("Reset", applet.butt.getLabel());
        BufferedImage image = draw(applet);
        assertTrue(inPlot(image, Color.red) > 300);
        // S1 and S2 ticks stand at x = 35 + s/2 on the time axis.
        assertEquals(6, count(image, Color.white, 45, 209, 45, 214));
        assertEquals(6, count(image, Color.white, 195, 209, 195, 214));
        // Equals the default time field of 650.
        assertEquals(650, applet.iiss);

        // An empty field keeps its last value and does not stop Start.
        nygrentable blank = new nygrentable();
        blank.init();
        // The other fields keep their defaults.
        fields(blank).get(0).setText("");
        press(blank, blank.butt);
        assertEquals("Reset", blank.butt.getLabel());
        assertTrue(inPlot(draw(blank), Color.red) > 300);
    }

    @Test
    void apdAndDiAreMeasuredOnlyWhenS1HasRepolarised()
    {
        nygrentable applet = started();
        BufferedImage image = draw(applet);
        assertEquals(63.59, di(applet), 0.01);
        assertEquals(220.58, apd(applet), 0.01);
        // The two readouts sit right of x = 270, in bands at y 43 to 56 and 63 to 76.
        assertTrue(count(image, Color.yellow, 270, 43, 372, 56) > 0);
        assertTrue(count(image, Color.magenta, 270, 63, 372, 76) > 0);

        // With S2 at 150 the replot is expected to leave msen2 short of 3 and to draw neither
        // readout colour.
        fields(applet).get(1).setText("150");
        press(applet, applet.butp);
        image = draw(applet);
        assertNotEquals(3, applet.msen2);
        assertEquals(0, inPlot(image, Color.yellow));
        assertEquals(0, inPlot(image, Color.magenta));
    }

    @Test
    void enterInAFieldRedoesTheRunWithTheNewInputs()
    {
        nygrentable applet = started();
        List<TextField> fields = fields(applet);
        fields.get(1).setText("400");
        fields.get(2).setText("1400");
        // Using the time field as source stands for Enter there.
        press(applet, fields.get(2));
        draw(applet);
        assertEquals(1950, applet.iiss);
        // Moving S2 from 320 to 400 raises di by exactly 80, from 63.59 to 143.59.
        assertEquals(143.59, di(applet), 0.01);
    }

    @Test
    void replotDrawsExactlyTheTickedTracesWithTheirLegend()
    {
        nygrentable applet = started();
        List<Checkbox> boxes = find(applet, Checkbox.class, new ArrayList<>());
        applet.checkv.setState(false);
        // Passing null works here because the tests build no item event.
        applet.itemStateChanged(null);
        press(applet, applet.butp);
        // Baseline for pixels of each colour that appear with no trace ticked, such as ticks and
        // legend text.
        BufferedImage none = draw(applet);
        for (int k = 0; k < boxes.size(); k++)
        {
            // Ticks box k alone; the COLOURS index matches the box order.
            for (Checkbox box : boxes) box.setState(box == boxes.get(k));
            applet.itemStateChanged(null);
            press(applet, applet.butp);
            BufferedImage image = draw(applet);
            // The ticked colour must add more than 300 pixels over the baseline, and no other
            // colour may rise above it.
            for (int j = 0; j < COLOURS.length; j++)
                if (j == k)
                    assertTrue(inPlot(image, COLOURS[j]) > inPlot(none, COLOURS[j]) + 300, boxes.get(k).getLabel());
                else
                    assertTrue(inPlot(image, COLOURS[j]) <= inPlot(none, COLOURS[j]), boxes.get(k).getLabel());
            // The legend swatch is looked for at x 80 to 105 in the top band.
            assertTrue(count(image, COLOURS[k], 80, 43, 105, 56) > 0, "legend " + boxes.get(k).getLabel());
        }
    }

    @Test
    void resetPutsBackTheDefaults()
    {
        nygrentable applet = started();
        List<TextField> fields = fields(applet);
        fields.get(0).setText("50");
        fields.get(1).setText("500");
        fields.get(2).setText("1400");
        press(applet, applet.butp);
        // An unreadable S2 is put in before Reset to show that Reset ignores the field text.
        fields.get(1).setText("x");
        press(applet, applet.butt);
        assertEquals("Reset", applet.butt.getLabel());
        assertEquals(List.of("20", "320", "650"), texts(applet));
        draw(applet);
        assertEquals(650, applet.iiss);
        assertEquals(63.59, di(applet), 0.01);
    }

    @Test
    void dataListsThePlottedPointsAndClosesOnItsOwn()
    {
        nygrentable applet = started();
        draw(applet);
        // butd opens a DataWin listing the plotted points.
        press(applet, applet.butd);
        DataWin window = null;
        for (Frame f : Frame.getFrames())
            if (f instanceof DataWin && f.isVisible()) window = (DataWin) f;
        assertNotNull(window);
        assertEquals("Data", window.getTitle());
        String[] rows = window.dataTA.getText().split("\n");
        assertEquals(650, rows.length);
        // Rows split on three spaces; the first column of the first row is -74.25 and the second
        // column of row 649 is 650.0.
        assertEquals(-74.25, Double.parseDouble(rows[0].split("   ")[0]), 0.01);
        assertEquals(650.0, Double.parseDouble(rows[649].split("   ")[1]), 0.01);
        // The window handles closing by itself, so it is no longer displayable afterwards.
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        assertFalse(window.isDisplayable());
    }
}
