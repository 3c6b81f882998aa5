/*
 * Runs an interval timer that fires a series of camera exposures after a start delay. The exposure
 * length, interval, shot count and noise-reduction choice come from pickers on a tabbed screen,
 * and each picker keeps a summary text in step. The shutter button starts a TimerExposureTask,
 * whose background loop polls the clock and publishes commands to the UI thread. Exposures are
 * actually started there through the activity's CameraCtrlInterface. Settings are saved through
 * BTCameraRemoteSettingActivity in onPause and restored in onResume. Base-class callbacks
 * recompute which controls are enabled from the current controller and exposure status.
 */
package com.jalrira.btcameracontrol;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalrira.uitools.NumberPicker2;

import java.util.ArrayList;

public class TimerCtrlFragment extends CameraUIFragment {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "TimerCtrlFragment";

	/**
	 * Bundle key for the selected tab index. It is written in onSaveInstanceState and read back in
	 * onViewCreated.
	 */
	private static final String CURRENT_TAB_KEY = "current_tab_key";
	
	private AppCompatActivity mParentActivity = null;
	private Handler mHandler = null;
	
	private TabHost mTimerTabHost = null;
	private TimeSetView mTimeSetDelay = null;
	private TimeSetView mTimeSetExposure = null;
	private TimeSetView mTimeSetInterval = null;
	private NumberPicker2 mNumberPickerExposureCount = null;
	/**
	 * Holds the delay, exposure, interval and count pickers in that order. Position i here matches
	 * position i in mTextViewExposureInfo, and showTimerInfoOnView(int) depends on that pairing.
	 */
	private ArrayList<View> mTimeSetViews = null;
    private CheckBox mCheckBoxExposureUnlimited = null;
	
	private TextView mTextViewDelayTime = null;
	private TextView mTextViewExposureTime = null;
	private TextView mTextViewIntervalTime = null;
	private TextView mTextViewExpousreCount = null;
	/**
	 * Summary text views in the same order as mTimeSetViews. This stays null when the layout has
	 * no delay summary view, and showTimerInfoOnView then does nothing.
	 */
	private ArrayList<TextView> mTextViewExposureInfo = null;
    private ArrayList<TextView> mTextViewExposureInfoTitle = null;
	private ToggleButton mToggleNR = null;
	private Button mShutterButton = null;
	private TextView mTextViewShootingCount = null;
	/**
	 * Shots counted in the current run. It is written on the UI thread and read by the task's
	 * background loop, hence volatile.
	 */
	private volatile int mCurrentExposureCount = 0;
    
	private static final int MIN_EXPOSURE_COUNT = 1;
	/**
	 * Bounds of the count picker. Unlimited mode bypasses this range by sending Integer.MAX_VALUE
	 * to the task.
	 */
	private static final int MAX_EXPOSURE_COUNT = 399;
    
    private TimerExposureTask mExposureTask = null;
    
    /**
     * A task object can outlive its run, so its running flag is checked as well as the reference.
     */
    private boolean isExposureTaskRunning() {
        return ((mExposureTask != null) && mExposureTask.mIsRunning);
    }
	
	/**
	 * The fragment must be created here, because onCreate reads "id" from the arguments and would
	 * fail on a fragment built without them.
	 */
	public static TimerCtrlFragment newInstance(int id) {
		TimerCtrlFragment frag = new TimerCtrlFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The fragment instance survives activity re-creation, so the running task and its fields
		// persist while the views are rebuilt by setupViews.
		this.setRetainInstance(true);
        Log.i(LOG_TAG, "TimerCtrlFragment onCreate");
		
		mThisCtrlID = getArguments().getInt("id");
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParentActivity = (AppCompatActivity)activity;
        mHandler = new Handler();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mParentActivity = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The tab is saved only when the layout had a tab host. On restore, getInt falls back to
        // 0, the first tab, if the key is missing.
        int currentTab = 0;
        if(mTimerTabHost != null) {
            currentTab = mTimerTabHost.getCurrentTab();
            outState.putInt(CURRENT_TAB_KEY, currentTab);
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "TimerCtrlFragment onCreateView");
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_timer_camera_ctrl, container, false);
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		setupViews(view);
        
