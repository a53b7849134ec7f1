/*
 * Lays the about text out as a vertical column of Swing components, one per line of the text given
 * to the constructor. createInput reads each line: a marked line becomes a gap or a clickable
 * link, any other line a plain label. The dialog itself comes from DialogBase, with the about
 * caption and a single OK button.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.resource.ResourceBundle;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The about dialog: the lines of the about text, with its marks drawn instead of printed: a line
 * \{P^n} is a gap of n pixels, a line \{L^text^url} a link showing text that opens url.
 */
class AboutDialog extends DialogBase
{
    private final String text;

    AboutDialog(String text)
    {
        super(ResourceBundle.getString("TXT_ABOUT_SHORT_CAPTION"), null,
                new String[] { ResourceBundle.getString("TXT_CMDOK") });
        this.text = text;
    }

    protected JComponent createInput()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (String line : text.split("\n")) {
            // Example: "\{P^8}" loses "\{" and "}" and splits on "^" into "P" and "8"; a line
            // without both marks gives {""} and falls through to a plain label.
            String[] mark = line.startsWith("\\{") && line.endsWith("}")
                    ? line.substring(2, line.length() - 1).split("\\^") : new String[] { "" };
            if (mark[0].equals("P")) {
                panel.add(Box.createVerticalStrut(Integer.parseInt(mark[1])));
            } else if (mark[0].equals("L")) {
                // Copied to a final local so the click listener can reach it.
                final String url = mark[2];
                JLabel link = new JLabel("<html><u>" + mark[1] + "</u></html>");
                link.setForeground(Color.BLUE);
                link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                link.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e)
                    {
                        try {
                            // Any failure, such as no desktop support or a malformed URI, is only
                            // logged at level 2, and the click does nothing else.
                            Desktop.getDesktop().browse(new URI(url));
                        } catch (Exception ex) {
                            FactoryLogger.getLogger().write(2, "APP", "no browser for " + url);
                        }
                    }
                });
                panel.add(link);
            } else {
                // A marked line with a letter other than P or L is shown as it stands.
                panel.add(new JLabel(line));
            }
        }
        return panel;
    }
}
