/*
 * Runs a Bluetooth text-command session with an auto guider from a retained options-menu fragment:
 * it connects through BTCameraRemoteService, sends start, stop, delete and fetch requests, and
 * downloads a log file to local storage. Each request runs as an AsyncTask that sets
 * mCommandState, writes the command, and blocks on its own monitor until the main-thread handler
 * routes a reply back into it. mHandler receives every service event, and receiveMessageHandle
 * uses mCommandState to choose which task gets a received string. The log download reports its
 * result to the attached activity through OnReceiveLogCompleted.
 */
package com.jalrira.btcameracontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalrira.btcameracontrol.tools.MessageDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The attaching activity must implement OnReceiveLogCompleted, and it gets the download result
 * from this fragment; menu confirmation dialogs call back through OnDialogButtonClickListener.
 */
public class AutoGuiderLogFragment extends Fragment implements MessageDialogFragment.OnDialogButtonClickListener{

    //オートガイダーとやり取りするコマンドの定義
    private static final String COMMAND_ACK = "ACK";
    /**
     * Plain-text command words written to the device; ACK and NAK also head its replies, and
     * parseAckNak tests for them with startsWith.
     */
    private static final String COMMAND_NAK = "NAK";
    private static final String COMMAND_START_LOGGING = "START_LOG";
    private static final String COMMAND_STOP_LOGGING = "STOP_LOG";
    private static final String COMMAND_GET_LOG_SIZE = "LOG_SIZE";
    private static final String COMMAND_DEL_LOG = "RMV_LOG";
    private static final String COMMAND_GET_LOG = "GET_LOG";
    private static final String COMMAND_CANCEL_LOG = "CANCEL_LOG";

    /**
     * Reason texts a device reply may carry after "NAK:"; none of the shown code compares against
     * them.
     */
    private static final String COMMAND_ERR_REASON_NO_LOG_FILE = "no log file";
    private static final String COMMAND_ERR_REASON_CANNOT_REMOVE_LOG = "can not remove log";
    private static final String COMMAND_ERR_REASON_ALREADY_LOGGING = "already logging";
    private static final String COMMAND_ERR_REASON_NOT_LOGGING_STARTED = "logging not started";
    private static final String COMMAND_ERR_REASON_INVALID_COMMAND = "invalid command";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1; //Bluetoothデバイス選択
    /**
     * Request codes that onActivityResult uses to tell the device picker's result from the
     * Bluetooth-enable result.
     */
    private static final int REQUEST_ENABLE_BT = 2; //Bluetooth有効化
    
    private static final String LOG_TAG = AutoGuiderLogFragment.class.getSimpleName();
    
    //各種状態定数定義
    private static final int COMMAND_STATE_IDLE = 0;
    /**
     * Values of mCommandState; each non-idle value names the command whose reply is awaited, so
     * receiveMessageHandle can route incoming text.
     */
    private static final int COMMAND_STATE_SEND_START_LOGGING = 1;
    private static final int COMMAND_STATE_SEND_STOP_LOGGING = 2;
    private static final int COMMAND_STATE_SEND_GET_LOG = 3;
    private static final int COMMAND_STATE_SEND_DEL_LOG = 4;

    /**
     * Maps a command state to the command word sent for it; COMMAND_STATE_IDLE has no entry, so a
     * lookup with it returns null.
     */
    private static final Map<Integer, String> CMD_STATE_PAIR = new HashMap<Integer, String>(){
        {
            put(COMMAND_STATE_SEND_START_LOGGING, COMMAND_START_LOGGING);
            put(COMMAND_STATE_SEND_STOP_LOGGING, COMMAND_STOP_LOGGING);
            put(COMMAND_STATE_SEND_GET_LOG, COMMAND_GET_LOG);
            put(COMMAND_STATE_SEND_DEL_LOG, COMMAND_DEL_LOG);
        }
    };
    
    //Bluetoothアダプタ
    private BluetoothAdapter mBluetoothAdapter = null;
    //Bluetoothサービス
    private BTCameraRemoteService mAutoGuiderService;
    //親Activity
    private Activity mParentActivity = null;
    //BTデバイスの名前
    private String mConnectedDeviceName = null;
    //オートガイダー接続メニュー項目
    private MenuItem mMenuItemConnectAutoGuider;
    //送信用メッセージ
    private StringBuffer mOutStringBuffer;

    //オートガイダーからログを受け取ったか知らせるコールバック
    private OnReceiveLogCompleted mOnReceiveLogCompleted = null;
    
