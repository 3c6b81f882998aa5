package com.jalrira.uitools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrira.btcameracontrol.R;

/**
 * Number with - and + buttons. The buttons step through min..max and wrap around at the ends.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private View mDecrement;
	private View mIncrement;
	private TextView mText;
	private int mMin = 0;
	private int mMax = 99;
	private int mCurrent = 0;
	private OnChangedListener mListener;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mDecrement = findViewById(R.id.picker_decrement);
		mIncrement = findViewById(R.id.picker_increment);
		mText = (TextView) findViewById(R.id.picker_text);
		mDecrement.setOnClickListener(this);
		mIncrement.setOnClickListener(this);
		mText.setText(String.valueOf(mCurrent));
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	/**
	 * The current value is moved into the new range when it lies outside.
	 */
	public void setRange(int min, int max) {
		mMin = min;
		mMax = max;
		setCurrent(Math.max(min, Math.min(max, mCurrent)));
	}

	/**
	 * Sets the value without calling the listener.
	 */
	public void setCurrent(int current) {
		mCurrent = current;
		mText.setText(String.valueOf(current));
	}

	public int getCurrent() {
		return mCurrent;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mDecrement.setEnabled(enabled);
		mIncrement.setEnabled(enabled);
		mText.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		int newVal = mCurrent + ((v == mIncrement) ? 1 : -1);
		if(newVal > mMax) newVal = mMin;
		if(newVal < mMin) newVal = mMax;
		int oldVal = mCurrent;
		if(newVal == oldVal) return;
		setCurrent(newVal);
		notifyChange(oldVal, newVal);
	}

	/**
	 * Called after the user changed the value.
	 */
	protected void notifyChange(int oldVal, int newVal) {
		if(mListener != null) {
			mListener.onChanged(this, oldVal, newVal);
		}
	}
}
