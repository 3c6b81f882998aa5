package com.jalrira.uitools;

import android.content.Context;
import android.util.AttributeSet;

/**
 * NumberPicker whose listener receives only the new value.
 */
public class NumberPicker2 extends NumberPicker {

	public interface OnChangedListener {
		void onChange(int value);
	}

	private OnChangedListener mChangedListener;

	public NumberPicker2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		mChangedListener = listener;
	}

	@Override
	protected void notifyChange(int oldVal, int newVal) {
		super.notifyChange(oldVal, newVal);
		if(mChangedListener != null) {
			mChangedListener.onChange(newVal);
		}
	}
}
