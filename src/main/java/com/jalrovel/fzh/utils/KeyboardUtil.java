/*
 * Edits one EditText from an on-screen KeyboardView that switches between a letter layout
 * (english) and a number layout (figure). The constructor builds both Keyboard objects once. The
 * listener writes each key at the cursor, and the done or cancel key hides the view, just as
 * hideKeyboard does.
 */
package com.jalrovel.fzh.utils;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.jalrovel.fzh.R;

/**
 * 搜索界面自带键盘：figure（数字）与 english（字母）两套键盘，按键直接编辑 EditText。
 */
public class KeyboardUtil {
	/**
	 * Any key that sends -7 clears the whole field instead of inserting text.
	 */
	public static final int KEYCODE_CLEAR = -7;// 清空
	private KeyboardView keyboardView;
	private Keyboard letterKeyboard;// 字母键盘
	private Keyboard numberKeyboard;// 数字键盘
	private EditText editText;
	/**
	 * Flipped by the mode-change key; it picks which of the two layouts is shown.
	 */
	private boolean isNumberKeyboard;// 是否数字键盘

	public KeyboardUtil(Activity act, Context ctx, EditText edit, boolean isNumberKeyboard) {
		this.editText = edit;
		this.isNumberKeyboard = isNumberKeyboard;
		letterKeyboard = new Keyboard(ctx, R.xml.english);
		numberKeyboard = new Keyboard(ctx, R.xml.figure);
		keyboardView = (KeyboardView) act.findViewById(R.id.keyboard_view);
		keyboardView.setKeyboard(isNumberKeyboard ? numberKeyboard : letterKeyboard);
		keyboardView.setEnabled(true);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(listener);
	}

	private OnKeyboardActionListener listener = new OnKeyboardActionListener() {
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			Editable editable = editText.getText();
			int start = editText.getSelectionStart();
			// getSelectionStart returns -1 when the field has no cursor, so the insert point falls
			// back to the end of the text.
			if (start < 0) {
				start = editable.length();
			}
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				// Deletes the character before the cursor; at position 0 or on empty text nothing
				// happens.
				if (editable.length() > 0 && start > 0) {
					editable.delete(start - 1, start);
				}
			} else if (primaryCode == KEYCODE_CLEAR) {
				editable.clear();
			} else if (primaryCode == Keyboard.KEYCODE_CANCEL || primaryCode == Keyboard.KEYCODE_DONE) {
				hideKeyboard();
			} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
				isNumberKeyboard = !isNumberKeyboard;
				keyboardView.setKeyboard(isNumberKeyboard ? numberKeyboard : letterKeyboard);
			} else {
				// Any other code is inserted at the cursor as a single char, e.g. 49 inserts '1'.
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}

		@Override
		public void onText(CharSequence text) {
			Editable editable = editText.getText();
			int start = editText.getSelectionStart();
			// Same end-of-text fallback as onKey, for keys that send a whole string.
			editable.insert(start < 0 ? editable.length() : start, text);
		}

		// Press, release and the swipe callbacks are not used.
		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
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

	public void showKeyboard() {
		if (keyboardView.getVisibility() != View.VISIBLE) {
			keyboardView.setVisibility(View.VISIBLE);
		}
	}

	public void hideKeyboard() {
		if (keyboardView.getVisibility() == View.VISIBLE) {
			keyboardView.setVisibility(View.GONE);
		}
	}
}
