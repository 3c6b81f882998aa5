/*
 * Holds the state that every camera panel fragment shares: its own control id, which panel
 * currently owns the camera, the last exposure status, the connected device name and the host
 * activity. Bluetooth status callbacks update these fields, and subclasses call up to them before
 * refreshing their views. checkControler turns the fields into a single answer on whether the
 * panel is usable. The host is kept only when it implements CameraCtrlInterface and is cleared on
 * detach, so subclasses check it for null and may then cast it.
 */
package com.jalrira.btcameracontrol;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public abstract class CameraUIFragment extends Fragment implements BTCtrlFragment.OnBTStatusChangeListener{
	private static final String LOG_TAG = "CameraUIFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected int mThisCtrlID;
	/**
	 * Starts with no owner and an idle status, so a new fragment is usable as soon as a device
	 * name is set.
	 */
	protected int mCurrentControler = CameraUIFragment.IDLE_CONTROLER;
	protected int mCurrentStatus = EXPOSURE_IDLE_OK;
	protected String mDeviceName = null;
	protected Activity mParentActivity = null;
	
	/**
	 * Commands that a panel sends to its host; fromWhat carries the sender's control id.
	 */
	public static interface CameraCtrlInterface {
		public boolean startExposure(int exposureTime, boolean withNR, int fromWhat);
		public boolean stopExposure(int fromWhat);
		public boolean stopNR(int fromWhat);
		public boolean startAF(int fromWhat);
	}
	//制御元を表す定数
	public static final int FROM_CONTROLER = -1;
	/**
	 * IDLE_CONTROLER means no owner, while FROM_CONTROLER marks the lock taken for timer and busy
	 * states.
	 */
	public static final int IDLE_CONTROLER = -2;
	public static final int FROM_BASIC_CTRL = 0;
	public static final int FROM_TIMER_CTRL = 1;
	public static final int FROM_FLASHAIR_CTRL = 2;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a host that implements CameraCtrlInterface is kept, which makes subclass casts of
		// mParentActivity valid whenever it is non-null.
		if(!(activity instanceof CameraCtrlInterface)) {
			Log.w(LOG_TAG, "Parent activity is not instance of CameraUIFragment.CameraCtrlInterface");
			mParentActivity = null;
		}
		else mParentActivity = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that click handlers running after detach see null and return.
		mParentActivity = null;
	}
	
	//全てのControlerでオーバーライドすること
	public abstract boolean isCameraIdle();
	
	public void setCurrentCtrl(int fragID) {
		// Does not refresh any views; subclasses override this method to do that.
		mCurrentControler = fragID;
	}

	//BTCtrlFragment.OnBTStatusChangeListenerの実装
	@Override
	public void onBTConnectionChange(int status, String deviceName) {
		// Any connection change releases ownership. The device name is kept only when connected.
		mCurrentControler = IDLE_CONTROLER;
		if(CONNECTION_STATUS_CONNECTED == status) mDeviceName = deviceName;
		else mDeviceName = null;
	}
	
	@Override
	public void onBTExposureChange(int status, int fromWhat) {
		Log.i(LOG_TAG, "onBTExposureChange status:" + String.valueOf(status)
				+ " from:" + String.valueOf(fromWhat));
		switch(status) {
		case EXPOSURE_IDLE_OK: //露出停止中の場合
		case EXPOSURE_ALREADY_IDLE:
			mCurrentControler = IDLE_CONTROLER;
			// EXPOSURE_ALREADY_IDLE is stored as EXPOSURE_IDLE_OK.
			mCurrentStatus = EXPOSURE_IDLE_OK;
			break;
			
		case EXPOSURE_AF_START:
		case EXPOSURE_START:
		case EXPOSURE_NR_START:
			// A timer exposure locks the camera to the controller with EXPOSURE_BUSY, which disables
			// the other fragments through checkControler.
			if(FROM_TIMER_CTRL == fromWhat) {//タイマーコントロールの場合のみ
				mCurrentControler = FROM_CONTROLER;
				mCurrentStatus = EXPOSURE_BUSY;
			}
			else mCurrentStatus = status;
			break;
			
		case EXPOSURE_BUSY:
			mCurrentControler = FROM_CONTROLER;
			mCurrentStatus = status;
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onRemainingTimeChanged(int status, int time, int fromWhat) {
		// Only logs; subclasses add their own handling.
		Log.i(LOG_TAG, "onRemainingTimeChanged status: " + String.valueOf(status) + "  rem time: " + String.valueOf(time) + " from: " + String.valueOf(fromWhat));
	}
	//ここまで
	
	protected boolean checkControler() {
		// Usable only when connected, either idle or owned by this fragment, and not locked with
		// EXPOSURE_BUSY.
		return mDeviceName != null && (mCurrentStatus == EXPOSURE_IDLE_OK || mThisCtrlID == mCurrentControler) && EXPOSURE_BUSY != mCurrentStatus;
	}
}
