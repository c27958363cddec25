package net.calromex.ipc.wel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Tab-like button whose text colour shows whether it is the chosen one: regularColor while
 * enabled, selectedColor while disabled (the disabled button is the selected tab). Both colours
 * come from the layout's button attributes.
 */
public class TextButton extends Button {

	private int regularColor;	// 可点击时的文字颜色
	private int selectedColor;	// 选中(禁用)时的文字颜色

	public TextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Unset attributes fall back to black (regular) and red (selected).
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.button);
		regularColor = a.getColor(R.styleable.button_regularColor, Color.BLACK);
		selectedColor = a.getColor(R.styleable.button_selectedColor, Color.RED);
		a.recycle();
		// the colours were not known yet when the superclass applied android:enabled
		updateTextColor();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Updated after super, so isEnabled() already returns the new state.
		super.setEnabled(enabled);
		updateTextColor();
	}

	private void updateTextColor() {
		setTextColor(isEnabled() ? regularColor : selectedColor);
	}
}
