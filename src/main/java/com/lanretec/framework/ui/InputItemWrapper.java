package com.lanretec.framework.ui;

/**
 * One input field of a DialogInput. Types: 1 free text and 4 phone number (value a String),
 * 8 single choice (value the value of the chosen Choice; the initial value preselects the
 * matching choice). After OK the edited value is in value.
 */
public class InputItemWrapper
{
    public static class Choice
    {
        public String text;
        public Object value;

        public Choice(String text, Object value)
        {
            this.text = text;
            this.value = value;
        }
    }

    public final int type;
    public final String label;
    public final Choice[] choices;
    public Object value;

    public InputItemWrapper(int type, String label, Choice[] choices, Object value)
    {
        this.type = type;
        this.label = label;
        this.choices = choices;
        this.value = value;
    }

    public InputItemWrapper(int type, String label, String value)
    {
        this(type, label, null, value);
    }
}
