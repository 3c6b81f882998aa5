/*
 * Connects a retained fragment to a Bluetooth serial device through BTCameraRemoteService and
 * reads a sky position from it. onStart builds the service once a parent activity is known, and
 * onResume starts it when it is idle. The action-bar item either opens DeviceListActivity, whose
 * returned address is passed to connect, or asks before stopping the link. Service events arrive
 * on mHandler, which shows toasts, refreshes the menu icon and hands received text to
 * receiveMessageHandle. Callers ask for a position with receiveSkyMapPos, which clears the stored
 * pair and sends a command, then read the parsed pair with getSkyMapPos.
 */
package com.jalrira.btcameracontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalrira.btcameracontrol.tools.MessageDialogFragment;

import java.util.UUID;

public class SkyMapPosFragment extends Fragment implements MessageDialogFragment.OnDialogButtonClickListener{

	private static final String LOG_TAG = SkyMapPosFragment.class.getSimpleName();

	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Commands are newline-terminated text written through sendMessage; only the telescope command
	 * is sent from this class.
	 */
	private static final String CMD_TELESCOPE_DIRECTION = "t\n";
    private static final String CMD_SCREEN_DIRECTION = "s\n";

	private Activity mParentActivity;
    private BluetoothAdapter mBluetoothAdapter = null;
	private BTCameraRemoteService mSkyMapPosService = null;
	// Name of the connected device
    private String mConnectedDeviceName = null;
	/**
	 * Last parsed reply, with the part before "/" first and the part after it second; null after a
	 * new request or after a reply that could not be parsed.
	 */
	private Pair<Float, Float> mSkyMapPos = null;

    private MenuItem mMenuItemConnectSkyMap;

