/*
 * Drives a Bluetooth camera remote: this fragment owns a BTCameraRemoteService connection, sends
 * one-character commands to the controller and turns the controller's replies into shooting
 * states. Focus, expose, dark-frame noise reduction and idle requests each run on a short worker
 * thread. That thread takes CurrentStatus's write lock, sends an 'a' command and polls for the
 * matching reply, which receiveMessageHandle parses on the handler. It then commits the new state,
 * which releases the lock. During an exposure or dark frame a counting thread ticks once per
 * second and updates the remaining-time text; when it ends it calls setIdle, which may chain into
 * a dark frame as long as the exposure. The host activity receives status, time and
 * finished-exposure callbacks through the two nested listener interfaces.
 */
package com.jalrira.btcameracontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalrira.btcameracontrol.tools.MessageDialogFragment;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Retained across configuration changes (see onCreate), so the service, counting threads and
 * status survive while the views are rebuilt; the host must implement both listener interfaces or
 * mParentActivity stays null.
 */
public class BTCtrlFragment extends Fragment implements 
	MessageDialogFragment.OnDialogButtonClickListener{
    private static final String LOG_TAG = "BTCtrlFragment";
 
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    
    /**
     * Event codes passed to playSound; with the woman-voice setting each picks a different clip,
     * while each numbered sound setting plays the same clip for all of them.
     */
    private static final int PLAY_SOUND_ON_SHOOT_FINISH = 0;
    private static final int PLAY_SOUND_ON_NR_START = 1;
    private static final int PLAY_SOUND_ON_NR_FINISH = 2;
    
    private String mConnectedDeviceName = null; 
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created in setupChat and only cleared by sendMessage after each write.
     */
    private StringBuffer mOutStringBuffer;
    private BTCameraRemoteService mChatService = null;
    
    /**
     * Exposure length in seconds for Android-started shots; Integer.MAX_VALUE when the shot runs
     * until it is stopped.
     */
    private int mExposureTime;
    /**
     * Whether closing the shutter is followed by a dark frame as long as the exposure that just
     * ended.
     */
    private boolean mUseNR;
    /**
     * Record of the exposure in progress, created when shooting starts, handed to the activity and
     * set back to null once idle is reached.
     */
    private ExposureInfo mCurrentExposure = null;
    /**
     * Set when shooting starts and cleared by the idle step; SetIdleRunnable uses its being
     * non-null to decide whether a dark frame follows.
     */
    private Thread mShootingThread = null;
    private ShootCountRunnable mShootCountRunnable = null;
    private NRCountRunnable mNRCountRunnable = null;
    private Thread mNRThread = null;
    /**
     * Thread that ran onCreate; compared with the current thread to choose between calling UI code
     * directly and posting it to mHandler.
     */
    private Thread mUiThread = null;
    private TextView mTextRemaining = null;
    
    private MediaPlayer mShootFinishSound = null;
    private MenuItem mMenuItemConnectCamera;
    
    private Activity mParentActivity = null;
    
    /**
     * Set by the beep toggle button; read by both counting threads to beep once per second.
     */
    private boolean mIsBeepOn = false;
    
    /**
     * Reply timeout in ms; the polling loops wait in 200 ms steps, so 3000 gives 15 checks; it
     * also bounds the wait for the blink thread to end.
     */
    private static final int BT_COM_WAIT = 3000;  //msec
    
    
    /**
     * Callbacks to the host activity. The FROM_ constants double as indexes into the two-slot
     * runnable arrays (FROM_ANDROID 0, FROM_CONTROLER 1), which is why their values must stay as
     * they are.
     */
    public interface OnBTStatusChangeListener{
    	//starusStart区切りはこの値のまま変更しないこと。
    	int FROM_ANDROID = 0;
    	int FROM_CONTROLER = 1;
    	int FROM_UNKNOWN = 2;
    	
    	/**
    	 * Reported through onBTConnectionChange; mHandler maps service states and certain service
    	 * toast texts onto these values.
    	 */
    	int CONNECTION_STATUS_DISCONNECTED = 0;
    	int CONNECTION_STATUS_CONNECTING = 1;
    	int CONNECTION_STATUS_CONNECTED = 2;
    	int CONNECTION_STATUS_CANT_CONNECT = 3;
    	int CONNECTION_STATUS_CONNECTION_LOST = 4;
    	
    	/**
    	 * Results passed to onBTExposureChange; BUSY means the other side owns the current state
    	 * or the controller refused, and NO_RESPONSE means no reply came within BT_COM_WAIT.
    	 */
    	int EXPOSURE_IDLE_OK = 0;
    	int EXPOSURE_ALREADY_IDLE = 1;
    	int EXPOSURE_AF_START = 2;
    	int EXPOSURE_START = 3;
    	int EXPOSURE_NR_START = 4;
    	
    	int EXPOSURE_BUSY = 254;
    	int EXPOSURE_NO_RESPONSE = 255;
    	
    	public void onBTConnectionChange(int state, String deviceName);
    	public void onRemainingTimeChanged(int state, int remainingTime, int fromWhat);
    	public void onBTExposureChange(int status, int fromWhat);
    }
    
    /**
     * Receives the finished ExposureInfo once the shutter has closed, with or without a dark
     * frame.
     */
    public interface OnReceiveExposureRecordListener{
    	public void onReceiveExposureRecord(ExposureInfo nowInfo);
    }
        
    /**
     * Callers set the close time or NR flag on mCurrentExposure first and set it to null only
     * after this call, so the activity gets the completed record.
     */
    private void sendExposureInfo(){
    	OnReceiveExposureRecordListener listener = (OnReceiveExposureRecordListener)getActivity();
    	if(listener != null){
    		listener.onReceiveExposureRecord(mCurrentExposure);
    	}
    }
    
    /**
     * Worker threads such as ExposureCtrlRunnable call this, so when not on mUiThread the callback
     * is posted to mHandler to reach the activity on the UI thread; a null mUiThread means
     * onCreate has not run and the call is made directly.
     */
    private void sendExposureChangeState(final int status, final int fromWhat){
    	final OnBTStatusChangeListener listener = (OnBTStatusChangeListener)getActivity();
    	if(listener != null){
    		//Uiスレッドから呼び出されている場合は直接呼び出す
    		if((mUiThread == null) || (Thread.currentThread() == mUiThread)){
    			listener.onBTExposureChange(status, fromWhat);
    		}
    		else{
		    	mHandler.post(new Runnable(){
					@Override
					public void run() {
						listener.onBTExposureChange(status, fromWhat);
					}
		    	});
    		}
    	}
    }
	
    /**
     * Keeps the activity only if it implements both listener interfaces; otherwise mParentActivity
     * stays null, and each later use checks for null and logs a warning instead of touching it.
     */
    @Override
    public void onAttach(Activity activity){
      	super.onAttach(activity);
    	Log.i(LOG_TAG, "onAttach");
    	if(!(activity instanceof OnBTStatusChangeListener)){
    		Log.w(LOG_TAG, "Parent is not OnBTStatusChangeListener");
    	}
    	else if(!(activity instanceof OnReceiveExposureRecordListener)){
    		Log.w(LOG_TAG, "Parent is not OnReceiveExposureRecordListener");
    	}
    	else{
    		mParentActivity = activity;    	
    	}
    }
    
    @Override
    public void onDetach(){
    	Log.i(LOG_TAG, "onDetach");
    	super.onDetach();
    	// Cleared so that posted runnables and threads outliving the activity see the detach and
    	// skip their UI work.
    	mParentActivity = null;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

      	Log.i(LOG_TAG, "onActivityCreated");

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // A null adapter means the device has no Bluetooth (it was looked up in onCreate,
            // which runs first), so the host activity is closed.
            if(mParentActivity == null){
        		Log.w(LOG_TAG, "ParentActivity is already detached.");            	
            }
            else{
	        	Toast.makeText(mParentActivity, R.string.bt_not_enabled, Toast.LENGTH_LONG).show();
	        	mParentActivity.finish();
            }
        }
    }    

  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate");
        setHasOptionsMenu(true);
        // Retaining the instance keeps mChatService, the counting threads and mCurrentStatus alive
        // through rotation; only the views are recreated and rebound in onViewCreated.
        setRetainInstance(true);
        
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Log.d(LOG_TAG, "BT = " + String.valueOf(mBluetoothAdapter == null));
        // Created here rather than with the views, so the status and its lock survive view
        // recreation; onViewCreated binds it to each new layout.
        mCurrentStatus = new CurrentStatus();
        
        //現在のThreadはUiThreadのはず。
        mUiThread = Thread.currentThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView");
     
       ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_bt_ctrl, container, false);

       return root; 
        
    }
    
    
    @Override
    public void onPause(){    	
        Log.i(LOG_TAG, "onPause");
    	super.onPause();
    }
    
    @Override
    public void onResume(){    
        Log.i(LOG_TAG, "onResume");
    	super.onResume();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity
        // returns. 
        if (mChatService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mChatService.getState() == BTCameraRemoteService.STATE_NONE) {
              // Start the Bluetooth chat services
              mChatService.start();
            }
        }
    }
    
    @Override
    public void onStart() {
        Log.i(LOG_TAG, "onStart");
        super.onStart();

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if ((mBluetoothAdapter != null) && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            // Skipped when the service already exists, as after a retained restart, so a live
            // connection is not replaced.
            if (mChatService == null) setupChat();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                String tmp = device.getAddress();
                if(tmp == null) tmp = "null";
                Log.i(LOG_TAG, tmp);
                tmp = device.getName();
                if(tmp == null) tmp = "null";
                Log.e(LOG_TAG, tmp);
                // Attempt to connect to the device
                mChatService.connect(device);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occurred
            	Log.d(LOG_TAG, "BT not enabled");
            	// Without Bluetooth the app cannot work, so the host activity is closed with a
            	// message.
            	if(mParentActivity == null){
                	Log.w(LOG_TAG, "ParentActivity is already detached.");
            	}
            	else{
	                Toast.makeText(mParentActivity, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	                mParentActivity.finish();
            	}
            }
        }
    }
  
    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop");
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "Destroy");
        super.onDestroy();
        // Sounds are released and the counting loops are told to stop; they exit at their next
        // one-second check rather than being joined here.
        stopSound();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        if((mShootingThread != null) && mShootingThread.isAlive()){
        	//前もって終了動作を指示しておく
        	mShootCountRunnable.mRunning = false;
        }
        if((mNRThread != null) && mNRThread.isAlive()){
        	//前もって終了動作を指示しておく
        	mNRCountRunnable.mRunning = false;
        }
        
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
    	super.onViewCreated(view, savedInstanceState);
        Log.i(LOG_TAG, "onViewCreated");
    	// setupViews needs getView(), so it runs here and not in onCreate; with a retained
    	// fragment this rebinds the status views each time the layout is inflated.
    	mCurrentStatus.setupViews();
    	mTextRemaining = (TextView)getView().findViewById(R.id.remaining_time);
    }

    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.bt_ctrl_menu, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu){
    	super.onPrepareOptionsMenu(menu);
    	// Cached so that setConnectActionBarIcon, called here and from mHandler, can recolour the
    	// item when the connection changes.
    	mMenuItemConnectCamera = menu.findItem(R.id.bt_scan);
    	setConnectActionBarIcon();
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        Log.i(LOG_TAG, item.toString());
    	boolean ret = true;
        switch (item.getItemId()) {
        case R.id.bt_scan: {
        	if(mParentActivity == null){
            	Log.w(LOG_TAG, "Parent activity is already detached.");
        	}
        	else{
        		//未接続なら接続先を探し、接続済みなら切断を確認する
        		if(!isBTConnected()){
	                // Launch the DeviceListActivity to see devices and do scan
	                Intent serverIntent = new Intent(mParentActivity, DeviceListActivity.class);
	                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        		}
        		else{
        			// The confirmation dialog calls back onPositiveClick or onNegativeClick on
        			// this fragment.
        			DialogFragment dlgFragment = MessageDialogFragment.newInstance(R.string.confirm_title, R.string.disconnect_confirm_message, this);
        			dlgFragment.show(getChildFragmentManager(), "dialog");
        		}
            }
            break;
        }
        case R.id.bt_camera_remote_versions: {
        	// Runs on its own thread because it can block for two reply timeouts;
        	// receiveMessageHandle fills the reply fields of mVersionRunnable while it polls.
        	mVersionRunnable = new GetVersionRunnable();
        	new Thread(mVersionRunnable).start();
        	break;
        }
        default:
            ret = false;
            break;
        }
        return ret;
    }
    
    @Override
    public void onPositiveClick(){
    	// Stopping the service is what disconnects; the resulting state change reaches mHandler
    	// and updates the views.
    	if(mChatService != null){
    		mChatService.stop();
    	}
    }
    
    @Override
    public void onNegativeClick(){
    	
    }
    
    
    /**
     * Connected only when the service exists and reports STATE_CONNECTED; every command path
     * checks this first.
     */
    public boolean isBTConnected(){
    	// 3: connected
    	return (mChatService != null) && (mChatService.getState() == BTCameraRemoteService.STATE_CONNECTED);    	
    }

    /**
     * Returns null whenever not connected, even though mConnectedDeviceName may still hold the
     * last name received.
     */
    public String getBTName(){
    	if(!isBTConnected()){
    		return null;
    	}
    	else return mConnectedDeviceName;
    }
    
    /**
     * Sends 'b' followed by the decimal value without waiting for a reply, e.g. 128 becomes
     * "b128".
     */
    public void setBirghtness(int val){
    	if(isBTConnected()){
    		sendMessage(String.valueOf(COMMAND_BRIGHT_CHANGE) + String.valueOf(val));
    	}
    }

    /**
     * Ends the dark frame through setIdle with backFromNR true, so the finished record is marked
     * as taken with NR; returns false only when not connected.
     */
    public boolean stopNR(){
		boolean result = false;
		if(isBTConnected()){
			setIdle(true, OnBTStatusChangeListener.FROM_ANDROID);
			result = true;
		}
		return result;
    }
    
    /**
     * While the shooting thread is alive this only stops the countdown; the countdown's exit path
     * then calls setIdle again and the idle command is sent.
     */
    public boolean stopExposure(){
		boolean result = false;
		if(isBTConnected()){
			setIdle(false, OnBTStatusChangeListener.FROM_ANDROID);
			result = true;
		}
		return result;
    }
    /**
     * Starts autofocus unless focus is already the current state; the result arrives later through
     * onBTExposureChange.
     */
    public boolean startAF(){
    	boolean result = false;
    	if(isBTConnected()){
	    	startFocusing(OnBTStatusChangeListener.FROM_ANDROID);
			result = true;
    	}
    	return result;
    }
    
    /**
     * 
     * @param time < 0: 自分が止めるまでシャッターを閉じない。
     * 				time == 0: 即セットアイドル状態にする。
     * 				time > 0: 時間(秒)経過後自動でセットアイドル状態にする。
     * @param useNR シャッターを閉じた後、ダークフレーム撮影に移行するか
     * @return Bluetooth接続中で露光開始を指示した場合true
     */
	public boolean startExposure(int time, boolean useNR){
	    // A time of 0 stores a zero length with NR off, so the count loop exits at once and idle
	    // follows; a negative time uses Integer.MAX_VALUE so the countdown runs until it is
	    // stopped.
	    boolean result = false;
	    if(isBTConnected()){
	    	if(time == 0){
		    	mExposureTime = 0;
		    	mUseNR = false;
	    	}
	    	else if(time < 0){
		    	mExposureTime = Integer.MAX_VALUE;	    		
		    	mUseNR = useNR;
	    	}
	    	else{
		    	mExposureTime = time;	    		
		    	mUseNR = useNR;
	    	}
			startExposure(OnBTStatusChangeListener.FROM_ANDROID);
			result = true;
	    }
		return result;
	}
    
    /**
     * The string is looked up now, while the activity is known; if detached, only the resource ID
     * is logged.
     */
    private void threadToast(int id){
    	if(mParentActivity != null){
    		threadToast(mParentActivity.getString(id));
    	}
    	else{
    		Log.w(LOG_TAG, "Parent activity is already detached. missed ID is " + String.valueOf(id));
    	}
    }
    
    /**
     * Shows a toast from any thread by posting to mHandler; the activity is checked again when the
     * runnable runs, since it may detach in between.
     */
    private void threadToast(String msg){
    	class ToastRunnable implements Runnable{
    		String mMsg = null;
    		@Override
			public void run(){
    			if(mParentActivity == null){
    				Log.w(LOG_TAG, "Parent activity is already detached. Missed message is " + mMsg);
    			}
    			else{
	    			Toast.makeText(mParentActivity, mMsg, Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
    	ToastRunnable runnable = new ToastRunnable();
    	runnable.mMsg = msg;
    	mHandler.post(runnable);
    }
    
    /**
     * Shared shooting state: read from many threads and changed only between enterChangingStatus
     * and either setCurrentStatus or cancelChangingStatus.
     */
    private CurrentStatus mCurrentStatus = null;
     
    /**
     * Command characters, the first character of each message in both directions; 'a' carries
     * Android requests and their replies, 'c' carries requests started on the controller.
     */
    private static final char COMMAND_BRIGHT_CHANGE = 'b';
    private static final char COMMAND_GET_APP_NAME = 'p';
    private static final char COMMAND_GET_VERSION = 'v';
    private static final char COMMAND_ANDROID2CTRL = 'a';
    private static final char COMMAND_CTRL2ANDROID = 'c';
    
    private static final char COMMAND_ERROR = 'e';
    
    /**
     * Status characters sent after 'a' or 'c'; they match CurrentStatus.STATUS_ values 0 to 3 in
     * the same order.
     */
    private static final char COMMAND_STATUS_IDLE = '0';
    private static final char COMMAND_STATUS_FOCUS = '1';
    private static final char COMMAND_STATUS_SHOOT = '2';
    private static final char COMMAND_STATUS_NR = '3';  //ノイズリダクション

    /**
     * Holds the current state and which side started it, serialises state changes with a write
     * lock, and mirrors the state onto the status views, blinking the action label while shooting
     * or in NR.
     */
    private class CurrentStatus{
    	private static final int STATUS_IDLE = 0;
    	private static final int STATUS_FOCUS = 1;
    	private static final int STATUS_SHOOT = 2;
    	private static final int STATUS_NR = 3; //ノイズリダクション
    	

    	private int mStatus;
    	/**
    	 * Side that owns the current state; FROM_UNKNOWN while idle, so either side may then start
    	 * something, otherwise only the owner may change it.
    	 */
    	private int mFromWhat;
    	
    	/**
    	 * Only the write lock is used, as mutual exclusion between the worker threads that change
    	 * the state; a ReentrantReadWriteLock write lock must be unlocked by the thread that
    	 * locked it, so the same runnable that called enterChangingStatus must release it.
    	 */
    	private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    	ReentrantReadWriteLock.WriteLock mWriteLock = mLock.writeLock();
    	
    	CurrentStatus(){
    		mStatus = STATUS_IDLE;
    		mFromWhat = OnBTStatusChangeListener.FROM_UNKNOWN;
    	}
    	
    	private TextView mTextCurrentAction = null;
    	private TextView mTextRemainingMsg = null;
    	private ImageButton mButtonBTConnect = null;
    	private ToggleButton mButtonToggleBeep = null;
        
    	/**
    	 * Must run after the layout exists; it also restores the beep toggle from mIsBeepOn and
    	 * redraws status and connection so a recreated view matches the retained state.
    	 */
    	public void setupViews(){
    		View root = getView();
    		
        	mTextCurrentAction = (TextView)root.findViewById(R.id.text_current_action);
        	mTextRemainingMsg = (TextView)root.findViewById(R.id.text_remaining_msg);
        	mButtonBTConnect = (ImageButton)root.findViewById(R.id.button_bt_connect);
        	// Shows the connected controller's name, or a not-connected message when no name has
        	// been received yet.
        	mButtonBTConnect.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mParentActivity == null){
		            	Log.w(LOG_TAG, "Parent activity is already detached.");
					}
					else if(mConnectedDeviceName == null){
						Toast.makeText(mParentActivity, R.string.not_connected, Toast.LENGTH_SHORT).show();
					}
					else{
						String title = mParentActivity.getString(R.string.title_connected_controler);
						Toast.makeText(mParentActivity, title + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
					}
				}
        	});
        	mButtonToggleBeep = (ToggleButton)root.findViewById(R.id.toggleButtonBeep);
        	mButtonToggleBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mIsBeepOn = isChecked;
				}
        	});
        	mButtonToggleBeep.setChecked(mIsBeepOn);
        	showCurrentStatusView();
        	showCurrentConnectionView();
    	}
    	
    	public int getFromWhat(){
    		return mFromWhat;
    	}
    	public int getCurrentStatus(){
    		return mStatus;
    	}
    	/**
    	 * Swaps the button background between the connected and disconnected drawables, going by
    	 * the service state at the moment of the call.
    	 */
    	public void showCurrentConnectionView(){
    		if(isBTConnected()){
    			mButtonBTConnect.setBackgroundResource(R.drawable.bt_btn_back_color_on);
    		}
    		else{
    			mButtonBTConnect.setBackgroundResource(R.drawable.bt_btn_back_color_off);
    		}
    	}
    	
    	/**
    	 * Builds the label update as a runnable and runs it directly on the UI thread or posts it,
    	 * since setCurrentStatus is called from worker threads. While shooting, the message reads
    	 * remaining time for Android-started shots, which count down, and elapsed time for
    	 * controller-started shots, which count up.
    	 */
    	private void showCurrentStatusView(){
    		Runnable statusUpdate = new Runnable(){
				@Override
				public void run() {
		    		int remainingTimeRes = R.string.remaining_time;
		    		switch(mStatus){
		    		case STATUS_IDLE:
		    			mTextCurrentAction.setText(R.string.mode_idle);
		    			mTextCurrentAction.setVisibility(View.VISIBLE);
		    			mTextRemainingMsg.setText(R.string.remaining_time);
		    			break;
		    		case STATUS_FOCUS:
		    			mTextCurrentAction.setText(R.string.mode_focus);
		    			mTextRemainingMsg.setText(R.string.remaining_time);
		    			break;
		    		case STATUS_SHOOT: {
		    			mTextCurrentAction.setText(R.string.mode_shoot);
		        		int msgRes = remainingTimeRes;
		    			if(mFromWhat != OnBTStatusChangeListener.FROM_ANDROID){
		    				msgRes = R.string.elapsed_time;
		    			}
		    			mTextRemainingMsg.setText(msgRes);
		    			break;
		    		}
		    		case STATUS_NR:
		    			mTextCurrentAction.setText(R.string.mode_nr);
		    			mTextRemainingMsg.setText(R.string.remaining_time);
		    			break;
		    		}
				}
    		};
    		
    		//Uiスレッドから呼び出されている場合は直接呼び出す
    		if((mUiThread == null) || (Thread.currentThread() == mUiThread)){
    			statusUpdate.run();
    		}
    		else{
    			mHandler.post(statusUpdate);
    		}
    	}
    	/**
    	 * Commits a new state and releases the write lock taken in enterChangingStatus, so it must
    	 * be called once per locked change and from the same thread. Idle stops the blink thread,
    	 * waiting up to BT_COM_WAIT, and clears the owner; shoot and NR each start a new blink
    	 * thread; focus changes nothing else.
    	 */
    	public void setCurrentStatus(int newStatus, int fromWhat){
    		mStatus = newStatus;
    		mFromWhat = fromWhat;

    		switch(mStatus){
    		case STATUS_IDLE:
    			if((mRemMessageBlinkThread != null) && (mRemMessageBlinkThread.isAlive())){
    				mBlinkRunnable.stop();
    				try {
						mRemMessageBlinkThread.join(BT_COM_WAIT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			}
    			// Overwrites the owner assigned above, so an idle state has no owner and either
    			// side can start the next action.
    			mFromWhat = OnBTStatusChangeListener.FROM_UNKNOWN;
    			break;
    		case STATUS_SHOOT:
    			mBlinkRunnable = new BlinkRunnable();
    			mRemMessageBlinkThread = new Thread(mBlinkRunnable);
    			mRemMessageBlinkThread.start();
    			break;
    		case STATUS_NR:
    			mBlinkRunnable = new BlinkRunnable();
    			mRemMessageBlinkThread = new Thread(mBlinkRunnable);
    			mRemMessageBlinkThread.start();
    			break;
    		}

    		showCurrentStatusView();
    		mWriteLock.unlock();
    	}
    	
    	/**
    	 * Blocks until no other change is in progress; ExposureCtrlRunnable.run calls it before
    	 * anything else.
    	 */
    	public void enterChangingStatus(){
    		mWriteLock.lock();
    	}

    	public void cancelChangingStatus(){
    		mWriteLock.unlock();
    	}


    	private Thread mRemMessageBlinkThread = null;
    	BlinkRunnable mBlinkRunnable = null;
    	/**
    	 * Blinks the action label once a second by alternating its original colours with a faint
    	 * copy, for at most 1800 ticks of 200 ms (360 s) or until stop is called, then restores
    	 * the original colours.
    	 */
    	class BlinkRunnable implements Runnable{
    		private volatile boolean mIsRunning = true;
    		private volatile boolean mNormalColor = false;
    		private ColorStateList [] mCurrentActionTextColor = new ColorStateList[2];
    		
    		public void stop(){
    			mIsRunning = false;
    		}
    		
			@Override
			public void run() {
				int counter = 0;
				// The colours are read on this worker thread, while each setTextColor is posted to
				// mHandler because views may only be changed on the UI thread.
				mCurrentActionTextColor[0] = mTextCurrentAction.getTextColors();
				mCurrentActionTextColor[1] = mCurrentActionTextColor[0].withAlpha(0x20);
				while(mIsRunning && (counter < 1800)){ //360sec(6分)以上経過でタイムアウト
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					counter++;
					// Every fifth 200 ms tick, once a second, flips between index 0, the original
					// colours, and index 1, the copy with alpha 0x20.
					if((counter % 5) == 0){
			    		mHandler.post(new Runnable(){
							@Override
							public void run() {
								mTextCurrentAction.setTextColor(mCurrentActionTextColor[mNormalColor ? 0 : 1]);
								mNormalColor = !mNormalColor;
							}
			    		});
		    		}
				}
	    		mHandler.post(new Runnable(){
	    			@Override
	    			public void run(){
	    				//最後は元に戻す 
	    				mTextCurrentAction.setTextColor(mCurrentActionTextColor[0]);
	    			}
	    		});
			}
    	}
    }
    
    /**
     * Shared request flow for focus, shoot, NR and idle. Subclasses set mCommandStatus and
     * implement actionResultOK; run picks that, actionResultNG or actionResponseError, and all
     * three paths leave the write lock released.
     */
    private abstract class ExposureCtrlRunnable implements Runnable{
    	protected int mFromWhat = OnBTStatusChangeListener.FROM_UNKNOWN;
    	/**
    	 * Set from the handler by receiveMessageHandle while run polls them on a worker thread,
    	 * hence volatile.
    	 */
    	private volatile boolean mResponseOK = false;
    	private volatile boolean mResultOK = false;
    	protected char mCommandStatus = COMMAND_STATUS_IDLE;
    	
    	public void setFromWhat(int fromWhat){ mFromWhat = fromWhat; }
    	public void setResponseOK(boolean OK){ mResponseOK = OK; }
    	public void setResultOK(boolean OK){ mResultOK = OK; }
    	
    	protected abstract void actionResultOK();
    	
    	/**
    	 * No reply in time: the lock is released, a toast shown and EXPOSURE_NO_RESPONSE reported,
    	 * with the state left unchanged.
    	 */
    	protected void actionResponseError(){
			mCurrentStatus.cancelChangingStatus();
			if(mParentActivity != null){
				threadToast(mParentActivity.getString(R.string.err_msg_no_response));
			}
			else{
				Log.w(LOG_TAG, "Parent activity is already detached. missed id = " + String.valueOf(R.string.err_msg_no_response));
			}
			sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_NO_RESPONSE, mFromWhat);
    	}
    	
    	/**
    	 * The controller answered "002", so the state is left unchanged and EXPOSURE_BUSY is
    	 * reported.
    	 */
    	protected void actionResultNG(){
			mCurrentStatus.cancelChangingStatus();
			Log.w(LOG_TAG, "Already under control.");
			sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_BUSY, mFromWhat);
    	}
    	
    	@Override
		public void run() {
			// Locks first so the ownership check and the later state change happen with no other
			// request in between.
			mCurrentStatus.enterChangingStatus();
			int currentFromWhat  = mCurrentStatus.getFromWhat();
			Log.w(LOG_TAG, "CurrentStatus = " + currentFromWhat + "  mFromWhat = " + mFromWhat);
			// A request from one side is refused while the other side owns the state; e.g. while
			// the controller is shooting (owner FROM_CONTROLER), an Android focus request gets
			// EXPOSURE_BUSY without anything being sent.
			if(((OnBTStatusChangeListener.FROM_UNKNOWN != currentFromWhat) && (mFromWhat != currentFromWhat))){
				mCurrentStatus.cancelChangingStatus();
		   		sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_BUSY, mFromWhat);
			}
			else{
			
				//アンドロイドからの操作の場合のみコントローラーの応答を待つ
		    	if(OnBTStatusChangeListener.FROM_ANDROID == mFromWhat){
		    		// Flags are cleared before sending so only a reply arriving after the send
		    		// counts. The command is 'a' plus the status character, e.g. "a2" to start
		    		// shooting; the loop then checks every 200 ms, at most 15 times.
		    		mResponseOK = false;
		    		mResultOK = false;
		    		sendMessage(String.valueOf(COMMAND_ANDROID2CTRL) +  String.valueOf(mCommandStatus));
					int count = 0;
					while((count < (BT_COM_WAIT / 200)) && !mResponseOK){
						try {
							Thread.sleep(200);
							count++;
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
		    	}
		    	else{
		    		// Requests from the controller are the controller's own choice, so they count
		    		// as answered and accepted without a round trip.
		    		mResultOK = true;
		    		mResponseOK = true;
		    	}
		    	
	    		if(!mResponseOK){
	    			actionResponseError();
	    		}
	    		else if(!mResultOK){
	    			actionResultNG();
	    		}
	    		else{
	    			actionResultOK();
	    		}
			} 
		}    	
    }
    
    /**
     * Latest idle request per side, indexed by FROM_ANDROID or FROM_CONTROLER;
     * receiveMessageHandle delivers the controller's reply to the FROM_ANDROID slot.
     */
    SetIdleRunnable []mSetIdleRunnable = {null, null};
    private class SetIdleRunnable extends ExposureCtrlRunnable{
    	/**
    	 * True when this idle ends a dark frame rather than the exposure itself.
    	 */
    	private boolean mBackFromNR = false;
    	
    	SetIdleRunnable(){
    		mCommandStatus = COMMAND_STATUS_IDLE;
    	}
    	
		@Override
		protected void actionResultOK(){
			
			// State and lock are settled here on the worker thread; the record and thread
			// bookkeeping below is posted to the UI thread, where the counting threads' exit paths
			// also run.
			mCurrentStatus.setCurrentStatus(CurrentStatus.STATUS_IDLE, mFromWhat);
	    	mHandler.post(new Runnable(){
				@Override
				public void run() {
					// End of a dark frame: the record is finished with NR, handed over and
					// cleared, and the NR-finished sound played.
					if(true == mBackFromNR){
						mCurrentExposure.setWithNR(true);
						sendExposureInfo();
						mCurrentExposure = null;
		        		mNRThread = null;
						playSound(PLAY_SOUND_ON_NR_FINISH);
						sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_IDLE_OK, mFromWhat);
					}
					else{
						if(mCurrentExposure != null){
							mCurrentExposure.setCloseTime();
							// When a shot is pending and NR is wanted, the dark frame starts with
							// the exposure's real length instead of finishing the record. For
							// Android shots that is the set time minus what was left, e.g. 60 s
							// set and stopped with 20 s left gives 40 s; for controller shots it
							// is the counted elapsed time. It is requested as FROM_ANDROID, which
							// is allowed because going idle just cleared the owner.
							if((mShootingThread != null) && mUseNR){
				        		//既にシャッターが切られているのでNRスレッドを回す。
				        		int elapsedTime = (mFromWhat == OnBTStatusChangeListener.FROM_ANDROID) ?
				        					mExposureTime - mShootCountRunnable.mRemTime : mShootCountRunnable.mElapsedTime;
				        		startNR(OnBTStatusChangeListener.FROM_ANDROID, elapsedTime);
							}
							else{
								mCurrentExposure.setWithNR(false);
	    						sendExposureInfo();
	    						mCurrentExposure = null;
								playSound(PLAY_SOUND_ON_SHOOT_FINISH);
	    						sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_IDLE_OK, mFromWhat);
							}
						}
						else{
							sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_IDLE_OK, mFromWhat);
						}
                		// Cleared only after the dark-frame decision above, which depends on it
                		// being non-null.
                		mShootingThread = null;
					}
				}
	    		
	    	});
		}
    }

    /**
     * Latest focus request per side, indexed like mSetIdleRunnable.
     */
    StartFocusRunnable []mStartFocusRunnable = {null, null};
    private class StartFocusRunnable extends ExposureCtrlRunnable{
    	StartFocusRunnable(){
    		mCommandStatus = COMMAND_STATUS_FOCUS;
    	}
    	
		@Override
		protected void actionResultOK(){
			mCurrentStatus.setCurrentStatus(CurrentStatus.STATUS_FOCUS, mFromWhat);
			sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_AF_START, mFromWhat);
		}
    }
    
    /**
     * The running version query, if any; receiveMessageHandle writes the controller's replies into
     * its fields.
     */
    GetVersionRunnable mVersionRunnable = null;
    /**
     * Builds a two-line toast with this app's version and the controller's name and version,
     * asking the controller with 'p' and then 'v' and waiting up to BT_COM_WAIT for each.
     */
    private class GetVersionRunnable implements Runnable{
    	private String mAppName = null;
    	private String mVersion = null;
    	private String mMsg = null;
    	
		@Override
		public void run() {
			String ver = "(unknown)";
			try {
				//アプリのバージョン情報を取得
				if(mParentActivity == null){
					Log.w(LOG_TAG, "Parent activity is already detached.");
				}
				else{
					ver = mParentActivity.getPackageManager().getPackageInfo(mParentActivity.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The app version stays "(unknown)" when the activity is detached or the package
			// lookup fails.
			mMsg = "App:" + getString(R.string.app_name) + " Ver." + ver + "\n";
			mAppName = null;
			mVersion = null;
			if(isBTConnected()){
				//コントローラーのアプリ名とバージョンを問い合わせる
				sendMessage(String.valueOf(COMMAND_GET_APP_NAME));
				int count = 0;
				// Polls until receiveMessageHandle stores the 'p' reply's text; a reply without
				// text leaves the field null, so the wait runs to its timeout.
				while((count < (BT_COM_WAIT / 200)) && (mAppName == null)){
					try {
						Thread.sleep(200);
						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			
				sendMessage(String.valueOf(COMMAND_GET_VERSION));
				count = 0;
				while((count < (BT_COM_WAIT / 200)) && (mVersion == null)){
					try {
						Thread.sleep(200);
						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				// Fallback texts for replies that did not arrive within their wait.
				if(mAppName == null) mAppName = "Unknown Dev";
				if(mVersion == null) mVersion = "unknown";
				mMsg += "Dev:" + mAppName + " Ver." + mVersion;
			}
			else{
				mMsg += "Dev:" + getString(R.string.not_connected);
			}
			threadToast(mMsg);
		}
    }

    /**
     * Sends a brightness command and polls up to BT_COM_WAIT for mResponseOK, toasting an error
     * when it is still false; when not connected it toasts that instead.
     */
    private class LEDBrightnessRunnable implements Runnable{
    	private boolean mResponseOK;
    	private int mLEDVal;

    	LEDBrightnessRunnable(){
    		mResponseOK = false;
    		mLEDVal = 0;
    	}
    	
    	@Override
		public void run(){
			if(isBTConnected()){ 
				mResponseOK = false;
				sendMessage(String.valueOf(COMMAND_BRIGHT_CHANGE) + String.valueOf(mLEDVal));
	
				int count = 0;
				while((count < (BT_COM_WAIT / 200)) && !mResponseOK){
					try {
						Thread.sleep(200);
						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				if(!mResponseOK){
					threadToast(getString(R.string.err_msg_no_response));
				}
			}
			else{
				threadToast(getString(R.string.not_connected));
			}
    	}
    }


    /**
     * Latest exposure request per side, indexed like mSetIdleRunnable.
     */
    StartExposureRunnable []mStartExposureRunnable = {null, null};
    private class StartExposureRunnable extends ExposureCtrlRunnable{
    	
    	StartExposureRunnable(){
    		mCommandStatus = COMMAND_STATUS_SHOOT;
    	}
    	
		@Override
		protected void actionResultOK() {
			// Starts a new ExposureInfo record and the one-second counting thread; the thread's
			// side decides whether it counts mExposureTime down or counts elapsed time up.
			mCurrentStatus.setCurrentStatus(CurrentStatus.STATUS_SHOOT, mFromWhat);
			mCurrentExposure = new ExposureInfo();
			sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_START, mFromWhat);
    		mShootCountRunnable = new ShootCountRunnable();
    		// Must be set before start, because run reads it first to choose its counting mode.
    		mShootCountRunnable.mFromWhat = mFromWhat;
    		mShootingThread = new Thread(mShootCountRunnable);
    		mShootingThread.start();
		}
    }

    /**
     * Latest NR request per side, indexed like mSetIdleRunnable.
     */
    StartNRRunnable []mStartNRRunnable = {null, null};
    private class StartNRRunnable extends ExposureCtrlRunnable{
    	/**
    	 * Dark-frame length in seconds, copied into the NR counter.
    	 */
    	private int mNRTime = 0;
    	
    	StartNRRunnable(){
    		mCommandStatus = COMMAND_STATUS_NR;
    	}
    	
		@Override
		protected void actionResultOK() {
			mCurrentStatus.setCurrentStatus(CurrentStatus.STATUS_NR, mFromWhat);
			sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_NR_START, mFromWhat);
    		mNRCountRunnable = new NRCountRunnable();
    		mNRCountRunnable.mFromWhat = mFromWhat;
    		mNRCountRunnable.mRemTime = mNRTime;
    		mNRThread = new Thread(mNRCountRunnable);
    		mNRThread.start();
    		// Posted so playSound runs on the UI thread, as it does for its other callers.
    		mHandler.post(new Runnable(){
				@Override
				public void run() {
					playSound(PLAY_SOUND_ON_NR_START);
				}
    		});
		}
    }
    
    
    /**
     * Creates the service bound to mHandler so its events come back as handler messages; with no
     * attached activity nothing is created and mChatService stays null.
     */
    private void setupChat() {
        Log.d(LOG_TAG, "setupChat()");

    	if(mParentActivity == null){
    		Log.w(LOG_TAG, "ParentActivity is already detached.");
    	}
    	else{
	        // Initialize the BluetoothChatService to perform bluetooth connections
	        mChatService = new BTCameraRemoteService(mParentActivity, mHandler, UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	
	        // Initialize the buffer for outgoing messages
	        mOutStringBuffer = new StringBuffer("");
    	}
    }

    
    /**
     * Two-phase stop. While the matching counting thread is alive, this only clears its mRunning
     * flag and returns; the thread's exit runnable then calls setIdle again, finds the thread
     * finished and starts a SetIdleRunnable. When already idle it just reports EXPOSURE_IDLE_OK.
     */
    private void setIdle(boolean backFromNR, int fromWhat){
    	if(mCurrentStatus.getCurrentStatus() == CurrentStatus.STATUS_IDLE){
    		sendExposureChangeState(OnBTStatusChangeListener.EXPOSURE_IDLE_OK, fromWhat);
    	}
    	else{
	    	//ノイズリダクション以外であればこの時点でローカルなタイマーも終わらせる。
	    	if(!backFromNR){
	    		if((mShootingThread != null) && mShootingThread.isAlive()){
	    			mShootCountRunnable.mRunning = false;
	    			return;
	    		}
	    	}
	    	else{
	    		if((mNRThread != null) && mNRThread.isAlive()){
	    			mNRCountRunnable.mRunning = false;
	    			return;
	    		}
	    	}		
	    	mSetIdleRunnable[fromWhat] = new SetIdleRunnable();
	    	mSetIdleRunnable[fromWhat].mBackFromNR = backFromNR;
	    	mSetIdleRunnable[fromWhat].setFromWhat(fromWhat);
	    	new Thread(mSetIdleRunnable[fromWhat]).start();
    	}
    }

    
    /**
     * Skipped when already focusing; otherwise the request runs on a new worker thread because it
     * may block waiting for a reply.
     */
    private void startFocusing(int fromWhat){
    	if(CurrentStatus.STATUS_FOCUS != mCurrentStatus.getCurrentStatus()){
	    	mStartFocusRunnable[fromWhat] = new StartFocusRunnable();
	    	mStartFocusRunnable[fromWhat].setFromWhat(fromWhat);
	    	new Thread(mStartFocusRunnable[fromWhat]).start();
    	}
    }
    
    /**
     * Skipped when already shooting; the new runnable replaces the side's previous one in the
     * array.
     */
    private void startExposure(int fromWhat){
    	if(CurrentStatus.STATUS_SHOOT != mCurrentStatus.getCurrentStatus()){
	    	mStartExposureRunnable[fromWhat] = new StartExposureRunnable();
	    	mStartExposureRunnable[fromWhat].setFromWhat(fromWhat);
	    	new Thread(mStartExposureRunnable[fromWhat]).start();
    	}
    }
    
    /**
     * Skipped when already in NR; nrTime is in seconds.
     */
    private void startNR(int fromWhat, int nrTime){
    	if(CurrentStatus.STATUS_NR != mCurrentStatus.getCurrentStatus()){
	    	mStartNRRunnable[fromWhat] = new StartNRRunnable();
	    	mStartNRRunnable[fromWhat].setFromWhat(fromWhat);
	    	mStartNRRunnable[fromWhat].mNRTime = nrTime;
	    	new Thread(mStartNRRunnable[fromWhat]).start();
    	}
    }
    

    /**
     * Parses one received message: character 0 is the command, character 1 the status, and
     * anything from character 2 on is the text. E.g. "a2000" answers the Android shoot request as
     * accepted, "a2002" as refused, and "c1" is the controller asking to focus.
     */
    private void receiveMessageHandle(String readMessage){
    	//Android2Ctrlに対する返事（暫定）
    	String msg = null;
    	if(readMessage.length() > 2){
    		msg = readMessage.substring(2);
    	}
    	switch(readMessage.charAt(0)){
    	case COMMAND_ANDROID2CTRL: {
    		ExposureCtrlRunnable runnable = null;
    		// A reply without text, such as just "a2", is ignored, so the waiting runnable times
    		// out.
    		if(msg != null){
	    		switch(readMessage.charAt(1)){
	    		case COMMAND_STATUS_IDLE: 
    				runnable = mSetIdleRunnable[OnBTStatusChangeListener.FROM_ANDROID];
    				break;
	    		case COMMAND_STATUS_FOCUS: 
	    			runnable = mStartFocusRunnable[OnBTStatusChangeListener.FROM_ANDROID]; 
	    			break;
	    		case COMMAND_STATUS_SHOOT:
	    			runnable = mStartExposureRunnable[OnBTStatusChangeListener.FROM_ANDROID];
	    			break;
	    		case COMMAND_STATUS_NR:
	    			runnable = mStartNRRunnable[OnBTStatusChangeListener.FROM_ANDROID];
	    			break;
	    		}
	    		// Null when no request of that kind has been started from Android yet.
	    		if(runnable != null){
		    		if(msg.equals("002")){
		    			runnable.setResultOK(false);
		    		}
		    		else{
		    			runnable.setResultOK(true);
		    		}
		    		runnable.setResponseOK(true);
	    		}
    		}
    		break;
    	}
    	case COMMAND_CTRL2ANDROID:
    		switch(readMessage.charAt(1)){
    		case COMMAND_STATUS_IDLE:
    			setIdle(false, OnBTStatusChangeListener.FROM_CONTROLER);
    			break;
    		case COMMAND_STATUS_FOCUS:
    			// A focus request from the controller is ignored while shooting.
    			if(CurrentStatus.STATUS_SHOOT != mCurrentStatus.getCurrentStatus()){
    				startFocusing(OnBTStatusChangeListener.FROM_CONTROLER);
    			}
    			break;
    		case COMMAND_STATUS_SHOOT:
    			startExposure(OnBTStatusChangeListener.FROM_CONTROLER);
    			break;
    		case COMMAND_STATUS_NR:
    			//コントローラー主導では行わない。
    			Log.w(LOG_TAG, "Invalid Command : startNR(CurrentStatus.FROM_CONTROLER)");
    			break;
    		}
    		break;
    	// Stored into the waiting version query; msg is null when the reply carries no text.
    	case COMMAND_GET_APP_NAME:
    		if(mVersionRunnable != null){
    			mVersionRunnable.mAppName = msg;
    		}
    		break;
    	case COMMAND_GET_VERSION:
    		if(mVersionRunnable != null){
    			mVersionRunnable.mVersion = msg;
    		}
    		break;
    	case COMMAND_ERROR:
    		if(msg.equals("001")){
    			if(mParentActivity == null){
    		    	Log.w(LOG_TAG, "Parent activity is already detached.");
    			}
    			else{
	    			Toast.makeText(mParentActivity,R.string.err_msg_turn_off_controller_sw,Toast.LENGTH_SHORT).show();
    			}
    		}
    		break;
    	}
    }
    
    
    /**
     * Receives BTCameraRemoteService events and also runs the runnables posted throughout this
     * fragment; service events are dropped while detached.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(mParentActivity == null){
            	Log.w(LOG_TAG, "Parent activity is already detached.");
        	}
        	else{
        		OnBTStatusChangeListener listener = (OnBTStatusChangeListener)mParentActivity;
        		
	            switch (msg.what) {
	            case BTCameraRemoteService.MESSAGE_STATE_CHANGE:
	            	Log.i(LOG_TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
	            	if(listener != null){
		                switch (msg.arg1) {
		                case BTCameraRemoteService.STATE_CONNECTED:
		                	listener.onBTConnectionChange(OnBTStatusChangeListener.CONNECTION_STATUS_CONNECTED, mConnectedDeviceName);
		                	break;
		                case BTCameraRemoteService.STATE_CONNECTING:
		                	listener.onBTConnectionChange(OnBTStatusChangeListener.CONNECTION_STATUS_CONNECTING, mConnectedDeviceName);
		                	break;
		                case BTCameraRemoteService.STATE_NONE:
		                	listener.onBTConnectionChange(OnBTStatusChangeListener.CONNECTION_STATUS_DISCONNECTED, null);
		                	break;
		                }
		                mCurrentStatus.showCurrentConnectionView();
		                setConnectActionBarIcon();
	            	}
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
	                // Kept for getBTName and the connect button's toast.
	                mConnectedDeviceName = msg.getData().getString("device_name");
	                break;
	            case BTCameraRemoteService.MESSAGE_TOAST:
	            	Log.i(LOG_TAG, msg.getData().getString("toast"));
	            	if(listener != null){
		            	String message = msg.getData().getString("toast");
		            	// The service reports connection failures as toast text, so the text is
		            	// compared with the same string resources to turn it into a connection
		            	// status; any other text is shown as a toast.
		            	if(message.equals(mParentActivity.getString(R.string.can_not_connect))){
		            		listener.onBTConnectionChange(OnBTStatusChangeListener.CONNECTION_STATUS_CANT_CONNECT, null);
		            		mCurrentStatus.showCurrentConnectionView();
		            	}
		            	else if(message.equals(mParentActivity.getString(R.string.connection_lost))){
		            		listener.onBTConnectionChange(OnBTStatusChangeListener.CONNECTION_STATUS_CONNECTION_LOST, null);
		            		mCurrentStatus.showCurrentConnectionView();
		            	}
		            	else{
		            		Toast.makeText(mParentActivity, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();                    	
		            	}
	            	}
	                break;
	            }
        	}
        }
    };

    /**
     * Counts a shot in whole seconds on its own thread: Android shots count mRemTime down from
     * mExposureTime and stop once it is 1 or less or mRunning is cleared; controller shots count
     * mElapsedTime up until mRunning is cleared.
     */
    private class ShootCountRunnable implements Runnable{
    	/**
    	 * Cleared from other threads, by setIdle and onDestroy, to end the loop.
    	 */
    	private boolean mRunning = true;
    	private int mRemTime;
    	private int mElapsedTime;
    	private int mFromWhat = OnBTStatusChangeListener.FROM_UNKNOWN;
    	
    	@Override
		public void run(){
    		//mFromWhat には既に値を入れておくこと。
    		if(mFromWhat == OnBTStatusChangeListener.FROM_ANDROID){
    			mRemTime = mExposureTime;
    		}
    		else{
    			mElapsedTime = 0;
    		}

    		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
    		long startTime = System.currentTimeMillis();
    		int elapsedTime = 0;
			while(mRunning && (((mRemTime > 1) && (mFromWhat == OnBTStatusChangeListener.FROM_ANDROID))
					|| (mFromWhat != OnBTStatusChangeListener.FROM_ANDROID))){
				try {
					long now = System.currentTimeMillis();
					// Whole seconds since start; comparing with the last value catches each new
					// second, and divT covers any seconds missed when the thread ran late, e.g.
					// last 4 and now 6 moves the count by 2.
					int newElapsedTime = (int)((now - startTime) / 1000);
					if(newElapsedTime > elapsedTime){
						if(mIsBeepOn){
							toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
						}
						int divT = newElapsedTime - elapsedTime;
						if(mFromWhat == OnBTStatusChangeListener.FROM_ANDROID){
			        		mRemTime -= divT;
						}
						else{
							mElapsedTime += divT;
						}
						elapsedTime = newElapsedTime;

						// Posted because the views and the activity callback must be used on the
						// UI thread; it reads the fields when it runs, so it shows the latest
						// count.
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								if(mParentActivity == null){
					            	Log.w(LOG_TAG, "Parent activity is already detached");
								}
								else{
									OnBTStatusChangeListener listener = (OnBTStatusChangeListener)mParentActivity;
									listener.onRemainingTimeChanged(OnBTStatusChangeListener.EXPOSURE_START, mRemTime, mFromWhat);
								}
	
								int displayTime;
								if(mFromWhat == OnBTStatusChangeListener.FROM_ANDROID){
									displayTime = mRemTime;
								}
								else{
									displayTime = mElapsedTime;
								}
								
								// Minutes and seconds, e.g. 125 becomes "02:05".
								mTextRemaining.setText(String.format("%02d:%02d", (displayTime / 60), (displayTime % 60)));
							}
						});
	        		}
    				long nowAfterWork = System.currentTimeMillis();
					// Sleeps until the next whole second counted from startTime, so timing does
					// not drift; e.g. 1350 ms after start with elapsedTime 1 it sleeps 650 ms.
					int sleepTime = (int)(startTime + (elapsedTime + 1) * 1000L - nowAfterWork);
					if(sleepTime > 0){
						Thread.sleep(sleepTime);
					}
				} catch(InterruptedException e) {
					e.printStackTrace();
					mRunning = false;
				}
			}
    		// The end of the shot is handed to the UI thread; joining there waits until this
    		// thread has fully ended, so setIdle sees it as not alive and sends the idle command
    		// instead of only clearing the flag.
    		mHandler.post(new Runnable(){
    			@Override
    			public void run(){
    				try {
						mShootingThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally{
			        	//シャッター動作終了
			        	setIdle(false, mFromWhat);
			        	mTextRemaining.setText(R.string.remaining);
					}
    			}
    		});
    	}
    	
    }
    
    /**
     * Counts a dark frame down from mRemTime once per second like ShootCountRunnable; when it
     * ends, setIdle with backFromNR true finishes the record with NR.
     */
    private class NRCountRunnable implements Runnable{
    	private boolean mRunning = true;
    	private int mRemTime;
    	private int mFromWhat;

    	@Override
		public void run() {
			ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

    		long startTime = System.currentTimeMillis();
    		int elapsedTime = 0;
			// An NR time of 0 or less skips the loop and ends at once.
			while(mRunning && (mRemTime > 0)){
				try {
					long now = System.currentTimeMillis();
					int newElapsedTime = (int)((now - startTime) / 1000);
					if(newElapsedTime > elapsedTime){
						if(mIsBeepOn){
							toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);    						
						}
    					mRemTime -= newElapsedTime - elapsedTime;
    					elapsedTime = newElapsedTime;

    					mHandler.post(new Runnable(){
							@Override
							public void run() {
								if(mParentActivity == null){
									Log.w(LOG_TAG, "Parent activity is already detached");
								}
								else{
									OnBTStatusChangeListener listener = (OnBTStatusChangeListener)mParentActivity;
									listener.onRemainingTimeChanged(OnBTStatusChangeListener.EXPOSURE_NR_START, mRemTime, mFromWhat);
								}
								mTextRemaining.setText(String.format("%02d:%02d", (mRemTime / 60), (mRemTime % 60)));
							}
						});
					}
    				long nowAfterWork = System.currentTimeMillis();
    				// Same drift-free sleep to the next whole second as in ShootCountRunnable.
    				int sleepTime = (int)(startTime + (elapsedTime + 1) * 1000L - nowAfterWork);
    				if(sleepTime > 0){
    					Thread.sleep(sleepTime);    						
    				}
				} catch(InterruptedException e) {
					e.printStackTrace();
					mRunning = false;
    			}
			}
    		// Joined on the UI thread for the same reason as the shot counter, so setIdle gets
    		// past its thread-alive check.
    		mHandler.post(new Runnable(){
    			@Override
    			public void run(){
    				try {
						mNRThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally{
				        //ノイズリダクション動作終了
						setIdle(true, OnBTStatusChangeListener.FROM_ANDROID);
						mTextRemaining.setText(R.string.remaining);
					}
    			}
    		});

    	}
    }
    /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (!isBTConnected()) {
        	// The toast is posted through mHandler, so this check also works when called from
        	// worker threads.
        	threadToast(R.string.not_connected);
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
        	byte[] send = message.getBytes();
            // The bytes use the platform default charset; an empty message sends nothing.
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }
    
    /**
     * Stops and releases the current player so only one sound exists at a time; called before each
     * new sound and on destroy.
     */
    private void stopSound(){
		if(mShootFinishSound != null){
			if(mShootFinishSound.isPlaying()){
				mShootFinishSound.stop();
			}
			mShootFinishSound.release();
			mShootFinishSound = null;
		}
    }
    
    /**
     * Picks a clip from the voice setting: none plays nothing, the woman voice picks a clip by
     * event, and each numbered setting plays its one clip for every event. An unknown event or
     * setting is logged and nothing plays.
     */
    private void playSound(int soundEvent){
		stopSound();
    	if(mParentActivity == null){
			Log.w(LOG_TAG, "ParentActivity is already detached.");
    	}
    	else{
	    	int soundID;
	    	switch (BTCameraRemoteSettingActivity.getVoice(mParentActivity)) {
				case BTCameraRemoteSettingActivity.SOUND_NONE: return;
				case BTCameraRemoteSettingActivity.SOUND_WOMAN_VOICE: {
					switch(soundEvent){
					case PLAY_SOUND_ON_SHOOT_FINISH: soundID = R.raw.picture_finished; break;
					case PLAY_SOUND_ON_NR_START: soundID = R.raw.darkframe_started; break;
					case PLAY_SOUND_ON_NR_FINISH: soundID = R.raw.darkframe_finished; break;
					default:
						Log.w(LOG_TAG, "invalid sound event(0): " + String.valueOf(soundEvent));
						return;
					}
					break;
				}
				case BTCameraRemoteSettingActivity.SOUND_SOUND1:	soundID = R.raw.sound1;	break;
				case BTCameraRemoteSettingActivity.SOUND_SOUND2:	soundID = R.raw.sound2;	break;
				case BTCameraRemoteSettingActivity.SOUND_SOUND3:	soundID = R.raw.sound3;	break;
				case BTCameraRemoteSettingActivity.SOUND_SOUND4:	soundID = R.raw.sound4;	break;
				case BTCameraRemoteSettingActivity.SOUND_SOUND5:	soundID = R.raw.sound5;	break;
				case BTCameraRemoteSettingActivity.SOUND_SOUND6:	soundID = R.raw.sound6;	break;
				case BTCameraRemoteSettingActivity.SOUND_SOUND7:	soundID = R.raw.sound7;	break;
				default:
					Log.w(LOG_TAG, "invalid sound setting(1): " + String.valueOf(BTCameraRemoteSettingActivity.getVoice(mParentActivity)));
					return;
	    	}
				
		    // Kept in mShootFinishSound so the next playSound or onDestroy can stop and release
		    // it.
		    mShootFinishSound = MediaPlayer.create(mParentActivity, soundID);
		    mShootFinishSound.setLooping(false);
		    mShootFinishSound.start();
    	}
	}
    
    /**
     * Recolours the connect item and switches its title between connect and disconnect; done only
     * once the item has been found and when the host is BTCameraCtrlActivity.
     */
    private void setConnectActionBarIcon(){
    	if((mMenuItemConnectCamera != null) && (mParentActivity instanceof BTCameraCtrlActivity)){
    		Drawable icon = mMenuItemConnectCamera.getIcon();
    		//Drawableはicon.setColorFilterするとすべて変更色で上書きされるのでicon.mutate()しておく。
    		icon.mutate();
    		
    		if(isBTConnected()){
    			icon.setColorFilter(-R.attr.domainLabelAnchorPosition, PorterDuff.Mode.SRC_IN);
    			mMenuItemConnectCamera.setTitle(R.string.disconnect_camera);
    		}
    		else{
    			icon.setColorFilter(0x80808080, PorterDuff.Mode.SRC_IN);
    			mMenuItemConnectCamera.setTitle(R.string.connect);
    		}
    	}
    }

}