    /**
     * Written by the worker threads of the tasks and by onPostExecute/onCancelled, and read on the
     * main thread in receiveMessageHandle to pick who gets a reply.
     */
    private int mCommandState = COMMAND_STATE_IDLE;
    /**
     * Set only inside the start/stop task callbacks, which run on the worker thread, so the value
     * changes only after a reply or timeout.
     */
    private boolean mIsLogging = false;
    
    /**
     * Each field holds the latest task of its kind; receiveMessageHandle delivers replies to
     * whatever task the field points at when a reply arrives.
     */
    private SendCommandAndWaitAsyncTask mSendStartLoggingAsyncTask = null;
    private SendCommandAndWaitAsyncTask mSendStopLoggingAsyncTask = null;
    private SendCommandAndWaitAsyncTask mSendDelLogAsyncTask = null;
    private GetLogFileAsyncTask mGetLogFileAsyncTask = null;
    
    /**
     * Fragment生成
     */
    public static AutoGuiderLogFragment newInstance() {
        AutoGuiderLogFragment f = new AutoGuiderLogFragment();
        return f;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate");
        // The menu entry for connecting is supplied by onCreateOptionsMenu, so options-menu
        // callbacks must be enabled.
        setHasOptionsMenu(true);
        // Keeps this instance, with its service and running tasks, across activity recreation;
        // onAttach then points mParentActivity at the new activity.
        setRetainInstance(true);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.d(LOG_TAG, "BT = " + String.valueOf(mBluetoothAdapter == null));
    }
    