    public static SkyMapPosFragment newInstance(){
		SkyMapPosFragment frag = new SkyMapPosFragment();

		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate");
		setHasOptionsMenu(true);		

		// Retaining the instance keeps mSkyMapPosService and its connection across activity
		// recreation, so the null check in onStart does not build a second service.
		setRetainInstance(true);
		
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.d(LOG_TAG, "BT = " + String.valueOf(mBluetoothAdapter == null));
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If BT is not available, return from this fragment
        if (mBluetoothAdapter == null) {
        	if(mParentActivity == null){
        		//既に切り離されている。
        		Log.w(LOG_TAG, "ParentActivity is already detached.");
        	}else{
        		Toast.makeText(mParentActivity, R.string.bt_not_enabled, Toast.LENGTH_LONG).show();
        		mParentActivity.finish();
        	}
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Built here rather than in onCreate because the service needs the parent activity, which
		// setupSkyMap checks for.
		if(mSkyMapPosService == null) setupSkyMap();
	}
	
	@Override
    public void onResume() {
        super.onResume();
		if (mSkyMapPosService != null){
        // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mSkyMapPosService.getState() == BTCameraRemoteService.STATE_NONE) {
              // Start the Bluetooth service
            	mSkyMapPosService.start();
            }
        }
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
		// Because the instance is retained, this runs when the fragment is finally removed, not on
		// a configuration change.
		if (mSkyMapPosService != null){
        	mSkyMapPosService.stop();
		}
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult " + resultCode);
        
        switch (requestCode) {
        // The address chosen in DeviceListActivity becomes a BluetoothDevice handed to the
        // service; connection progress comes back later through mHandler.
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                Log.i(LOG_TAG, ((device.getAddress() == null) ? "null" : device.getAddress()));
                Log.e(LOG_TAG, ((device.getName() == null) ? "null" : device.getName()));
                // Attempt to connect to the device
                mSkyMapPosService.connect(device);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up the sky map connection
            	setupSkyMap();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(LOG_TAG, "BT not enabled");
            	if(mParentActivity == null){
            		//既に切り離されている。
            		Log.w(LOG_TAG, "ParentActivity is already detached.");
            	}else{
	                Toast.makeText(mParentActivity, R.string.bt_not_enabled_leaving, 
	                		Toast.LENGTH_SHORT).show();
	            }
            }
        }
    }
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity = getActivity();
		Log.i(LOG_TAG, "onAttach");
		// The activity comes from getActivity rather than the Context argument; onDetach clears
		// it, so every use below checks for null first.
		mParentActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mParentActivity = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        // Inflate the menu items for use in the action bar
	        inflater.inflate(R.menu.sky_map_pos, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
	    // Set an icon in the ActionBar
	    mMenuItemConnectSkyMap = menu.findItem(R.id.connect_skymap);
	    setConnectActionBarIcon();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;
	        switch (item.getItemId()) {
	        case R.id.connect_skymap:
            	// The break leaves bRet true, so the click is still consumed while detached.
            	if(mParentActivity == null){
            		//既に切り離されている。
            		Log.w(LOG_TAG, "Parent activity is already detached.");
            		break;
            	}
            	// When not connected the device picker opens; when connected a confirmation dialog
            	// is shown, and its positive button stops the service in onPositiveClick.
            	if(!isBTConnected()){
		            // Launch the DeviceListActivity to see devices and do scan
		            Intent serverIntent = new Intent(mParentActivity, DeviceListActivity.class);
		            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            	}
	            else{
	            	DialogFragment dlgFragment = MessageDialogFragment.newInstance(R.string.confirm_title,
	            			 R.string.disconnect_confirm_message, this);
	            	dlgFragment.show(getChildFragmentManager(), "dialog");
	            }
	            break;
	        default:
	        	bRet = super.onOptionsItemSelected(item);        
	        }
	        return bRet;
	}

	public boolean isBTConnected(){
		boolean bConnected = false;
		// A service that was never set up, for example because the activity was detached in
		// setupSkyMap, counts as not connected.
		if(mSkyMapPosService != null){
			// 3: connected
			if(mSkyMapPosService.getState() == BTCameraRemoteService.STATE_CONNECTED) bConnected = true;
		}
		return bConnected;
	}
		
    /**
     * Returns true only when connected and the message is non-empty; the text is encoded with the
     * platform default charset before it is handed to the service.
     */
    private boolean sendMessage(String message) {
    	boolean bOK = false;
        // Check that we're actually connected before trying anything
        if (isBTConnected()) {
            // Check that there's actually something to send
            if (message.length() > 0) {
                // Get the message bytes and tell the BTCameraRemoteService to write
                byte[] send = message.getBytes();
                mSkyMapPosService.write(send);
                bOK = true;
            }
        }
        return bOK;
	}
	
    private void setupSkyMap() {
        Log.d(LOG_TAG, "setupChat()");

        // mSkyMapPosService の初期化し、いろいろセットアップする
        if(mParentActivity == null){
        		//既に切り離されている。
        		Log.w(LOG_TAG, "ParentActivity is already detached.");
        }
        else{
        	// Serial Port Profile UUID
        	mSkyMapPosService = new BTCameraRemoteService(mParentActivity, 
        			mHandler, 
        			UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        }
    }
	
    // The Handler that gets information back from the BTCameraRemoteService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	//onDetachされていなければ処理する。
        	if(mParentActivity != null){
	            switch (msg.what) {
	            case BTCameraRemoteService.MESSAGE_STATE_CHANGE:
	                Log.i(LOG_TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
	                String strToast = null;
	                // Any state other than STATE_NONE, STATE_CONNECTING or STATE_CONNECTED shows no
	                // toast, but the menu icon is still refreshed below.
	                switch (msg.arg1) {
	                case BTCameraRemoteService.STATE_CONNECTED:
	                    // If MESSAGE_DEVICE_NAME has not been handled yet, mConnectedDeviceName is
	                    // still null and the toast text ends in "null".
	                    strToast = getString(R.string.toast_connect_to) + mConnectedDeviceName;
	                    break;
	                case BTCameraRemoteService.STATE_CONNECTING:
	                    strToast = getString(R.string.title_connecting);
	                    break;
	                case BTCameraRemoteService.STATE_NONE:
	                    strToast = getString(R.string.title_not_connected);
	                    break;
	                }
	                if(strToast != null){
		                Toast.makeText(mParentActivity,
		                		strToast,
		                		Toast.LENGTH_SHORT).show();
	                }
	                setConnectActionBarIcon();
	                break;

				case BTCameraRemoteService.MESSAGE_WRITE:
					byte[] writeBuf = (byte[]) msg.obj;
					// construct a string from the buffer
					String writeMessage = new String(writeBuf);
					Log.i(LOG_TAG, "Send:" + writeMessage);                    
                    break;

				case BTCameraRemoteService.MESSAGE_READ:
	                byte[] readBuf = (byte[]) msg.obj;
	                // construct a string from the valid bytes in the buffer
	                String readMessage = new String(readBuf, 0, msg.arg1);
	                Log.i(LOG_TAG, "Resv:" + readMessage);
	                receiveMessageHandle(readMessage);
	                break;

	            case BTCameraRemoteService.MESSAGE_DEVICE_NAME:
	                // save the connected device's name
	                mConnectedDeviceName = msg.getData().getString("device_name");
	                break;

	            case BTCameraRemoteService.MESSAGE_TOAST:
	            	Log.i(LOG_TAG, msg.getData().getString("toast"));
	                Toast.makeText(mParentActivity, msg.getData().getString("toast"),
	                               Toast.LENGTH_SHORT).show();
	                break;
	            }
        	}
        }
    };
    
    //*********************************************************************
    //星図からの情報
    //*********************************************************************
	private void receiveMessageHandle(String message){
		// Cleared first so that any failed parse leaves null rather than the previous position.
		mSkyMapPos = null;
		if(message == null || message.length() == 0) return;
		String[] p = message.split("/");
		if(p.length != 2){
			//受信フォーマットエラー
			Log.e(LOG_TAG, "Invalid Message" + message);
		}
		else{
			try{
				Float ra = Float.valueOf(p[0]);
				Float dec = Float.valueOf(p[1]);
				mSkyMapPos = new Pair<>(ra, dec);
				Log.i(LOG_TAG, "pos = " + ra + "/" + dec);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}		
	}
	public Pair<Float, Float> getSkyMapPos(){
		return mSkyMapPos;
	}
	/**
	 * Returns false without sending when not connected; otherwise true at once, and the position
	 * reaches getSkyMapPos only after the reply is read and parsed through mHandler.
	 */
	public boolean receiveSkyMapPos(){
		boolean bRet = true;
		if(!isBTConnected()) bRet = false;
		else{
			mSkyMapPos = null;
			sendMessage(CMD_TELESCOPE_DIRECTION);
		}
		return bRet;
	}
	
	private void setConnectActionBarIcon(){
		//このfragmentがシステムにより一番前から消される場合mParentActivityがfinishする前に
		//null になって、mMenuItemConnectSkyMapもnullになる。
		//onDetach実行後もこのfragmentが表示されている可能性もある。
		if(mMenuItemConnectSkyMap != null && mParentActivity instanceof BTCameraCtrlActivity) {
	        Drawable d = mMenuItemConnectSkyMap.getIcon();
	        // mutate gives this item its own drawable state, so the color filter does not tint
	        // other users of the same icon resource.
	        d.mutate();
	        if(isBTConnected()){
	        	d.setColorFilter(
		        		 -R.attr.domainLabelAnchorPosition, 
		        		 PorterDuff.Mode.SRC_IN);
	        	mMenuItemConnectSkyMap.setTitle(R.string.disconnect_skymap);
	        }else{
	        	d.setColorFilter(
		        		 0x80808080, 
		        		 PorterDuff.Mode.SRC_IN);
	        	mMenuItemConnectSkyMap.setTitle(R.string.connect_skymap);
	        }
		}
	}

	@Override
	public void onPositiveClick() {
		// Stops the link but keeps the service object, so a later connect goes through the same
		// instance.
		if(mSkyMapPosService != null){
        	mSkyMapPosService.stop();
		}
	}

	@Override
	public void onNegativeClick() {
	}
}
