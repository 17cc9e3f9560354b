package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * Stand-in for the SuperNova emoji library (not served): the emoji button opens a panel of emoji
 * that types into the text field, and the listener hears when the keyboard or the panel opens.
 */
public class EmojIconActions {
    private static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE09", "\uD83D\uDE22",
            "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDE4F", "\uD83C\uDF89", "\u2764", "\uD83D\uDD25"};

    public interface KeyboardListener {
        void onKeyboardOpen();
    }

    private final Context context;
    private final View rootView;
    private final EditText editText;
    private final ImageView emojiButton;
    private KeyboardListener listener;
    private PopupWindow panel;

    public EmojIconActions(Context context, View rootView, EditText editText, ImageView emojiButton) {
        this.context = context;
        this.rootView = rootView;
        this.editText = editText;
        this.emojiButton = emojiButton;
    }

    /** The keyboard opens when the text field takes focus. */
    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                listener.onKeyboardOpen();
            }
        });
    }

    /** The emoji button opens the panel, or closes it when it is open. */
    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(v -> {
            if (panel != null && panel.isShowing()) {
                panel.dismiss();
                return;
            }
            GridView grid = new GridView(context);
            grid.setNumColumns(6);
            grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, EMOJI));
            grid.setOnItemClickListener((parent, view, position, id) ->
                    editText.getText().insert(Math.max(editText.getSelectionStart(), 0), EMOJI[position]));
            panel = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            panel.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            if (listener != null) {
                listener.onKeyboardOpen();
            }
        });
    }
}
