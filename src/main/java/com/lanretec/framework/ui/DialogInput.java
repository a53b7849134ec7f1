/*
 * Builds the input part of a DialogBase for one InputItemWrapper and writes the edited value back
 * to it. DialogBase.show calls createInput once while building the dialog, and commit runs only
 * for result 0, so commit reads whichever of choiceList or field createInput made.
 */
package com.lanretec.framework.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * A dialog editing one InputItemWrapper: a text field for types 1 and 4 (4 takes only phone
 * number characters), a choice list for type 8. OK (result 0) writes the value back.
 */
public class DialogInput extends DialogBase
{
    private final InputItemWrapper input;
    private JTextField field;
    private JList<String> choiceList;

    public DialogInput(String title, InputItemWrapper input, String okText, String cancelText)
    {
        super(title, input.label, new String[] { okText, cancelText });
        this.input = input;
    }

    protected JComponent createInput()
    {
        if (input.type == 8) {
            String[] texts = new String[input.choices.length];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = input.choices[i].text;
            }
            choiceList = new JList<String>(texts);
            choiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // At most six rows show; for example 10 choices give 6 visible rows and the scroll
            // pane scrolls the other 4, while 3 choices give 3 rows.
            choiceList.setVisibleRowCount(Math.min(texts.length, 6));
            // The loop does not stop at a match, so with several equal choice values the last one
            // stays selected; with no match nothing is selected.
            for (int i = 0; i < texts.length; i++) {
                if (input.value != null && input.value.equals(input.choices[i].value)) {
                    choiceList.setSelectedIndex(i);
                }
            }
            return new JScrollPane(choiceList);
        }
        // Every type other than 8 gets a text field, so value must then be a String or null, or
        // this cast throws ClassCastException.
        field = new JTextField((String)input.value, 16);
        if (input.type == 4) {
            field.addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e)
                {
                    if ("0123456789+*#".indexOf(e.getKeyChar()) < 0) {
                        e.consume();
                    }
                }
            });
        }
        return field;
    }

    protected void commit()
    {
        if (choiceList != null) {
            int i = choiceList.getSelectedIndex();
            // With no selection, value keeps what it was.
            if (i >= 0) {
                input.value = input.choices[i].value;
            }
        } else if (field != null) {
            input.value = field.getText();
        }
    }
}
