/*
 * Shows FlashAirSettingFragment as a child inside a titled dialog whose OK button only dismisses
 * it. newInstance puts the capture-available flag into the arguments bundle, and onViewCreated
 * reads it back when it creates the inner fragment. The Bluetooth connection and exposure
 * callbacks are passed on to that inner fragment once it exists and are dropped before then.
 */
package com.jalrira.btcameracontrol.flashair;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalrira.btcameracontrol.CameraUIFragment;
import com.jalrira.btcameracontrol.R;

public class FlashAirSettingDialogFragment extends DialogFragment {
	private final static String 	LOG_TAG = FlashAirSettingDialogFragment.class.getSimpleName();
	private static final String KEY_CAP_AVILABLE = "KEY_CAP_AVILABLE";
	/**
	 * Set in onViewCreated, either to the fragment the child manager restored or to a new one; it
	 * stays null until then, so the forwarders below ignore earlier events.
	 */
	private FlashAirSettingFragment mInnerFragment;

	public FlashAirSettingDialogFragment(){
		super();
	}
	/**
	 * The flag travels in the arguments bundle because the framework re-creates fragments through
	 * the no-arg constructor, and the bundle survives that re-creation.
	 */
	public static FlashAirSettingDialogFragment newInstance(boolean capAvailable) {
        Log.i(LOG_TAG, "newInstance");
    	FlashAirSettingDialogFragment frag = new FlashAirSettingDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_CAP_AVILABLE, capAvailable);
        frag.setArguments(args);
        return frag;
    }
	public void onBTConnectionChange(int status, String deviceName){
		if(mInnerFragment != null){
			mInnerFragment.onBTConnectionChange(status, deviceName);
		}
	}
	
	public void onBTExposureChange(int status, int fromWhat){
		if(mInnerFragment != null){
			mInnerFragment.onBTExposureChange(status, fromWhat);
		}
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_flashair_setting_dialog, container);
		
		Button btnOK = (Button)view.findViewById(R.id.buttonDlgOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				dismiss();
			}
		});
		return view;
	}
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
    	// The inner fragment always gets control ID FROM_FLASHAIR_CTRL. The capture flag falls back to false if it
    	// is absent. A fresh inner fragment is added unless the child manager restored one.
    	mInnerFragment = (FlashAirSettingFragment)getChildFragmentManager().findFragmentById(R.id.fragment_flash_air_setting_dlg);
    	// Returning here on restore keeps a second inner fragment from being stacked over the one
    	// the child manager already re-created.
    	if(mInnerFragment != null) return;
    	mInnerFragment = FlashAirSettingFragment.newInstance(CameraUIFragment.FROM_FLASHAIR_CTRL, getArguments().getBoolean(KEY_CAP_AVILABLE, false));
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_flash_air_setting_dlg, mInnerFragment);
        ft.commit();
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// The title goes on the dialog that the base class builds; the view from onCreateView
		// becomes that dialog's content.
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.setTitle(R.string.dialog_title_flashair_setting);
		return dlg;
	}
}
