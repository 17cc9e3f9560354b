/*
 * Builds a PIN entry row: a 1×1 EditText receives the keystrokes while a row of square views shows
 * one filled or placeholder slot per character. setupViews, run from both constructors, reads the
 * length, input type and sizes from resources, adds the EditText first and then the slot views,
 * and attaches the watcher that repaints slots and reports the text. Tapping the row refocuses the
 * EditText and shows the keyboard after a delay. The slot list and the length filter share
 * pinLength, which keeps every slot index the watcher uses inside the list.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class TypeYourPinLayout extends LinearLayout {
    /**
     * Slot views in left-to-right order; index i shows the state of the character at position i.
     */
    List<View> pinViews = new ArrayList<>();
    Context context;
    private int pinLength;
    private EditText pinEdit;
    /**
     * Optional; while it is null, typing only repaints the slots.
     */
    private PinTypedListener pinListener;

    public TypeYourPinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupViews();
    }

    public TypeYourPinLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupViews();
    }

    public void setPinTypedListener(PinTypedListener listener) {
        pinListener = listener;
    }

    private void setupViews() {
        pinLength = getResources().getInteger(R.integer.type_your_pin_lenght);
        int pinInputType = getResources().getInteger(R.integer.type_your_pin_input_type);
        int pinViewMargin = getResources().getDimensionPixelSize(R.dimen.type_your_pin_margins);
        int pinViewHeight = getResources().getDimensionPixelSize(R.dimen.type_your_pin_size);
        int pinViewWidth = getResources().getDimensionPixelSize(R.dimen.type_your_pin_size);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setSize(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The row itself is clickable but not focusable in touch mode, so a tap hands focus to the
        // EditText rather than to the container.
        setOnClickListener(v -> focusAndShowKeyboard());
        setFocusableInTouchMode(false);

        // Setup EditText
        int length = pinLength;
        pinEdit = new EditText(getContext());
        // A one-pixel field stays practically invisible while still able to take focus and receive
        // keyboard input.
        setSize(pinEdit, 1, 1);
        pinEdit.setInputType(pinInputType);
        InputFilter[] filters = new InputFilter[1];
        // Caps input at pinLength characters, so the watcher's size - 1 index never goes past the
        // last slot.
        filters[0] = new InputFilter.LengthFilter(length);
        pinEdit.setFilters(filters);
        addView(pinEdit);
        setupEditTextPinListener(pinEdit);
        focusAndShowKeyboard();

        // Setup pinviews
        for (int i = 1; i <= pinLength; i++) {
            View pinView = new View(getContext());
            setSize(pinView, pinViewWidth, pinViewHeight);
            setPlaceholder(pinView);

            // setSize gave LinearLayout.LayoutParams, which are margin params, so this check
            // passes: every slot gets a left margin and the last also gets a right one. With a
            // length of 4 that makes five margin gaps across the row.
            if(pinView.getLayoutParams() instanceof MarginLayoutParams){
                MarginLayoutParams mlp = (MarginLayoutParams) pinView.getLayoutParams();
                setMargins(pinView, pinViewMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
            }
            boolean isLast = (i == pinLength);
            if (isLast) {
                if(pinView.getLayoutParams() instanceof MarginLayoutParams){
                    MarginLayoutParams mlp = (MarginLayoutParams) pinView.getLayoutParams();
                    setMargins(pinView, mlp.leftMargin, mlp.topMargin, pinViewMargin, mlp.bottomMargin);
                }
            }
            pinViews.add(pinView);
            addView(pinView);
        }
    }

    final void focusAndShowKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (pinEdit != null) {
                pinEdit.requestFocus();
                // The keyboard request runs 500 ms after focus is requested rather than at once;
                // SHOW_IMPLICIT leaves the system free to not show it.
                pinEdit.postDelayed(() -> showKeyboard(imm), 500);
            }
        }
    }

    private void showKeyboard(InputMethodManager imm) {
        imm.showSoftInput(pinEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private static void setSize(final View pView, final int pWidth, final int pHeight) {
        final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(pWidth, pHeight);
        pView.setLayoutParams(params);
    }

    private static void setMargins(final View pView, final int pLeft, final int pTop, final int pRight, final int pBottom) {
        if(pView.getLayoutParams() instanceof MarginLayoutParams){
            MarginLayoutParams p = (MarginLayoutParams) pView.getLayoutParams();
            p.setMargins(pLeft, pTop, pRight, pBottom);
            pView.requestLayout();
        }
    }

    private void setupEditTextPinListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Text length before the current edit, captured in beforeTextChanged so onTextChanged
            // can tell typing from deleting.
            int previousSize = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousSize = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int size = s.length();
                // Growing from 2 to 3 characters stars slot 2; shrinking from 3 to 2 resets slot 2
                // to the placeholder. When the length stays the same, no slot is repainted.
                if (previousSize < size) {
                    pinViews.get(size - 1).setBackground(NetworkUtil.resolveAttrDrawable(context, R.attr.hiddenChatPinStar));
                } else if (previousSize > size) {
                    setPlaceholder(pinViews.get(size));
                }
                // The listener gets the full current text on every change, deletions included.
                if (pinListener != null) {
                    pinListener.onPinTyped(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setPlaceholder(View v) {
        v.setBackground(getResources().getDrawable(R.drawable.hidden_chat_pin_placeholder));
    }

    /**
     * Callback for the typed PIN; it receives the whole entered string each time it changes, not
     * single digits.
     */
    public interface PinTypedListener {
        void onPinTyped(String pin);
    }
}
