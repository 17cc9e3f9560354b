package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dial pad's number field. The pad's own keys type into it, so no soft keyboard opens; a key
 * replaces the selection or goes in at the cursor.
 */
public class NumberView extends EditText {
    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    /**
     * Without a cursor yet, the text goes at the end.
     */
    public void insertText(String text) {
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (end < 0) {
            start = end = getText().length();
        }
        getText().replace(start, end, text);
    }

    /**
     * Removes the selection, or else the character before the cursor (the last one when the field
     * has no cursor yet).
     */
    public void deleteChar() {
        Editable text = getText();
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (end < 0) {
            start = end = text.length();
        }
        if (start != end) {
            text.delete(start, end);
        } else if (start > 0) {
            text.delete(start - 1, start);
        }
    }

    public void deleteCharacter() {
        deleteChar();
    }
}
