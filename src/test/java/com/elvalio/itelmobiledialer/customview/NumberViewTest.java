/*
 * Checks that NumberView inserts at the caret or over a selection, and deletes one character
 * before the caret or the whole selection.
 */
package com.elvalio.itelmobiledialer.customview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberViewTest {

    @Test
    public void keysGoInAtTheCursorAndDeleteTakesTheCharBeforeItOrTheSelection() {
        NumberView view = new NumberView(RuntimeEnvironment.getApplication(), null);
        view.setText("1234");
        view.setSelection(2);
        // The caret sits at 2 in "1234", so the 9 goes between 2 and 3 and the caret moves past
        // it; deleteChar then removes that 9.
        view.insertText("9");
        assertEquals("12934", view.getText().toString());
        view.deleteChar();
        assertEquals("1234", view.getText().toString());
        view.setSelection(1, 3);
        // The selection from 1 to 3 covers "23", which the 0 replaces.
        view.insertText("0");
        assertEquals("104", view.getText().toString());
        view.setSelection(0, 3);
        view.deleteCharacter();
        assertEquals("", view.getText().toString());
        // Deleting with empty text leaves it empty.
        view.deleteChar();
        assertEquals("", view.getText().toString());
    }
}
