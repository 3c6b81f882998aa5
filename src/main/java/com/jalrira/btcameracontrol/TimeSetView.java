/*
 * Compound view with hour, minute and second pickers that shows a time of day held as a single
 * count of seconds. setTime splits a second count across the three pickers and getTime adds them
 * back together. Any picker change calls onChange, which reports the recombined total to the
 * registered listener.
 */
package com.jalrira.btcameracontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrira.uitools.NumberPicker2;

public class TimeSetView extends LinearLayout implements NumberPicker2.OnChangedListener{

	private OnChangeListener mChangeListener;
	private NumberPicker2 mHourPicker;
	private NumberPicker2 mMinutePicker;
	private NumberPicker2 mSecondPicker;
	private Context mContext;
	
	public interface OnChangeListener{
		public void onChange(TimeSetView time, int value);
	}
	public void setOnChangeListener(OnChangeListener l){
		mChangeListener = l;
	}
	
	public TimeSetView(Context context) {
		this(context, null);
	}
	public TimeSetView(Context context, AttributeSet attr) {
		this(context, attr, 0);		
	}


	/**
	 * defStyleAttr is accepted but not passed to super. The pickers come from view_time_set and
	 * are ranged 0–23, 0–59 and 0–59, so totals run from 0 to 86399.
	 */
	public TimeSetView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		mChangeListener = null;
		mHourPicker = null;
		mMinutePicker = null;
		mSecondPicker = null;
		mContext = null;
		
		mContext = context;
		// Viewのインフレート
		LayoutInflater inflater =
		    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_time_set, this, true);

		mHourPicker = (NumberPicker2)findViewById(R.id.hour_picker);
		mMinutePicker = (NumberPicker2)findViewById(R.id.minute_picker);
		mSecondPicker = (NumberPicker2)findViewById(R.id.second_picker);
		
		mHourPicker.setRange(0, 23);
		mHourPicker.setOnChangedListener(this);
		mMinutePicker.setRange(0, 59);
		mMinutePicker.setOnChangedListener(this);
		mSecondPicker.setRange(0, 59);
		mSecondPicker.setOnChangedListener(this);		
	}

	/**
	 * このViewのコントロールを有効無効にする
	 * @param bEnable True:有効 false:無効
	 */
	@Override
	public void setEnabled(boolean bEnable){
		// Along with the pickers, the three labels found by id in the inflated layout are enabled
		// or greyed.
		mHourPicker.setEnabled(bEnable);
		mMinutePicker.setEnabled(bEnable);
		mSecondPicker.setEnabled(bEnable);
		TextView tv;
		tv = (TextView) findViewById(R.id.textViewHour);
		tv.setEnabled(bEnable);
		tv = (TextView) findViewById(R.id.textViewMinute);
		tv.setEnabled(bEnable);
		tv = (TextView) findViewById(R.id.textViewSecond);
		tv.setEnabled(bEnable);			
	}
	
	/**
	 * 時刻の設定
	 * @param sec 時刻の秒数
	 */
	public void setTime(int sec){
		// Example: 3725 gives hour 1, minute (3725 - 3600) / 60 = 2 and second 5. An input of
		// 86400 or more gives an hour above 23, outside the hour picker's range.
		int hour = sec/3600;
		int minute = (sec - (hour*3600))/60;
		int second = sec - (hour*3600) - (minute*60);		
		mHourPicker.setCurrent(hour);
		mMinutePicker.setCurrent(minute);
		mSecondPicker.setCurrent(second);
	}

	/**
	 * 現在の時刻の取得
	 * @return 現在時刻を秒換算で返す
	 */
	public int getTime(){
		return mHourPicker.getCurrent()*3600
				+ mMinutePicker.getCurrent()*60
				+ mSecondPicker.getCurrent();
	}

	@Override
	public void onChange(int value) {
		if(mChangeListener !=  null){
			mChangeListener.onChange(this, getTime());
		}
	}

}
