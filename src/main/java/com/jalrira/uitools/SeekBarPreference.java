package com.jalrira.uitools;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrira.btcameracontrol.R;

/**
 * Preference with a seek bar from 0 to MAX_VALUE. The value is stored as a float under the key.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	// The LED brightness of the controller takes 0..15.
	private static final int MAX_VALUE = 15;

	private float mValue = 0;
	// true: store the value while the bar moves, false: when the user lets it go
	private boolean mSetPrefOnChanged = false;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.seek_bar_preference);
	}

	public void setSetPrefOnChanged(boolean setPrefOnChanged) {
		mSetPrefOnChanged = setPrefOnChanged;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		seekBar.setMax(MAX_VALUE);
		seekBar.setProgress(Math.round(mValue));
		seekBar.setOnSeekBarChangeListener(this);
		mValueText = (TextView) view.findViewById(R.id.seek_bar_value);
		mValueText.setText(String.valueOf(Math.round(mValue)));
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedFloat(mValue) : (Float) defaultValue;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(!fromUser) return;
		mValue = progress;
		mValueText.setText(String.valueOf(progress));
		if(mSetPrefOnChanged) {
			persistFloat(mValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		persistFloat(mValue);
	}
}
