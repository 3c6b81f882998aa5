/*
 * Drives a single-shot camera panel: a time picker, a noise reduction toggle, and idle, autofocus,
 * shoot and abort-NR buttons that forward to the hosting activity's CameraCtrlInterface, tagged
 * with this fragment's id. onResume restores the exposure time and NR flag from the settings
 * accessors, onPause saves the time, and the toggle saves its state on every change. Status
 * callbacks first update the shared state in the base class and then call setUIsEnable. That
 * method enables, marks or hides the controls according to checkControler, the current status and
 * the source of the change. Views are found in onViewCreated, which must run before any refresh.
 */
package com.jalrira.btcameracontrol;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * 基本制御のFragment
 *
 */

public class BasicCtrlFragment extends CameraUIFragment {
	private static final String LOG_TAG = "BasicCtrlFragment";

	
	/**
	 * All view fields are assigned in setupViews and are read without null checks by onResume and
	 * setUIsEnable.
	 */
	private ToggleButton mNRToggleButton = null;
	private Button mAbortNR = null;
	private Button mIdleButton;
	private Button mShootButton;
	private Button mAFButton;
	private TimeSetView mTimePicker = null;
	
	
	/**
	 * Stores the control id under "id" in the arguments, and onCreate reads it back into
	 * mThisCtrlID, so the fragment should be built through this method.
	 */
	public static BasicCtrlFragment newInstance(int id) {
		Log.i(LOG_TAG, "newInstance");
		BasicCtrlFragment frag = new BasicCtrlFragment();
    	Bundle args = new Bundle();
    	args.putInt("id", id); 	
    	frag.setArguments(args);
    	return frag;
	}

  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields across activity re-creation.
		setRetainInstance(true);
		Log.i(LOG_TAG, "BasicCtrlFragment onCreate");
		mThisCtrlID = getArguments().getInt("id");
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, " onResume");
		// Without a parent activity there is no context for the settings, so fixed values are
		// shown: 70 seconds and NR on.
		if(null == mParentActivity) {
			Log.w(LOG_TAG, "Parent activity is already detached");
			mTimePicker.setTime(70);
			mNRToggleButton.setChecked(true);
		}
		else {
			int t = BTCameraRemoteSettingActivity.getExposureTime(mParentActivity);
			mTimePicker.setTime(t);
			// setChecked fires the toggle's change listener when the state changes, and that
			// listener writes the same value back to the settings.
			mNRToggleButton.setChecked(BTCameraRemoteSettingActivity.isNoiseReduction(mParentActivity));
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the picker time so that the next onResume restores it.
		BTCameraRemoteSettingActivity.setExposureTime(mParentActivity, mTimePicker.getTime());
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(LOG_TAG, "BasicCtrlFragment onCreateView");
        // Create the root view from an XML resource
        final ViewGroup root = (ViewGroup) inflater.inflate(
        		R.layout.fragment_basic_camera_ctrl, container, false);
        
		return root;
	}
	
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		//UIの設定
		setupViews(view);
		// Passes mCurrentControler as the source, so the first refresh uses whatever owner the
		// base class last recorded.
		setUIsEnable(mCurrentControler);
	}
	
	private void setupViews(View v) {
		mTimePicker = (TimeSetView)v.findViewById(R.id.time_set_view);
		
        mIdleButton = (Button)v.findViewById(R.id.button_idle);
        mIdleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null == mParentActivity){
					Log.w(LOG_TAG, "Parent activity is already detached.");
					return;
				}
				// The cast holds because the base class keeps mParentActivity only when it
				// implements CameraCtrlInterface.
				CameraCtrlInterface ifs = (CameraCtrlInterface)mParentActivity;
				// The boolean results of the interface calls are ignored here and in the other
				// handlers.
				ifs.stopExposure(mThisCtrlID);
				Log.i(LOG_TAG, "ctrlID = " + mThisCtrlID);
			}
        });
        
        mAFButton = (Button)v.findViewById(R.id.button_focus);
        mAFButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null == mParentActivity){
					Log.w(LOG_TAG, "Parent activity is already detached.");
					return;
				}
				CameraCtrlInterface ifs = (CameraCtrlInterface)mParentActivity;
				ifs.startAF(mThisCtrlID);
			}
        });
        
        mShootButton = (Button)v.findViewById(R.id.button_shoot);
        mShootButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null == mParentActivity){
					Log.w(LOG_TAG, "Parent activity is already detached.");
					return;
				}
				CameraCtrlInterface ifs = (CameraCtrlInterface)mParentActivity;
				// Sends the picker time and the toggle state as they are at the moment of the
				// click.
				ifs.startExposure(mTimePicker.getTime(), mNRToggleButton.isChecked(), mThisCtrlID);
			}
        });
        mNRToggleButton = (ToggleButton)v.findViewById(R.id.nr_toggle_button);
        mNRToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(null == mParentActivity){
					Log.w(LOG_TAG, "Parent activity is already detached.");
					return;
				}
				// Stores the flag at once, since onPause saves only the time.
				BTCameraRemoteSettingActivity.setNoiseReduction(mParentActivity, isChecked);
			}
        });
        mAbortNR = (Button)v.findViewById(R.id.button_stop_nr);
        mAbortNR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null == mParentActivity){
					Log.w(LOG_TAG, "Parent activity is already detached.");
					return;
				}
				CameraCtrlInterface ifs = (CameraCtrlInterface)mParentActivity;
				ifs.stopNR(mThisCtrlID);
			}
        });
	}
	

	@Override
	public boolean isCameraIdle() {
		// Both idle statuses are accepted, although the base class stores EXPOSURE_ALREADY_IDLE as
		// EXPOSURE_IDLE_OK.
		return (mCurrentStatus == EXPOSURE_ALREADY_IDLE
				|| mCurrentStatus == EXPOSURE_IDLE_OK);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(LOG_TAG, "onAttach");
	}

	@Override
	public void onDestroyView() {
		Log.i(LOG_TAG, "BasicCtrlFragment onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onBTConnectionChange(int status, String deviceName) {
		super.onBTConnectionChange(status, deviceName);
		// The base class has just reset the owner to IDLE_CONTROLER; any source other than
		// FROM_CONTROLER, such as the 2 passed here, selects the same branches in setUIsEnable.
		setUIsEnable(2);
	}

	
	@Override
	public void onBTExposureChange(int status, int fromWhat) {
		super.onBTExposureChange(status, fromWhat);
		// Passes the event's source so the AF and shoot cases can tell a change driven by the
		// controller from one started from a panel.
		setUIsEnable(fromWhat);
	}
	
	@Override
	public void onRemainingTimeChanged(int status, int time, int fromWhat) {
		super.onRemainingTimeChanged(status, time, fromWhat);		
	}
	
	@Override
	public void setCurrentCtrl(int fragID) {
		super.setCurrentCtrl(fragID);
		if(mThisCtrlID != mCurrentControler) {//自分の制御でない場合setUIsEnableを呼ぶ
			// A change of owner to this fragment itself triggers no refresh here.
			setUIsEnable(2);
		}
	}
	
	/**
	 * The picker and the NR toggle are enabled together, since both set up the next exposure.
	 */
	private void expTimeAreaSetEnabled(boolean enabled) {
		mTimePicker.setEnabled(enabled);
		mNRToggleButton.setEnabled(enabled);
	}
	private void setUIsEnable(int fromWhat) {
		// When the panel is not usable, the three buttons and the time area are disabled, and the
		// visibility of the abort-NR button is left as it was.
		if(!checkControler()) {
			mIdleButton.setEnabled(false);
			mAFButton.setEnabled(false);
			mShootButton.setEnabled(false);
			expTimeAreaSetEnabled(false);
		}
		else {
			// For example, EXPOSURE_START from FROM_BASIC_CTRL enables only the idle button, while
			// the same status from FROM_CONTROLER disables every control.
			switch(mCurrentStatus) {
			case EXPOSURE_IDLE_OK: //露出停止中の場合
			case EXPOSURE_ALREADY_IDLE:
				expTimeAreaSetEnabled(true);
				mIdleButton.setEnabled(true);
				mAFButton.setEnabled(true);
				mShootButton.setEnabled(true);
				mIdleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
				mAFButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mShootButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				// Hides abort NR again once the camera returns to idle after an NR phase.
				mAbortNR.setVisibility(View.INVISIBLE);
				break;
				
			// EXPOSURE_AF_START marks the AF button. The time area is left untouched unless the controller
			// owns the camera.
			case EXPOSURE_AF_START:
				if(FROM_CONTROLER != fromWhat) {
					mIdleButton.setEnabled(true);
					mAFButton.setEnabled(true);
					mShootButton.setEnabled(true);
				}
				else {
					expTimeAreaSetEnabled(false);
					mIdleButton.setEnabled(false);
					mAFButton.setEnabled(false);
					mShootButton.setEnabled(false);
				}
				mIdleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mAFButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
				mShootButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				break;
			// EXPOSURE_START marks the shoot button. Only the idle button stays usable, to stop the
			// exposure.
			case EXPOSURE_START:
				if(FROM_CONTROLER != fromWhat) {
					expTimeAreaSetEnabled(false);
					mIdleButton.setEnabled(true);
					mAFButton.setEnabled(false);
					mShootButton.setEnabled(false);
				}
				else {
					expTimeAreaSetEnabled(false);
					mIdleButton.setEnabled(false);
					mAFButton.setEnabled(false);
					mShootButton.setEnabled(false);
				}
				mIdleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mAFButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mShootButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_buttonless_on, 0, 0, 0);
				break;
			// EXPOSURE_NR_START alone shows abort NR. The other busy statuses leave its visibility as
			// it was.
			case EXPOSURE_NR_START:
				expTimeAreaSetEnabled(false);
				mIdleButton.setEnabled(false);
				mAFButton.setEnabled(false);
				mShootButton.setEnabled(false);
				mIdleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mAFButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mShootButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mAbortNR.setVisibility(View.VISIBLE);
				break;
			case EXPOSURE_BUSY:
			// These statuses disable input but keep the last button marks and the abort-NR
			// visibility.
			case EXPOSURE_NO_RESPONSE:
				mIdleButton.setEnabled(false);
				mAFButton.setEnabled(false);
				mShootButton.setEnabled(false);
				expTimeAreaSetEnabled(false);
				break;
			default:
				break;
			}
		}
	}
}
