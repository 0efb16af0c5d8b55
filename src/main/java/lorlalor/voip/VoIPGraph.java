package lorlalor.voip;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A graph of the jitter of each frame of a stream, with a mark at each frame that did not arrive in sequence.
 */
public class VoIPGraph
{
    /** The key of the sequence marks. */
    private static final String SEQUENCE_KEY = "Out of sequence";

    /** The colour of the jitter line. */
    private static final Color JITTER_COLOR = new Color(0, 64, 192);

    /** The colour of the sequence marks. */
    private static final Color SEQUENCE_COLOR = new Color(224, 0, 0);

    /** The jitter of each frame, in ms. */
    private float[] m_jitters;

    /** Whether each frame arrived in sequence, or null when that is not known. */
    private boolean[] m_sequences;

    /** The most jitter on the scale, in ms. */
    private float m_scale;

    /**
     * Creates a graph.
     * @param jitters the jitter of each frame, in ms.
     * @param sequences whether each frame arrived in sequence; null when not known, and it may be shorter than jitters.
     */
    public VoIPGraph(float[] jitters, boolean[] sequences)
    {
        m_jitters = jitters;
        m_sequences = sequences;
        float max = 0;
        for (int a = 0; a < jitters.length; a++)
        {
            max = Math.max(max, jitters[a]);
        }
        m_scale = 1;
        for (int a = 0; m_scale < max; a++)
        {
            m_scale *= (a % 3 == 1) ? 2.5f : 2;     // 1, 2, 5, 10, 20, 50...
        }
    }

    /**
     * Draws the graph as a GIF image.
     * @param width the image's width.
     * @param height the image's height.
     * @param left true to draw the jitter line against a ms scale on the left axis.
     * @param right true to mark each frame that was not in sequence, with the key on the right.
     * @param xAxisLabel the label under the frame numbers.
     * @return the GIF image, or null when there is nothing to draw.
     */
    public byte[] drawVoIPGraph(int width, int height, boolean left, boolean right, String xAxisLabel)
    {
        int frames = m_jitters.length;
        if (frames == 0 || width < 1 || height < 1)
        {
            return null;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        FontMetrics fm = g.getFontMetrics();
        int x0 = left ? fm.stringWidth(msLabel(m_scale)) + 8 : 8;
        int y0 = fm.getAscent() / 2 + 4;
        int plotWidth = Math.max(1, width - x0 - (right ? fm.stringWidth(SEQUENCE_KEY) + 24 : 8));
        int plotHeight = Math.max(1, height - y0 - 2 * fm.getHeight() - 6);
        int y1 = y0 + plotHeight;

        if (left)
        {
            for (int a = 0; a <= 2; a++)
            {
                float ms = m_scale * a / 2;
                String label = msLabel(ms);
                int y = yOf(ms, y1, plotHeight);
                g.setColor(Color.lightGray);
                g.drawLine(x0, y, x0 + plotWidth, y);
                g.setColor(Color.black);
                g.drawString(label, x0 - 4 - fm.stringWidth(label), y + fm.getAscent() / 2);
            }
        }
        if (right)
        {
            g.setColor(SEQUENCE_COLOR);
            for (int a = 0; m_sequences != null && a < Math.min(frames, m_sequences.length); a++)
            {
                if (!m_sequences[a])
                {
                    g.drawLine(xOf(a, x0, plotWidth), y0, xOf(a, x0, plotWidth), y1);
                }
            }
            int keyX = x0 + plotWidth + 8;
            g.fillRect(keyX, y0, 8, 8);
            g.setColor(Color.black);
            g.drawString(SEQUENCE_KEY, keyX + 12, y0 + 8);
        }
        if (left)
        {
            g.setColor(JITTER_COLOR);
            for (int a = 0; a < frames; a++)
            {
                int b = Math.max(0, a - 1);
                g.drawLine(xOf(b, x0, plotWidth), yOf(m_jitters[b], y1, plotHeight), xOf(a, x0, plotWidth), yOf(m_jitters[a], y1, plotHeight));
            }
        }

        g.setColor(Color.black);
        g.drawLine(x0, y0, x0, y1);
        g.drawLine(x0, y1, x0 + plotWidth, y1);
        int ticks = Math.min(frames - 1, Math.max(1, plotWidth / 60));
        for (int a = 0; a <= ticks; a++)
        {
            int frame = ticks == 0 ? 0 : a * (frames - 1) / ticks;
            int x = xOf(frame, x0, plotWidth);
            g.drawLine(x, y1, x, y1 + 3);
            g.drawString("" + frame, x - fm.stringWidth("" + frame) / 2, y1 + 3 + fm.getAscent());
        }
        g.drawString(xAxisLabel, x0 + (plotWidth - fm.stringWidth(xAxisLabel)) / 2, y1 + 5 + fm.getHeight() + fm.getAscent());
        g.dispose();

        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        try
        {
            return ImageIO.write(image, "gif", gif) ? gif.toByteArray() : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Gets the x position of a frame.
     * @param frame the frame number.
     * @param x0 the left edge of the plot.
     * @param plotWidth the width of the plot.
     * @return the x position.
     */
    private int xOf(int frame, int x0, int plotWidth)
    {
        return x0 + (m_jitters.length == 1 ? 0 : frame * plotWidth / (m_jitters.length - 1));
    }

    /**
     * Gets the y position of a jitter, held within the scale.
     * @param ms the jitter in ms.
     * @param y1 the bottom edge of the plot.
     * @param plotHeight the height of the plot.
     * @return the y position.
     */
    private int yOf(float ms, int y1, int plotHeight)
    {
        return y1 - Math.round(Math.max(0, Math.min(ms, m_scale)) / m_scale * plotHeight);
    }

    /**
     * Gets the label of a point on the ms scale.
     * @param ms the jitter in ms.
     * @return the label, such as 2.5 ms or 10 ms.
     */
    private static String msLabel(float ms)
    {
        return (ms == (int) ms ? "" + (int) ms : "" + ms) + " ms";
    }
}