    /**
     * With no Bluetooth adapter the host activity is closed, provided it is still attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        if (mBluetoothAdapter == null) {
            
            if(null == mParentActivity){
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
        
        // Creates the service only once; if no activity is attached yet, setupLog leaves it null
        // and every command reports "not connected".
        if(mAutoGuiderService == null) setupLog();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Starts listening only from STATE_NONE, so a service that is already connecting or
        // connected is not restarted each time the fragment resumes.
        if (mAutoGuiderService != null) {
            // Only if the state is STATE_NONE, do we know that we haven't
            // started already
            if (mAutoGuiderService.getState() == BTCameraRemoteService.STATE_NONE) {
                // Start the Bluetooth services
                mAutoGuiderService.start();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stopping here rather than in onStop keeps the link alive while the activity is merely in
        // the background.
        if(mAutoGuiderService != null) mAutoGuiderService.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "onActivityResult " + resultCode);
        
        // The picker result hands back an address string under EXTRA_DEVICE_ADDRESS, which is
        // turned into a device and passed to the service's connect.
        switch(requestCode){
        case REQUEST_CONNECT_DEVICE:
            if(resultCode == Activity.RESULT_OK){
                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                String tmpStr;
                tmpStr = device.getAddress();
                if(tmpStr == null)tmpStr = "null";
                Log.i(LOG_TAG, tmpStr);
                tmpStr = device.getName();
                if(tmpStr == null)tmpStr = "null";
                Log.e(LOG_TAG, tmpStr);
                //デバイスと接続
                mAutoGuiderService.connect(device);
            }
            break;
        // A successful enable creates the service; a refusal only shows a short notice and the
        // fragment keeps running.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a log session
                setupLog();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(LOG_TAG, "BT not enabled");
                if(null == mParentActivity){
                    Log.w(LOG_TAG, "ParentActivity is already detached.");
                }else{
                    Toast.makeText(mParentActivity, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i(LOG_TAG, "onAttach");
        // On a mismatch the Throwable is only printed; the cast below then throws
        // ClassCastException.
        if(!(activity instanceof OnReceiveLogCompleted)){
            try {
                throw new Throwable("Activity not instance of OnReceiveLogCompleted");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Stored as a listener so the log tasks can report even though they keep no activity
        // reference of their own.
        mOnReceiveLogCompleted = (OnReceiveLogCompleted)activity;
        mParentActivity = activity;
    }
    
    @Override
    public void onDetach(){
        super.onDetach();
        mParentActivity = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.auto_guider_log, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        // Re-read on every menu preparation, so the icon colour reflects the connection state
        // whenever the menu is redrawn.
        mMenuItemConnectAutoGuider = menu.findItem(R.id.connect_auto_guider);
        setConnectActionBarIcon();
    }

    /**
     * Runs through mHandler; the attached check happens when it runs rather than when it is
     * posted, because the activity may detach in between.
     */
    private class ToastRunnable implements Runnable{
        String mMsg = null;
        @Override
        public void run() {
            if(mParentActivity == null){
                Log.w(LOG_TAG, "Parent activity is already detached. Missed message is " + mMsg);
            }else{
                Toast.makeText(mParentActivity, mMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * メインスレッドでトースト表示するためのメソッド
     * @param id 文字列ID
     */
    private void threadToast(int id){
        // Converts the resource id while the activity is still reachable, since the string lookup
        // needs a context.
        if(null != mParentActivity) threadToast(mParentActivity.getString(id));
        else{
            Log.w(LOG_TAG, "Parent activity is already detached. missed ID is " + String.valueOf(id));
        }
    }

    /**
     * メインスレッドでトースト表示するメソッド
     * @param msg 表示する文字列
     */
    private void threadToast(String msg){
        //メインスレッドでTOASTを実行する
        ToastRunnable r = new ToastRunnable();
        r.mMsg = msg;
        // Posting lets worker threads such as the AsyncTasks in sendMessage request a toast,
        // because the Toast is created when the handler runs it.
        mHandler.post(r);
    }
    
    
    /**
     * メニューを選択した時のイベント
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LOG_TAG, item.toString());
        
        boolean status = false;
        // For the connect entry: when detached it does nothing; when not connected it opens the
        // device picker; when connected it asks for confirmation before disconnecting, and
        // onPositiveClick does the disconnect.
        switch (item.getItemId()) {
        //オートガイダーに接続メニューを押した時
        case R.id.connect_auto_guider:
            if(null == mParentActivity){
                Log.w(LOG_TAG, "Parent activity is already detached.");
            }else if(!isBTConnected()){
                Intent serverIntent = new Intent(mParentActivity, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }else{
                DialogFragment dlgFragment = MessageDialogFragment.newInstance(R.string.confirm_title
                        , R.string.disconnect_confirm_message, this);
                dlgFragment.show(getChildFragmentManager(), "dialog");
            }
            // The connect entry always counts as handled, even when the activity was detached and
            // nothing happened.
            status = true;
            break;
        default:
            status = super.onOptionsItemSelected(item);
            break;
        }
        return status;
    }

    /**
     * BTサービスとの接続を切る。
     */
    @Override
    public void onPositiveClick() {
        // Called from the disconnect confirmation dialog; stopping the service drops the link, and
        // the state change arrives back through mHandler.
        if(mAutoGuiderService != null)mAutoGuiderService.stop();
    }
    
    /**
     * BTサービスとの接続を切断しないで何もしない
     */
    @Override
    public void onNegativeClick() {
        //DO NOTHING
    }

    /**
     * logを受け取った事を知らせるコールバックインターフェース
     *
     */
    public interface OnReceiveLogCompleted{
        /**
         * ログを受け取ったか知らせるコールバック
         * @param success true:成功、false:失敗(キャンセルの場合も含む)
         * @param errorMsg 失敗した時のエラーメッセージ。成功の場合はnullが渡される
         */
        void onReceiveLogCompleted(boolean success, String errorMsg);
    }

    /**
     * Set up the Bluetooth service.
     */
    private void setupLog() {
        // Creates the service with mHandler, so every connection event and received byte comes
        // back to this fragment on the handler's thread.
        Log.d(LOG_TAG, "setupChat()");

        // Initialize the BTCameraRemoteService to perform bluetooth connections
        if(mParentActivity == null){
            Log.w(LOG_TAG, "ParentActivity is already detached.");
        }else{
            // The UUID identifies the service record used when the Bluetooth connection is made.
            mAutoGuiderService = new BTCameraRemoteService(mParentActivity, mHandler,
                    UUID.fromString("94f39d29-7d6d-437d-973b-fba39e49d4ee"));
            
            // The buffer is created only when the service is, so sendMessage can reach it only
            // after isBTConnected has passed.
            mOutStringBuffer = new StringBuffer("");
        }
    }
    
    /**
     * オートガイダーとの接続状態を返す
     * @return true:接続中、false:未接続
     */
    public boolean isBTConnected(){
        //状態3:接続中
        if((mAutoGuiderService == null) || (mAutoGuiderService.getState() != BTCameraRemoteService.STATE_CONNECTED)) return false;
        // Connected means a service exists and reports STATE_CONNECTED; connecting or idle both
        // count as not connected.
        return true;
    }

    /**
     * Returns null when not connected, even if a device name was received earlier.
     */
    public String getBTName(){
        if(!isBTConnected()) return null;
        return mConnectedDeviceName;
    }
    
    /**
     * サービス経由でMessageを送信する
     * @param message message to send
     */
    private void sendMessage(String message) {
        //サービスと接続されていなかったらメッセージは送らない
        if (!isBTConnected()) {
            // Can run on a worker thread, so the notice goes through threadToast instead of making
            // a Toast directly.
            threadToast(R.string.not_connected);
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the service to write
            byte[] send = message.getBytes();
            // An empty message is skipped; otherwise the string is encoded with the platform
            // default charset before writing.
            mAutoGuiderService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }

    /**
     * 接続状態に合わせてオートガイダーアイコンの色を変える。
     */
    private void setConnectActionBarIcon(){
        // Returns early until the menu has been prepared, and also for any activity other than
        // BTCameraCtrlActivity.
        if(mMenuItemConnectAutoGuider == null) return;
        if(!(mParentActivity instanceof BTCameraCtrlActivity)) return;
        
        Drawable d = mMenuItemConnectAutoGuider.getIcon();
        // mutate gives this item its own drawable state, so the colour filter does not spread to
        // other users of the same icon resource.
        d.mutate();
        if(isBTConnected()){
            d.setColorFilter(-R.attr.domainLabelAnchorPosition
                    ,PorterDuff.Mode.SRC_IN);
            mMenuItemConnectAutoGuider.setTitle(R.string.disconnect_autoguider);
       }
        else{
            // Not connected: a fixed filter colour, and the title switches to the connect action.
            d.setColorFilter(0x80808080
                    ,PorterDuff.Mode.SRC_IN);
            mMenuItemConnectAutoGuider.setTitle(R.string.connect_autoguider);
        }
    }
    
    /**
     * The Handler that gets information back from the BTCameraRemoteService
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // All events are dropped while detached, including received data, so a running task
            // gets no reply then and ends by timeout.
            if(mParentActivity == null) return; //すでにactivityがdetachされている場合は何もしない
            
            switch (msg.what) {
            // arg1 carries the new state; a state other than the three listed leaves str null and
            // shows no toast, but the icon is still refreshed.
            case BTCameraRemoteService.MESSAGE_STATE_CHANGE: //状態変化
                Log.i(LOG_TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                String str = null;
                switch (msg.arg1) {
                case BTCameraRemoteService.STATE_CONNECTED: //接続中
                    // Uses the last device name stored by MESSAGE_DEVICE_NAME. It is null if none has
                    // arrived yet.
                    str = getString(R.string.toast_connect_to) + mConnectedDeviceName;
                    break;
                case BTCameraRemoteService.STATE_CONNECTING: //接続処理中
                    str = getString(R.string.title_connecting);
                    break;
                case BTCameraRemoteService.STATE_NONE: //未接続
                    str = getString(R.string.title_not_connected);
                    break;
                }
                if(str != null){
                    Toast.makeText(mParentActivity, str, Toast.LENGTH_SHORT).show();
                }
                setConnectActionBarIcon();
                break;
            // Echo of bytes just written, used only for logging.
            case BTCameraRemoteService.MESSAGE_WRITE: //送信
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                String writeMessage = new String(writeBuf);
                Log.i(LOG_TAG, "Send:"+writeMessage);
                break;
            // arg1 is the number of valid bytes in obj, so only that prefix becomes text before
            // being routed by command state.
            case BTCameraRemoteService.MESSAGE_READ: //受信
                //mCommandが送信されるとACKがここに返ってくる
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
                Log.i(LOG_TAG, "Resv:"+readMessage);
                receiveMessageHandle(readMessage);
                break;
            // Saved for the connected toast and getBTName; the device name event is handled only
            // by storing it.
            case BTCameraRemoteService.MESSAGE_DEVICE_NAME: //デバイス名
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString("device_name");
                break;
            // Service-side notices carry their text in the Bundle under the key "toast".
            case BTCameraRemoteService.MESSAGE_TOAST: //トースト
                Log.i(LOG_TAG, msg.getData().getString("toast"));
                Toast.makeText(mParentActivity, msg.getData().getString("toast"),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    /**
     * オートガイダーとの通信が成功したか確認する。
     * @param resvMsg BTのサービスから受け取ったメッセージ
     * @return 成功した場合はnullが返る。失敗の場合はエラーメッセージが返る
     * @throws Throwable
     */
    private String parseAckNak(String resvMsg)throws Throwable{
        // Returns null for any reply starting with ACK; "NAK:no log file" splits into two parts
        // and returns "no log file".
        String errMsg = null;
        if(resvMsg.startsWith(COMMAND_ACK))errMsg = null;
        else if(resvMsg.startsWith(COMMAND_NAK)){ 
            String[] cmd = resvMsg.split(":");
            // A NAK without exactly one colon, such as "NAK" or "NAK:a:b", throws instead of
            // returning a reason.
            if(cmd.length != 2) throw new Throwable("Invalid message:" + resvMsg);
            errMsg = cmd[1];
        }else{
            // Anything not starting with ACK or NAK throws; callers only print it, so the waiting
            // task is never notified and ends by timeout.
            throw new Throwable("Nether ACK nor NAK:" + resvMsg);
        }
        return errMsg;
    }
    
    /**
     * BTのサービスから受け取ったメッセージを処理する。
     * @param readMessage 受け取ったメッセージ
     */
    private void receiveMessageHandle(String readMessage){
        // The current command state decides who owns the text: idle only logs it, the three
        // ACK/NAK commands parse it, and a log download gets the raw string.
        switch(mCommandState){
        case COMMAND_STATE_IDLE:
            Log.i(LOG_TAG, "Msg = " + readMessage);
            break;
        case COMMAND_STATE_SEND_START_LOGGING:
            // A state without its task means the reply is dropped, not queued.
            if(mSendStartLoggingAsyncTask == null){
                Log.e(LOG_TAG, "StartLoggingRunnable doesn't run");
                return;
            }
            try {
                String errMsg = parseAckNak(readMessage);
                Log.e(LOG_TAG, (errMsg == null) ? "null" : errMsg);
                // Wakes the task blocked in doInBackground; success is exactly "no error text".
                mSendStartLoggingAsyncTask.onCommandReceive(errMsg == null, errMsg);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            break;
        case COMMAND_STATE_SEND_STOP_LOGGING:
            if(mSendStopLoggingAsyncTask == null){
                Log.e(LOG_TAG, "StopLoggingRunnable doesn't run");
                return;
            }
            try {
                String errMsg = parseAckNak(readMessage);
                Log.e(LOG_TAG, (errMsg == null) ? "null" : errMsg);
                mSendStopLoggingAsyncTask.onCommandReceive(errMsg == null, errMsg);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            break;
       case COMMAND_STATE_SEND_GET_LOG:
            if(mGetLogFileAsyncTask == null){
                Log.e(LOG_TAG, "GetLogRunnable doesn't run");
                return;
            }
            // Passed unparsed, since the download exchanges sizes and data chunks rather than
            // ACK/NAK lines.
            mGetLogFileAsyncTask.onMessageReceive(readMessage);
            break;
        case COMMAND_STATE_SEND_DEL_LOG:
            if(mSendDelLogAsyncTask == null){
                Log.e(LOG_TAG, "Del Log Runnable doesn't run");
                return;
            }
            try {
                String errMsg = parseAckNak(readMessage);
                Log.e(LOG_TAG, (errMsg == null) ? "null" : errMsg);
                mSendDelLogAsyncTask.onCommandReceive(errMsg == null, errMsg);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            break;
        // Unreachable with the shown states unless mCommandState holds some other value.
        default:
            Log.w(LOG_TAG, "Invalid state:" + mCommandState + " received Message is " 
                    + readMessage);
            break;
        }
    }

    public boolean isLogging(){
        return mIsLogging;
    }
    
    /**
     * Returns true once the task is started, not when the device accepts; the outcome appears
     * later through isLogging.
     */
    public boolean startLogging(final String logName, int timeout){//timeout in ms
        if(!isBTConnected()){
            Log.i(LOG_TAG, "BT not connected");
            return false;
        }
        mSendStartLoggingAsyncTask
            = new SendCommandAndWaitAsyncTask(COMMAND_STATE_SEND_START_LOGGING, timeout){
            @Override
            protected String createMessage(String cmd){
                // Sends e.g. "START_LOG run1" for logName "run1".
                return cmd + " " + logName;
            }
            @Override
            protected void onAck(){
                super.onAck();
                mIsLogging = true;
                Log.e(LOG_TAG, "StartLogging");
            }
            @Override
            protected void onNak(String msg){
                super.onNak(msg);
                Log.e(LOG_TAG, "Can not StartLogging:" + msg);
                // Runs on the worker thread; as written, a refused start also sets the flag to
                // true.
                mIsLogging = true;
            }
        };
        mSendStartLoggingAsyncTask.execute();
        return true;
    }

    /**
     * Sends the bare STOP_LOG word, as the default createMessage adds no argument.
     */
    public boolean stopLogging(int timeout){
        if(!isBTConnected()){
            Log.i(LOG_TAG, "BT not connected");
            return false;
        }
        mSendStopLoggingAsyncTask 
            = new SendCommandAndWaitAsyncTask(COMMAND_STATE_SEND_STOP_LOGGING, timeout){
            @Override
            protected void onAck(){
                super.onAck();
                mIsLogging = false;
                Log.e(LOG_TAG, "StopLogging");
            }
            @Override
            protected void onNak(String msg){
                super.onNak(msg);
                Log.e(LOG_TAG, "Can not Stop Logging:" + msg);
                // Both ACK and NAK clear the flag, so after any reply isLogging reports false; a
                // timeout leaves it as it was.
                mIsLogging = false;
            }
        };
        mSendStopLoggingAsyncTask.execute();
        return true;
    }

    public boolean delLogFile(final String logName, int timeout){
        if(!isBTConnected()){
            Log.i(LOG_TAG, "BT not connected");
            return false;
        }
        // Sends "RMV_LOG " plus the name; the result is only logged, with no callback to the
        // activity.
        mSendDelLogAsyncTask = new SendCommandAndWaitAsyncTask(COMMAND_STATE_SEND_DEL_LOG, timeout){
            @Override
            protected String createMessage(String cmd){
                return cmd + " " + logName;
            }
            @Override
            protected void onAck(){
                super.onAck();
                Log.e(LOG_TAG, "Log " + logName + " deleted");
            }
            @Override
            protected void onNak(String msg){
                super.onNak(msg);
                Log.e(LOG_TAG, "Can not delete log file:" + msg);
            }
        };
        mSendDelLogAsyncTask.execute();
        return true;
    }

    /**
     * Unlike the other commands, this refuses to start while any command is pending, since the
     * download uses the shared state for many exchanges.
     */
    public boolean getLogFile(String logName, String logFilePath, int timeout){
        if(!isBTConnected()){
            Log.i(LOG_TAG, "BT not connected");
            return false;
        }
        //すでにログを受信中なら何もしない
        if(mCommandState != COMMAND_STATE_IDLE){
            Log.w(LOG_TAG, "State not idle");
            return false;
        }
        // The device log name is also used as the local file name under logFilePath.
        mGetLogFileAsyncTask = new GetLogFileAsyncTask(logName, logFilePath, logName, timeout, true /*ShowProgressDlg*/);
        mGetLogFileAsyncTask.execute();
        return true;
    }
    
    /**
     * One request–reply exchange: the worker thread writes the command and sleeps on this task's
     * monitor until onCommandReceive, called on the main thread, stores the reply and notifies, or
     * until the timeout passes.
     */
    private class SendCommandAndWaitAsyncTask extends AsyncTask<Void, Void, Void>{
        private boolean mGetACK;
        private String mReceivedMsg;
        /**
         * Given to Object.wait as milliseconds; a value of 0 makes the wait unlimited.
         */
        private final int mTimeOutMS;
        private boolean mIsMessageReceived = false;
        private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
        /**
         * The command state this task installs; it also picks the command word through
         * CMD_STATE_PAIR.
         */
        private final int mState;
        public SendCommandAndWaitAsyncTask(int state, int timeoutMS){
            mTimeOutMS = timeoutMS;
            mState = state;
        }
        public String getReceivedMsg(){
            return mReceivedMsg;
        }
        public boolean isGetACK(){
            return mGetACK;
        }
        public boolean isMessageReceived(){
            return mIsMessageReceived;
        }
        /**
         * Must hold the same monitor as doInBackground so the fields are visible to the worker and
         * notify reaches its wait.
         */
        private void onCommandReceive(boolean getACK, String msg){
            synchronized(this){
                mGetACK = getACK;
                mReceivedMsg = msg;
                mIsMessageReceived = true;
                notify();
            }
        }
        /**
         * Subclasses override this to add arguments after the command word.
         */
        protected String createMessage(String cmd){
            return cmd;
        }
        /**
         * These hooks run on the worker thread, inside the monitor, before the state returns to
         * idle.
         */
        protected void onTimeOut(){
            Log.w(LOG_TAG, "Timeout:" + CMD_STATE_PAIR.get(mState));
        }
        protected void onAck(){
            
        }
        protected void onNak(String msg){
            
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // Set before sending so a reply arriving at once is routed to this task.
            mCommandState = mState;
            sendMessage(createMessage(CMD_STATE_PAIR.get(mState)));
            // The received flag, not the wake-up itself, decides the outcome, so a reply that
            // lands between sending and waiting is still counted once wait returns.
            synchronized(this){
                try {
                    wait(mTimeOutMS);
                    if(!isMessageReceived()) onTimeOut();
                    else{
                        if(isGetACK()) onAck();
                        else onNak(mReceivedMsg);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reset on the worker thread whatever the result, which lets getLogFile start again.
            mCommandState = COMMAND_STATE_IDLE;
            return null;
        }
    }
    
    //アシンクタスクでログファイルの受信とバックグラウンドで処理する
    private class GetLogFileAsyncTask extends AsyncTask<Void, Integer, String>{
        /**
         * Accumulates the decoded data chunks; it is written to disk only after the terminating
         * NUL arrives.
         */
        private String mReceivedString; //受信したログファイル
        private final int mTimeOutMS;
        private final String mLogName;
        private final String mLogFilePath;
        private final String mLogFileName;
        private final boolean mShowProgressDlg;
        private String mReceivedMsg;
        private boolean mIsMessageReceived = false;

        /**
         * Created lazily on the first progress update and only when mShowProgressDlg is true.
         */
        private ProgressDialog mProgressDlg;
        // Taken while attached, as the activity may be gone before the transfer ends.
        private final Context mContext = mParentActivity.getApplicationContext();
        /**
         * Must be constructed while attached, because the mContext initializer reads
         * mParentActivity.
         */
        public GetLogFileAsyncTask(String logName, String logFilePath, String logFileName
                , int timeoutMS, boolean showProgressDlg){
            mTimeOutMS = timeoutMS;
            mLogName = logName;
            mLogFilePath = logFilePath;
            mLogFileName = logFileName;
            mShowProgressDlg = showProgressDlg;
        }
        
        /**
         * Received message from BTCameraRemoteService.
         */
        private void onMessageReceive(String msg){
            synchronized(this){
                // Copies the text into its own String before the flag is set and the waiting
                // worker is woken.
                mReceivedMsg = new String(msg);
                mIsMessageReceived = true;
                notify();
            }
        }
        
        /**
         * Waits up to mTimeOutMS per try and gives up on the seventh timeout in a row, because the
         * count is 6 before 5 < timeoutCount holds. With 1000 ms that is about 7 s of silence
         * before failure. A message that arrived before this call counts too, and the flag is
         * cleared once the message is taken.
         */
        private boolean waitMessage(){
            int timeoutCount = 0;
            while(true){
                synchronized (this){
                    try {
                        // Skips the wait if a message already arrived, so a reply cannot be missed
                        // between two waits.
                        if(!mIsMessageReceived) wait(mTimeOutMS);
                        if(mIsMessageReceived){
                            mIsMessageReceived = false;
                            break;
                        }
                        if(5 < timeoutCount){ //何度もタイムアウトしたらあきらめる
                            Log.w(LOG_TAG, "Getting Log aborted");
                            return false;
                        }
                        Log.w(LOG_TAG, "timeout count = " + timeoutCount);
                        timeoutCount++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Claims the shared state for the whole download; it returns to idle only in
            // onPostExecute or onCancelled.
            mCommandState = COMMAND_STATE_SEND_GET_LOG;
            // First exchange: "LOG_SIZE name" is answered by a bare decimal count, e.g. "120".
            sendMessage(COMMAND_GET_LOG_SIZE + " " + mLogName); //ログのサイズを取得する
            if(waitMessage() == true){
                int lineNumber;
                try{
                    // A count of 0 means no log; non-numeric text, such as a NAK line, gives the
                    // invalid-command error.
                    lineNumber = Integer.parseInt(mReceivedMsg);
                    if(lineNumber == 0) return mContext.getString(R.string.error_no_log_file);
                }catch(Exception e){
                    e.printStackTrace();
                    return mContext.getString(R.string.error_log_invalid_command);
                }
                // The first progress value becomes the dialog maximum in onProgressUpdate.
                publishProgress(lineNumber);
                mReceivedString = "";
                int counter = 0;
                // Looks up GET_LOG through the current state; after this the device streams
                // chunks, each acknowledged by ACK.
                sendMessage(CMD_STATE_PAIR.get(mCommandState));
                while(true){
                    if(waitMessage() == true){
                        // Progress counts chunks received so far, starting at 0, against the
                        // maximum from the size reply.
                        publishProgress(counter);
                        counter++;
                        // Checked only after a chunk arrives, since cancel(false) does not
                        // interrupt the wait; returning then leads to onCancelled, not
                        // onPostExecute.
                        if(isCancelled()){
                            sendMessage(COMMAND_CANCEL_LOG);
                            return null;
                        }
                        // A NUL character marks the end of the log; for "abc\0" nullPos is 3 and
                        // "abc" is kept, while a bare "\0" adds nothing.
                        int nullPos = mReceivedMsg.indexOf(0);
                        if(nullPos < 0){
                            mReceivedString = mReceivedString + mReceivedMsg;
                            // Each ACK asks the device for the next chunk; no ACK is sent after
                            // the final one.
                            sendMessage(COMMAND_ACK);
                        }else{
                            if(nullPos > 0) mReceivedString = mReceivedString + mReceivedMsg.substring(0, nullPos);
                            Log.i(LOG_TAG, "null pos = " + nullPos);
                            // Success returns null from the method, which onPostExecute reports as
                            // success.
                            if(!saveData()) return mContext.getString(R.string.error_log_can_not_receive);
                            break;
                        }
                    }else return mContext.getString(R.string.error_log_can_not_receive);
                }
            }else return mContext.getString(R.string.error_log_can_not_receive);
            return null;
        }
        
        private boolean saveData(){
            // The directory is logFilePath and the file name is the log name given to getLogFile.
            File file = new File(mLogFilePath + "/" + mLogFileName);
            File fileDir = file.getParentFile();
            // mkdir creates only the last directory level; a missing parent makes the open below
            // fail and return false.
            fileDir.mkdir();
            try {
                // Opens in append mode, so fetching the same log again adds to the existing file
                // instead of replacing it.
                FileOutputStream fos = new FileOutputStream(file, true);
                OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF-8");
                PrintWriter pw = new PrintWriter(osw);
                pw.append(mReceivedString);
                // Closing the PrintWriter already closes the wrappers beneath it; the later closes
                // act on streams that are already closed.
                pw.close();
                osw.close();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(String errMsg){
            super.onPostExecute(errMsg);
            // Runs on the main thread; a null string means success, otherwise it carries the error
            // text chosen in doInBackground.
            mOnReceiveLogCompleted.onReceiveLogCompleted(errMsg == null, errMsg);
            if(mProgressDlg != null){
                try{
                    mProgressDlg.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Returning to idle here allows the next getLogFile or command.
            mCommandState = COMMAND_STATE_IDLE;
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            // With the dialog disabled, progress values are ignored entirely.
            if(!mShowProgressDlg) return;
            if(mProgressDlg == null){
                mProgressDlg = new ProgressDialog(getActivity());
                mProgressDlg.setMessage(mParentActivity.getString(R.string.dialog_log_receiving));
                mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The first call gets the line count from the size reply and uses it as the
                // maximum; later calls set the current chunk count.
                mProgressDlg.setMax(values[0]);
                
                mProgressDlg.setCanceledOnTouchOutside(false);
                // Back key and outside taps are disabled, so the Cancel button is the only way to
                // stop the download from the dialog.
                mProgressDlg.setCancelable(false);
                
                mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE
                        , getActivity().getString(android.R.string.cancel)
                        , new DialogInterface.OnClickListener() {
                            /**
                             * キャンセルボタンを押したらタスクをキャンセルする
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel(false) only marks the task; the worker stops after the
                                // next chunk or when waitMessage gives up.
                                GetLogFileAsyncTask.this.cancel(false);
                            }
                        });
                mProgressDlg.show();
            }else{
                mProgressDlg.setProgress(values[0]);
            }
        }
        
        @Override
        protected void onCancelled(){
            super.onCancelled();
            // Reported as a failure with a cancelled message, matching the callback contract that
            // counts cancellation as failure.
            mOnReceiveLogCompleted.onReceiveLogCompleted(false, mContext.getString(R.string.error_log_receive_cancelled));
            if(mProgressDlg != null){
                try{
                    mProgressDlg.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Cleared here as well as in onPostExecute, because a cancelled task gets only this
            // callback.
            mCommandState = COMMAND_STATE_IDLE;
        }
    }

}
