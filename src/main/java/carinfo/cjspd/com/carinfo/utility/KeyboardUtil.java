/*
 * Drives a custom KeyboardView that types plate numbers into one EditText. It uses the province
 * keyboard while the cursor is at the start and the letter/digit keyboard everywhere else. Each
 * key edits the text at the cursor and then chooses the layout again, so deleting back to the
 * start brings the province keys back. hideSoftInputMethod keeps the system keyboard from
 * appearing as well, and showKeyboard and hideKeyboard only toggle the view's visibility.
 */
package carinfo.cjspd.com.carinfo.utility;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import carinfo.cjspd.com.carinfo.R;

/**
 * 车牌键盘：第一位是省份简称键盘，之后是字母数字键盘
 */
public class KeyboardUtil {

    private Activity activity;
    private EditText editText;
    private KeyboardView keyboardView;
    private Keyboard provinceKeyboard;
    private Keyboard letterKeyboard;

    public KeyboardUtil(Activity activity, EditText editText, KeyboardView keyboardView) {
        this.activity = activity;
        this.editText = editText;
        this.keyboardView = keyboardView;
        provinceKeyboard = new Keyboard(activity, R.xml.province);
        letterKeyboard = new Keyboard(activity, R.xml.qwerty);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        // Field initializers run before the constructor body, so listener is already set here.
        keyboardView.setOnKeyboardActionListener(listener);
        // Picks the starting layout from the current cursor position.
        selectKeyboard();
    }

    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            Editable editable = editText.getText();
            int start = editText.getSelectionStart();
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // Removes the one character left of the cursor and does nothing at position 0; a
                // selected range is not removed as a whole.
                if (start > 0) {
                    editable.delete(start - 1, start);
                }
            } else if (primaryCode == Keyboard.KEYCODE_DONE) {
                hideKeyboard();
                return;
            } else {
                // Each key code is inserted as a single char, so the keyboard XML codes must be
                // the characters' Unicode values; a cursor of -1 inserts at 0.
                editable.insert(Math.max(start, 0), String.valueOf((char) primaryCode));
            }
            selectKeyboard();
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };

    /**
     * 光标在开头时用省份键盘，否则用字母数字键盘
     */
    private void selectKeyboard() {
        // A cursor of 0 or -1 counts as the start; after one province character is typed the
        // cursor is 1, so the letter layout is used.
        Keyboard keyboard = editText.getSelectionStart() <= 0 ? provinceKeyboard : letterKeyboard;
        if (keyboardView.getKeyboard() != keyboard) {
            keyboardView.setKeyboard(keyboard);
        }
    }

    /**
     * 不弹出系统输入法
     */
    public void hideSoftInputMethod() {
        // setShowSoftInputOnFocus is available from API 21; older versions use TYPE_NULL to keep
        // the system keyboard away instead.
        if (Build.VERSION.SDK_INT >= 21) {
            editText.setShowSoftInputOnFocus(false);
        } else {
            editText.setInputType(InputType.TYPE_NULL);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void showKeyboard() {
        selectKeyboard();
        keyboardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        keyboardView.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }
}