        // setupViews has just added the four tabs, so the saved index can be applied now.
        if(savedInstanceState != null && mTimerTabHost != null) {
            int currentTab = savedInstanceState.getInt(CURRENT_TAB_KEY);
            mTimerTabHost.setCurrentTab(currentTab);
        }
	}
	
	/**
	 * Returns false without touching any view when the activity is already detached. Otherwise it
	 * binds every widget, fills both parallel lists and builds the optional tabs.
	 */
	private boolean setupViews(View root) {
        if(mParentActivity == null) {
            Log.w(LOG_TAG, "Parent Activity is already detached(1)");
            return false;
        }
        mTimeSetDelay = (TimeSetView)root.findViewById(R.id.timer_delay_set_view);
		mTimeSetDelay.setOnChangeListener(mTimeSetOnChangeListener);
		mTimeSetExposure = (TimeSetView)root.findViewById(R.id.timer_exposure_set_view);
		mTimeSetExposure.setOnChangeListener(mTimeSetOnChangeListener);
		
		mTimeSetInterval = (TimeSetView)root.findViewById(R.id.timer_interval_set_view);
		mTimeSetInterval.setOnChangeListener(mTimeSetOnChangeListener);
		
		mNumberPickerExposureCount = (NumberPicker2) root.findViewById(R.id.timer_exposure_count_set_view);
        mNumberPickerExposureCount.setOnChangedListener(new NumberPicker2.OnChangedListener() {
            
            @Override
            public void onChange(int newCount) {
                showTimerInfoOnView(mNumberPickerExposureCount);
                setCurrentExposureCountOnView();
            }
        });
		mNumberPickerExposureCount.setRange(MIN_EXPOSURE_COUNT, MAX_EXPOSURE_COUNT);
		
        // The lists are reused across view re-creation of the retained fragment. Clearing them
        // drops views from a previous layout before the new ones are added.
        if(mTimeSetViews == null) {
            mTimeSetViews = new ArrayList<View>();
        }
        mTimeSetViews.clear();
        
        mTimeSetViews.add(mTimeSetDelay);
        mTimeSetViews.add(mTimeSetExposure);
        mTimeSetViews.add(mTimeSetInterval);
        mTimeSetViews.add(mNumberPickerExposureCount);
		
        mCheckBoxExposureUnlimited = (CheckBox)root.findViewById(R.id.timer_exposure_count_unlimited_view);
        mCheckBoxExposureUnlimited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showTimerInfoOnView(mNumberPickerExposureCount);
                setCurrentExposureCountOnView();
                // The count picker is greyed out while unlimited is checked. setAllUIsEnable keeps
                // that rule when it re-enables everything.
                mNumberPickerExposureCount.setEnabled(!isChecked);
            }
        });
		
        mTextViewDelayTime = (TextView)root.findViewById(R.id.text_delay_time);
        mTextViewExposureTime = (TextView)root.findViewById(R.id.text_exposure_time);
        mTextViewIntervalTime = (TextView)root.findViewById(R.id.text_interval_time);
        mTextViewExpousreCount = (TextView)root.findViewById(R.id.text_exposure_count);
		// The summary list is built only when the layout contains the delay summary view.
		if(mTextViewDelayTime != null) {
            if(mTextViewExposureInfo == null) {
                mTextViewExposureInfo = new ArrayList<TextView>();
            }
            mTextViewExposureInfo.clear();
            
            mTextViewExposureInfo.add(mTextViewDelayTime);
            mTextViewExposureInfo.add(mTextViewExposureTime);
            mTextViewExposureInfo.add(mTextViewIntervalTime);
            mTextViewExposureInfo.add(mTextViewExpousreCount);
		}
        if(mTextViewExposureInfoTitle == null) {
            mTextViewExposureInfoTitle = new ArrayList<TextView>();
        }
        mTextViewExposureInfoTitle.clear();
        
        mTextViewExposureInfoTitle.add((TextView)root.findViewById(R.id.title_delay_time));
        mTextViewExposureInfoTitle.add((TextView)root.findViewById(R.id.title_exposure_time));
        mTextViewExposureInfoTitle.add((TextView)root.findViewById(R.id.title_interval_time));
        mTextViewExposureInfoTitle.add((TextView)root.findViewById(R.id.title_count_time));
        
        mToggleNR = (ToggleButton)root.findViewById(R.id.timer_toggle_nr);
		mTextViewShootingCount = (TextView)root.findViewById(R.id.text_shooting_count);
		mShutterButton = (Button)root.findViewById(R.id.timer_toggle_exposure);
		
		mShutterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same button both starts and stops a run, chosen by whether the task's loop
				// is still running.
				if(!isExposureTaskRunning()) {
					int delay = mTimeSetDelay.getTime();
					int exposure = mTimeSetExposure.getTime();
					int interval = mTimeSetInterval.getTime();
					int count = mNumberPickerExposureCount.getCurrent();
                    // In unlimited mode the count becomes Integer.MAX_VALUE, so the loop's count
                    // check never ends the run in practice.
                    if(mCheckBoxExposureUnlimited.isChecked()) count = Integer.MAX_VALUE;
					boolean useNR = mToggleNR.isChecked();
                    // With noise reduction, each shot occupies twice the exposure time. For
                    // example, exposure 30 s with NR needs an interval of at least 60 s, so 59
                    // only shows the "too short" toast.
                    if(interval < (useNR ? exposure * 2 : exposure)) {
                        Toast.makeText(mParentActivity, R.string.timer_interval_tooshort, Toast.LENGTH_SHORT).show();
                    } else {
                        mExposureTask = new TimerExposureTask(delay, exposure, interval, count, useNR);
                        // executeOnExecutor exists only from API 11. From then on, plain execute()
                        // runs tasks serially, so the pool keeps this long-lived loop from
                        // blocking other AsyncTasks.
                        if(Build.VERSION.SDK_INT <= 10) {
                            mExposureTask.execute();
                        } else {
                            mExposureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
				} else {
					// The exposure in progress is stopped only if this fragment is the current
					// controller. Otherwise another control owns the camera.
					if(mCurrentControler == mThisCtrlID) {
					    CameraCtrlInterface ifs = (CameraCtrlInterface)mParentActivity;
                        ifs.stopExposure(mThisCtrlID);
					}
                    // The task is stopped by clearing its running flag. The loop exits within
                    // about 100 ms, and onPostExecute then resets the button and enable state,
                    // because cleanupView is true.
                    mExposureTask.abort(true);
				}
			}
		});
		
		// The tab host is optional in the layout. When it is missing, mTimerTabHost stays null,
		// and saving and restoring the tab is skipped.
		TabHost host = (TabHost)root.findViewById(R.id.timer_tab_host);
		if(host == null) {
			mTimerTabHost = null;
		} else {
            LayoutInflater linf = (LayoutInflater)mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            host.setup();
            
            TabHost.TabSpec tab_delay = host.newTabSpec("tab_timer_delay");
            View tabView = linf.inflate(R.layout.tab_view, null);
            ((TextView)tabView.findViewById(R.id.tab_label)).setText(R.string.button_timer_delay);
            tab_delay.setIndicator(tabView);
            tab_delay.setContent(R.id.tab_timer_delay);
            host.addTab(tab_delay);
            
            TabHost.TabSpec tab_exposure = host.newTabSpec("tab_timer_exposure");
            tabView = linf.inflate(R.layout.tab_view, null);
            ((TextView)tabView.findViewById(R.id.tab_label)).setText(R.string.button_timer_exposure);
            tab_exposure.setIndicator(tabView);
            tab_exposure.setContent(R.id.tab_timer_exposure);
            host.addTab(tab_exposure);
            
            TabHost.TabSpec tab_interval = host.newTabSpec("tab_timer_interval");
            tabView = linf.inflate(R.layout.tab_view, null);
            ((TextView)tabView.findViewById(R.id.tab_label)).setText(R.string.button_timer_interval);
            tab_interval.setIndicator(tabView);
            tab_interval.setContent(R.id.tab_timer_interval);
            host.addTab(tab_interval);
            
            TabHost.TabSpec tab_count = host.newTabSpec("tab_timer_exposure_count");
            tabView = linf.inflate(R.layout.tab_view, null);
            ((TextView)tabView.findViewById(R.id.tab_label)).setText(R.string.button_timer_count);
            tab_count.setIndicator(tabView);
            tab_count.setContent(R.id.tab_timer_exposure_count);
            host.addTab(tab_count);
            
            mTimerTabHost = host;
		}
	    return true;
	}
	
	/**
	 * Index 0 to 2 are time pickers shown as hours, minutes and seconds. Index 3 is the count
	 * picker, shown as a number or as the unlimited text.
	 */
	private void showTimerInfoOnView(int index) {
		String fmt;
		String stmp;
        if(mParentActivity == null) {
            Log.w(LOG_TAG, "Parent Activity is already detached(2)");
            return;
        }
		if(mTextViewExposureInfo == null) return;
		View view;
		view = mTimeSetViews.get(index);
		TextView tv = mTextViewExposureInfo.get(index);
		if(view instanceof TimeSetView) {
			TimeSetView tView = (TimeSetView)view;
			int t = tView.getTime();
			// For example, t = 3725 gives h = 1, m = 2 and s = 5.
			int h = t / 3600;
			int m = (t % 3600) / 60;
			int s =  t % 60;
			fmt = mParentActivity.getString(R.string.timer_format);
			stmp = String.format(fmt,  h, m, s);
			tv.setText(stmp);
		} else if(view instanceof NumberPicker2) {
			NumberPicker2 nView = (NumberPicker2)view;
            if(mCheckBoxExposureUnlimited.isChecked()) {
                tv.setText(mParentActivity.getString(R.string.timer_format_count_unlimited));
            } else {
                fmt = mParentActivity.getString(R.string.timer_format_count);
                stmp = String.format(fmt, nView.getCurrent());
                tv.setText(stmp);
            }
		}
	}
	
	private void showTimerInfoOnView(View v) {
        // Finds the picker's position by identity. A view that is not in the list updates nothing.
        for(int i = 0; i < mTimeSetViews.size(); i++) {
			if(v == mTimeSetViews.get(i)) {
				showTimerInfoOnView(i);
				break;
			}
		}
	}
	
	private void showTimerInfoOnViewAll() {
        if(mParentActivity == null) {
            Log.w(LOG_TAG, "Parent Activity is already detached(3)");
            return;
        }
		for(int i = 0; i < mTimeSetViews.size(); i++) {
			showTimerInfoOnView(i);
		}
	}

	private void setCurrentExposureCountOnView() {
        String stmp;
        if(mParentActivity == null) {
            Log.w(LOG_TAG, "Parent Activity is already detached(4)");
            return;
        }
        
        // Shows shots done against the target, or only shots done in unlimited mode.
        if(!mCheckBoxExposureUnlimited.isChecked()) {
            int count = mNumberPickerExposureCount.getCurrent();
            stmp = String.format(mParentActivity.getString(R.string.timer_format_shooting_count), mCurrentExposureCount, count);
        } else {
            stmp = String.format(mParentActivity.getString(R.string.timer_format_shooting_count_unlimited), mCurrentExposureCount);
        }

        mTextViewShootingCount.setText(stmp);
	}
    
    private TimeSetView.OnChangeListener mTimeSetOnChangeListener = new TimeSetView.OnChangeListener() {
		
		@Override
		public void onChange(TimeSetView view, int newTimeSec) {
			showTimerInfoOnView(view);
		}
	};
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(LOG_TAG, "TimerCtrlFragment onDestroyView");
        // abort(false) stops the loop but tells cleanupTask not to restyle the shutter button or
        // recompute the enable state for this view.
        if(isExposureTaskRunning()) {
            mExposureTask.abort(false);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Only non-negative times are stored. A negative reading leaves the saved value unchanged.
        int sec = mTimeSetDelay.getTime();
        if(sec >= 0) BTCameraRemoteSettingActivity.setTimerDelayTime(mParentActivity, sec);
        
        sec = mTimeSetExposure.getTime();
        if(sec >= 0) BTCameraRemoteSettingActivity.setTimerExposureTime(mParentActivity, sec);
        
        sec = mTimeSetInterval.getTime();
        if(sec >= 0) BTCameraRemoteSettingActivity.setTimerIntervalTime(mParentActivity, sec);
        
        // a negative count stores the "unlimited" state
        int count = mNumberPickerExposureCount.getCurrent();
        if(mCheckBoxExposureUnlimited.isChecked()) count *= -1;
        BTCameraRemoteSettingActivity.setTimerExposureCount(mParentActivity, count);
        
        BTCameraRemoteSettingActivity.setTimerNR(mParentActivity, mToggleNR.isChecked());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        int delay = BTCameraRemoteSettingActivity.getTimerDelayTime(mParentActivity);
        int exposure = BTCameraRemoteSettingActivity.getTimerExposureTime(mParentActivity);
        int interval = BTCameraRemoteSettingActivity.getTimerIntervalTime(mParentActivity);
        int count = BTCameraRemoteSettingActivity.getTimerExposureCount(mParentActivity);
        boolean nr = BTCameraRemoteSettingActivity.getTimerNR(mParentActivity);
        
        mTimeSetDelay.setTime(delay);
        mTimeSetExposure.setTime(exposure);
        mTimeSetInterval.setTime(interval);
        // The stored count is negative in unlimited mode. For example, -10 restores the picker to
        // 10 with the checkbox checked.
        mNumberPickerExposureCount.setCurrent(Math.abs(count));
        mCheckBoxExposureUnlimited.setChecked(count < 0);
        mToggleNR.setChecked(nr);
        
        showTimerInfoOnViewAll();
        setCurrentExposureCountOnView();
        
        // Summaries are refreshed first, then the enable state is derived from the current
        // controller and status.
        setUIsEnable(mCurrentControler);
    }
	
    private void setAllUIsEnable(boolean enabled) {
        for(View view : mTimeSetViews) {
            view.setEnabled(enabled);
        }
        mCheckBoxExposureUnlimited.setEnabled(enabled);
        // Enabling everything must not re-enable the count picker while unlimited is checked.
        if(enabled && mCheckBoxExposureUnlimited.isChecked()) {
            mNumberPickerExposureCount.setEnabled(false);
        }
        if(mTextViewExposureInfo != null) {
            for(TextView t : mTextViewExposureInfo) {
                t.setEnabled(enabled);
            }
        }
        if(mTextViewExposureInfoTitle != null) {
            for(TextView t : mTextViewExposureInfoTitle) {
                t.setEnabled(enabled);
            }
        }
        mToggleNR.setEnabled(enabled);
        mShutterButton.setEnabled(enabled);
        mTextViewShootingCount.setEnabled(enabled);
    }
    
    /**
     * During a run, everything but the shutter button is disabled, so the run can still be
     * stopped. EXPOSURE_NO_RESPONSE disables the shutter as well.
     */
    private void setUIsEnable(final int fromWhat) {
        if(!checkControler()) {
            setAllUIsEnable(false);
        } else if(isExposureTaskRunning()) {
            setAllUIsEnable(false);
            mShutterButton.setEnabled(true);
            // The check drawable marks the shutter button as a stop control while the run lasts.
            // The idle branch clears it.
            mShutterButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
            switch(mCurrentStatus) {
                case EXPOSURE_BUSY:
                    // In EXPOSURE_BUSY the run continues and only this toast is shown.
                    Toast.makeText(mParentActivity, "skipped", Toast.LENGTH_SHORT).show();
                    break;
                case EXPOSURE_NO_RESPONSE:
                    setAllUIsEnable(false);
                    break;
            }
        } else {
            // With no run active, only the two idle statuses re-enable the controls. Busy,
            // starting or unresponsive states keep them all off, and any other status leaves them
            // as they are.
            switch(mCurrentStatus) {
                case EXPOSURE_IDLE_OK:
                case EXPOSURE_ALREADY_IDLE:
                    setAllUIsEnable(true);
                    mShutterButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    break;
                case EXPOSURE_AF_START:
                case EXPOSURE_START:
                case EXPOSURE_NR_START:
                case EXPOSURE_BUSY:
                case EXPOSURE_NO_RESPONSE:
                    setAllUIsEnable(false);
                    break; 
            }
        }
    }
    
    @Override
    public void setCurrentCtrl(int fragID) {
        super.setCurrentCtrl(fragID);
        // The controls are refreshed only when the current controller is not this fragment.
        if(mThisCtrlID != mCurrentControler) {
            setUIsEnable(2);
        }
    }

    @Override
    public void onBTConnectionChange(int status, String deviceName) {
        super.onBTConnectionChange(status, deviceName);
        setUIsEnable(2);
    }

    @Override
    public void onBTExposureChange(int status, int fromWhat) {
        super.onBTExposureChange(status, fromWhat);
        // Every exposure status change from the base class re-evaluates which controls are usable.
        setUIsEnable(fromWhat);
    }

    @Override
    public void onRemainingTimeChanged(int status, int time, int fromWhat) {
        super.onRemainingTimeChanged(status, time, fromWhat);
    }
    
    /**
     * Timeline in whole seconds since start. Shots fire only while mCurrentControler is IDLE_CONTROLER; at any
     * other value the shot is either delayed or skipped.
     */
    private class TimerExposureTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Copies of the settings taken when the button was pressed. Changing the pickers during a
         * run does not affect it.
         */
        int mDelay;
        int mExposure;
        int mInterval;
        int mCount;
        boolean mUseNR;
        
        TimerExposureTask(int delay, int exposure, int interval, int count, boolean useNR) {
            mDelay = delay;
            mExposure = exposure;
            mInterval = interval;
            mCount = count;
            mUseNR = useNR;
        }
        
        /**
         * Only flags are set here. The background loop sees mIsRunning false on its next poll, and
         * cleanupTask later reads mCleanupViews.
         */
        public void abort(boolean cleanupView) {
            mCleanupViews = cleanupView;
            mIsRunning = false;
        }
        
        private static final int SHUTTER_TEXT_COLOR_NORMAL = 0;
        private static final int SHUTTER_TEXT_COLOR_BlINK = 1;
        
        /**
         * Set on the UI thread by onPreExecute and abort, and read by the background loop, hence
         * volatile.
         */
        private volatile boolean mIsRunning = false;
        private ColorStateList[] mShutterButtonTextColor = new ColorStateList[2];
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The normal text colours and a faint copy with alpha 32 are the two states the
            // countdown alternates between to blink the button text.
            mShutterButtonTextColor[SHUTTER_TEXT_COLOR_NORMAL] = mShutterButton.getTextColors();
            mShutterButtonTextColor[SHUTTER_TEXT_COLOR_BlINK] = mShutterButton.getTextColors().withAlpha(32);
            mIsRunning = true;
            mCurrentExposureCount = 0;
            setCurrentExposureCountOnView();
            // mShooted tells the loop whether the last scheduled shot actually started an
            // exposure. It is reset here so a new run starts clean.
            mShooted = false;
        }
        
        /**
         * The first value of each progress update selects one of these commands. The three
         * countdown commands carry the remaining seconds as the second value.
         */
        private static final int PROGRESS_UPDATE_COMMAND_SHOOT = 0;
        private static final int PROGRESS_UPDATE_COMMAND_DELAY_COUNT = 1;
        private static final int PROGRESS_UPDATE_COMMAND_INTERVAL_COUNT = 2;
        private static final int PROGRESS_UPDATE_COMMAND_SKIPPED_COUNT = 3;
        @Override
        protected void onProgressUpdate(Integer... commands) {
            super.onProgressUpdate(commands);
            String msg;
            if(mParentActivity == null) {
                Log.w(LOG_TAG, "Parent Activity is already detached(5)");
                return;
            }
            
            switch(commands[0]) {
                case PROGRESS_UPDATE_COMMAND_SHOOT:
                {
                    mShutterButton.setTextColor(mShutterButtonTextColor[SHUTTER_TEXT_COLOR_NORMAL]);
                    mShutterButton.setText(mParentActivity.getString(R.string.timer_mode_shoot));
                    // The count goes up even when the shot is skipped below. The loop's stop
                    // condition therefore counts scheduled shots, not completed exposures.
                    ++mCurrentExposureCount;
                    setCurrentExposureCountOnView();
                    if(mCurrentControler == IDLE_CONTROLER) {
                        CameraCtrlInterface ifs = (CameraCtrlInterface)mParentActivity;
                        ifs.startExposure(mExposure, mUseNR, mThisCtrlID);
                        mShooted = true;
                    } else {
                        // tell the user why this shot was skipped
                        switch(mCurrentControler) {
                            case IDLE_CONTROLER:
                                msg = "Skipped"; break;
                            case FROM_CONTROLER:
                                msg = mParentActivity.getString(R.string.timer_skipped_controler_use); break;
                            case FROM_BASIC_CTRL:
                                msg = mParentActivity.getString(R.string.timer_skipped_basic_use); break;
                            case FROM_TIMER_CTRL:
                                msg = mParentActivity.getString(R.string.timer_skipped_interval_short);break;
                            default:
                                msg = "No msg";
                        }
                        Toast.makeText(mParentActivity, msg, Toast.LENGTH_SHORT).show();
                        
                        mShooted = false;
                    }
                    break;
                }
                case PROGRESS_UPDATE_COMMAND_DELAY_COUNT:
                case PROGRESS_UPDATE_COMMAND_INTERVAL_COUNT:
                case PROGRESS_UPDATE_COMMAND_SKIPPED_COUNT:
                    int h, m, s;
                    // For example, 65 remaining seconds gives 0:01:05, and 65 % 2 = 1 selects the
                    // faint colour.
                    h = commands[1] / 3600;
                    m = (commands[1] % 3600) / 60;
                    s =  commands[1] % 60;
                    
                    if(commands[0] == PROGRESS_UPDATE_COMMAND_SKIPPED_COUNT) {
                        msg = String.format(mParentActivity.getString(R.string.timer_skipped),  h, m, s);
                    } else {
                        msg = String.format(mParentActivity.getString(R.string.timer_mode_wait_next_shoot), h, m, s);
                    }
                    mShutterButton.setText(msg);
                    // blink the button text every second
                    mShutterButton.setTextColor(mShutterButtonTextColor[commands[1] % 2]);
                    break;
            }
        }

        private boolean mShooted;
        private boolean mCleanupViews = true;
        /**
         * Called from both onPostExecute and onCancelled. It resets the count to 0, so
         * isCameraIdle again depends only on the exposure status.
         */
        private void cleanupTask() {
            if(mCleanupViews) {
                mShutterButton.setTextColor(mShutterButtonTextColor[SHUTTER_TEXT_COLOR_NORMAL]);
                mShutterButton.setText(mParentActivity.getString(R.string.timer_mode_idle));
                mShutterButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                setUIsEnable(2);
            }
            mIsRunning = false;
            mCurrentExposureCount = 0;
            setCurrentExposureCountOnView();
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            cleanupTask();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            cleanupTask();
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
            // All times are whole seconds since the task started. nextShootTime is the second
            // after which the next shot is due, and exposureFinTime is when the current exposure,
            // plus NR, ends.
            int nextShootTime = mDelay;
            // MAX_VALUE means no shot has been taken yet. This enables the delay countdown and
            // stops the loop from ending before the first shot.
            int exposureFinTime = Integer.MAX_VALUE;
            long startMS = System.currentTimeMillis();
            int lapTime = 0;
            int waitCount = 0;
            
            while(mIsRunning) {
                long currentMS = System.currentTimeMillis();
                int newLapTime = (int)((currentMS - startMS) / 1000); //second
                
                // The loop polls every 100 ms but acts once per newly reached second.
                if(newLapTime == lapTime) {
                    //1second以内なら何もしない
                } else {
                    // For example, delay 5 shows the countdown 4, 3, 2, 1, 0 at seconds 1 to 5.
                    if((exposureFinTime == Integer.MAX_VALUE) && (nextShootTime >= newLapTime)) {
                        //delay count
                        publishProgress(PROGRESS_UPDATE_COMMAND_DELAY_COUNT,
                                nextShootTime - newLapTime);
                    }
                    // The run ends only after the last counted shot's exposure window has passed.
                    // For example, the last shot at second 22 with a 10 s exposure ends the loop
                    // at second 32.
                    if((mCurrentExposureCount == mCount) 
                            && (newLapTime >= exposureFinTime)) {
                        break;
                    }
                    // The interval countdown runs between the end of the exposure and the next due
                    // second. For example, with exposure 10 and interval 15 from a shot at 6, it
                    // shows 5 down to 1 during seconds 16 to 20.
                    if((newLapTime < nextShootTime) && (newLapTime >= exposureFinTime)) {
                        //interval count
                        publishProgress(PROGRESS_UPDATE_COMMAND_INTERVAL_COUNT,
                                nextShootTime - newLapTime);
                    } else if(newLapTime > nextShootTime) {
                        // A shot fires only on a second strictly after nextShootTime. With each
                        // second observed, consecutive shots are interval + 1 seconds apart, for
                        // example at 6 and 22 for interval 15.
                        if(mCurrentControler == IDLE_CONTROLER) {
                            waitCount = 0;
                            //shoot
                            exposureFinTime = newLapTime + mExposure;
                            // Noise reduction doubles the time before the interval countdown may
                            // start.
                            if(mUseNR) exposureFinTime += mExposure;
                            nextShootTime = newLapTime + mInterval;
                            publishProgress(PROGRESS_UPDATE_COMMAND_SHOOT);
                        } else {
                            // lapTime is not updated before continue, so the same second is
                            // checked again every 100 ms until the controller is idle. The shot
                            // then lands late, and the next interval counts from that moment.
                            Log.w(LOG_TAG, "Waiting previous capture completes." + waitCount);
                            waitCount++;
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                    } else if(!mShooted) {
                        if(newLapTime > mDelay) {
                            publishProgress(PROGRESS_UPDATE_COMMAND_SKIPPED_COUNT, 
                                    nextShootTime - newLapTime);
                        }
                    }
                }
                // Recording the handled second makes the work above run once per second.
                lapTime = newLapTime;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        
    }
    /**
     * Idle means EXPOSURE_IDLE_OK or EXPOSURE_ALREADY_IDLE with no shot counted in a current run.
     */
    @Override
    public boolean isCameraIdle() {
        // A run that has counted a shot reports not idle even between exposures, until cleanupTask
        // resets the count.
        return ((mCurrentStatus == EXPOSURE_IDLE_OK)
                || (mCurrentStatus == EXPOSURE_ALREADY_IDLE))
                && (mCurrentExposureCount == 0);
    }
}
