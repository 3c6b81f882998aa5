/*
 * Edits the FlashAir picture settings and keeps each one in the default shared preferences:
 * whether FlashAir is used, the card directory to read, the measured clock offset and a maximum
 * lag picked from 1 to 60. setupViews binds the views, loadPrefValues fills them, and each control
 * writes its own value back as soon as it changes; static getters read the same keys with the same
 * defaults. Two AsyncTasks share a touch-blocking progress overlay. One lists card directories for
 * a picker dialog whose choice returns through onActivityResult. The other triggers an exposure
 * and compares the newest card file's time with the phone clock.
 */
package com.jalrira.btcameracontrol.flashair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrira.btcameracontrol.CameraUIFragment;
import com.jalrira.btcameracontrol.R;
import com.jalrira.uitools.NumberPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.yanzm.flashairdev.FlashAirFileInfo;
import net.yanzm.flashairdev.FlashAirUtils;

public class FlashAirSettingFragment extends CameraUIFragment {
	private static final String PREF_KEY_PIC_PATH = "PREF_KEY_PIC_PATH";
	private static final String PREF_KEY_TIME_DIFF = "PREF_KEY_TIME_DIFF";
	private static final String PREF_KEY_USE_FLASHAIR = "PREF_KEY_USE_FLASHAIR";
	private static final String PREF_KEY_MAX_LAG = "PREF_KEY_MAX_LAG";
	private final static String 	LOG_TAG = FlashAirSettingFragment.class.getSimpleName();
	final private static String KEY_ID = "id";	//引数渡し用のキー
	private static final String KEY_CAP_AVILABLE = "KEY_CAP_AVILABLE";
	private Context mContext;
	private CameraCtrlInterface mCameraCtrlInterface;
	private CheckBox mUseFlashAir;
	private TextView mDataPathTextView;
	private TextView mFlashAirTimeDiffTextView;
	private NumberPicker mNumberPickerMaxLag;
	private Button mBtnCorrectTime;
	
	public static FlashAirSettingFragment newInstance(int id, boolean capAvailable) {
        Log.i(LOG_TAG, "newInstance");
    	FlashAirSettingFragment frag = new FlashAirSettingFragment();
        Bundle args = new Bundle();
        //フラグメントのIDを保存
        args.putInt(KEY_ID, id);
        args.putBoolean(KEY_CAP_AVILABLE, capAvailable);
        frag.setArguments(args);
        return frag;
    }
	/**
	 * Returned by isCameraIdle and never assigned elsewhere in this class, so this fragment always
	 * reports idle.
	 */
	private boolean mIsIdle = true;
	/**
	 * Overlay shown while either task runs; both tasks rebind its cancel button to themselves.
	 */
	private View mProgressView = null;
	/**
	 * Copied from the arguments in onCreateView; while false, the correct-time button shows a
	 * toast and starts nothing.
	 */
	private boolean mIsCapAvailable = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Passed to the path dialog through setTargetFragment and matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_CHOOSE_FLAHAIR_PATH = 100;
	/**
	 * Extra name shared by the path dialog, which writes the chosen directory, and
	 * onActivityResult, which reads it.
	 */
	private static final String FLASH_AIR_PATH = "FLASH_AIR_PATH";
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK carries a path, so any other result leaves the stored path unchanged.
		if(requestCode == REQUEST_CODE_CHOOSE_FLAHAIR_PATH){
			if(resultCode == Activity.RESULT_OK){
			    mFlashAirPath = data.getStringExtra(FLASH_AIR_PATH);
			    mDataPathTextView.setText(mFlashAirPath);
			    // The chosen path is shown and saved at once; there is no separate confirm step.
			    saveFlashAirDataPath();
		    }
		}
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Log.i(LOG_TAG, "onAttach");

		// Used only for the capture-unavailable toast, and cleared again in onDetach.
		mContext = getContext();
		// Exposure commands go through the activity; if it lacks the interface, the field stays
		// null and time correction only logs and returns.
		if(activity instanceof CameraCtrlInterface){
			mCameraCtrlInterface = (CameraCtrlInterface)activity;
		} else {
			mCameraCtrlInterface = null;
			Log.e(LOG_TAG, "Activity is not instance of CameraCtrlInterface");
		}
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		Log.w(LOG_TAG, "onDetach");

		mCameraCtrlInterface = null;
		mContext = null;
	}
	@Override
	public void onBTConnectionChange(int status, String deviceName){
		super.onBTConnectionChange(status, deviceName);
		// Re-evaluated on every connection change, so time correction stays enabled only while the
		// inherited controller check passes.
		mBtnCorrectTime.setEnabled(checkControler());
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Bundle args = getArguments();
    	// Arguments are read here, before onViewCreated wires the buttons, so the control ID and
    	// capture flag are already set.
    	mThisCtrlID = args.getInt(KEY_ID);
    	mIsCapAvailable = args.getBoolean(KEY_CAP_AVILABLE);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_flashair_setting, container, false);
        return root;
    }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
		// setupViews has to run first because loadPrefValues writes into the views it binds. The
		// lag label and picker are then filled from the fields that loadPrefValues has just set.
		loadPrefValues();
		showTimeLag(mFlashAirTimeLag);
		mNumberPickerMaxLag.setCurrent(mMaxLagTime);
	}
	/**
	 * These defaults (empty path, zero offset, 15) match the getters' defaults and apply until the
	 * preferences are loaded.
	 */
	private String mFlashAirPath = "";
	private long mFlashAirTimeLag = 0;
	private int mMaxLagTime = 15;
	private void loadPrefValues(){
		if(mParentActivity == null){
			Log.w(LOG_TAG, "Already Detached");
			return;
		}

		// If this changes the box's state, the listener from setupViews fires and writes the same
		// value straight back.
		mUseFlashAir.setChecked(useflashAir(mParentActivity));
		
		mFlashAirPath = getFlashAirDataPath(mParentActivity);
		mDataPathTextView.setText(mFlashAirPath);

		mFlashAirTimeLag = getTimeDiffMS(mParentActivity);
		mMaxLagTime = getMaxLagTime(mParentActivity);
	}
	
	private void showTimeLag(long lag){
		String msg;
		// The lag is phone time minus file time, shown in seconds with a label chosen by sign. For
		// example, 1500 formats as 1.5 with the slow label, -250 as 0.25 with the fast label, and
		// 0 uses the no-lag string.
		if(lag > 0){
			msg = String.format(mParentActivity.getString(R.string.time_diff_flash_air_format), (float)lag / 1000.0f, mParentActivity.getString(R.string.time_diff_flash_air_slow));
		} else if(lag < 0){
			msg = String.format(mParentActivity.getString(R.string.time_diff_flash_air_format), (float)-lag / 1000.0f, mParentActivity.getString(R.string.time_diff_flash_air_fast));
		} else {
			msg = mParentActivity.getString(R.string.time_diff_flash_air_nolag);
		}
		mFlashAirTimeDiffTextView.setText(msg);
	}
	private void saveUseflashAir(){
		if(mParentActivity == null){
			Log.w(LOG_TAG, "Already Detached");
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PREF_KEY_USE_FLASHAIR, mUseFlashAir.isChecked());
		editor.commit();
	}
	/**
	 * Static so other code can read the flag with just a Context; it is false until the box has
	 * been checked once.
	 */
	public static final boolean useflashAir(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_USE_FLASHAIR, false);
	}
	
	private void saveFlashAirDataPath(){
		if(mParentActivity == null){
			Log.w(LOG_TAG, "Already Detached");
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_KEY_PIC_PATH, mFlashAirPath);
		editor.commit();
	}
	/**
	 * Empty when no directory has been chosen, and the correct-time button treats an empty path as
	 * unset.
	 */
	public static final String getFlashAirDataPath(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_PIC_PATH, "");
	}

	private void saveTimeDiffMS(){
		if(mParentActivity == null){
			Log.w(LOG_TAG, "Already Detached");
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(PREF_KEY_TIME_DIFF, mFlashAirTimeLag);
		editor.commit();
	}
	public static final long getTimeDiffMS(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		//一度も設定変更から抜けないとPreferenceがないので0とする
		long timeDiff = 0;
		// Any exception from getLong, such as the key holding a value of another type, also gives
		// 0.
		try{
			timeDiff = sp.getLong(PREF_KEY_TIME_DIFF, 0);
		} catch (Exception e){
		}

		return timeDiff;
	}

	private void saveMaxLagTime(){
		if(mParentActivity == null){
			Log.w(LOG_TAG, "Already Detached");
			return;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(PREF_KEY_MAX_LAG, mMaxLagTime);
		editor.commit();
	}
	public static final int getMaxLagTime(Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to 15 when the key is missing, which lies inside the picker's range of 1 to
		// 60.
		return sp.getInt(PREF_KEY_MAX_LAG, 15);
	}

	private void setupViews(View view){
		mUseFlashAir = (CheckBox) view.findViewById(R.id.checkBoxUseFlashair);
		mUseFlashAir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				saveUseflashAir();
			}
		});
		

		mProgressView = view.findViewById(R.id.layout_waiting);
		// Consuming every touch keeps taps from reaching the controls beneath the overlay while a
		// task runs.
		mProgressView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mProgressView.setVisibility(View.GONE);
		
		mDataPathTextView = (TextView)view.findViewById(R.id.flash_air_path);
		mFlashAirTimeDiffTextView = (TextView)view.findViewById(R.id.flash_air_time_diff);

		Button btnConnect = (Button)view.findViewById(R.id.buttonConnectFlashAir);
		btnConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mParentActivity == null){
					Log.w(LOG_TAG, "Already Detached");
					return;
				}
				// Opens the system Wi-Fi settings so the user can join the card's network by hand;
				// this code makes no connection itself.
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				mParentActivity.startActivity(intent);
			}
		});
		
		Button btnGetPathList = (Button)view.findViewById(R.id.buttonGetPathList);
		btnGetPathList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only /DCIM is listed, and the task keeps only its directories, so just those
				// folders can be picked.
				new GetFlashAirPathListAsyncTask().execute("/DCIM");
			}
		});
		
		mBtnCorrectTime = (Button)view.findViewById(R.id.buttonCorrectTime);
		mBtnCorrectTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checks run in this order: capture allowed, control interface present, still
				// attached, and a path chosen; each failure stops before the task starts.
				if(mIsCapAvailable == false){
					if(mContext != null){
						Toast.makeText(mContext, R.string.err_msg_do_after_stop_capturing, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				if((mCameraCtrlInterface == null)){
					Log.w(LOG_TAG, "Invalid parent activity");
					return;
				}
				if(mParentActivity == null){
					Log.w(LOG_TAG, "Already Detached");
					return;
				}

				// The label holds either the loaded mFlashAirPath or the one just chosen, so it
				// stands in for that field here.
				String dataPath = (String)mDataPathTextView.getText();
				if((dataPath == null) || (dataPath.length() == 0)){
					Toast.makeText(mParentActivity, R.string.err_msg_flash_air_not_data_path_specified, Toast.LENGTH_SHORT).show();
					return;
				}

				new SyncTimeAsyncTask().execute(dataPath);
			}
		});

		mNumberPickerMaxLag = (NumberPicker)view.findViewById(R.id.numberPicker);
		// Each picker change updates the field and saves it at once; there is no separate confirm
		// step.
		mNumberPickerMaxLag.setRange(1, 60);
		mNumberPickerMaxLag.setOnChangeListener(new NumberPicker.OnChangedListener() {
			
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				mMaxLagTime = newVal;
				saveMaxLagTime();
			}
		});
	}

	@Override
	public boolean isCameraIdle() {
		return mIsIdle;
	}
	
	/**
	 * Result is the clock offset in ms, or null when the task is cancelled, interrupted, or finds
	 * no files; onPostExecute shows and stores a non-null result.
	 */
	public class SyncTimeAsyncTask extends AsyncTask<String, Integer, Long> {
		private TextView mMessage = null;
		private static final int CAPTURE_IMAGE = 0;

		@Override
		protected Long doInBackground(String... params) {
			// Phone time is taken before publishProgress triggers the shot. For example, a phone
			// time of 10:00:05.000 and a newest file at 10:00:03.000 give 2000.
			Calendar currentTime = Calendar.getInstance();
			// publishProgress hands CAPTURE_IMAGE to onProgressUpdate on the UI thread, which
			// calls startExposure while this thread carries on.
			publishProgress(CAPTURE_IMAGE);		//送信前にpublish
			if(isCancelled()){
				return null;
			}
			try{
				// Fixed 2000 ms pause between triggering the exposure and listing the card; an
				// interrupt ends the task with null.
				Thread.sleep(2000);
			} catch (InterruptedException e){
				e.printStackTrace();
				return null;
			}
			String dataPath = params[0];
			List<FlashAirFileInfo> fileList = FlashAirUtils.getFileList(dataPath);

			if(isCancelled()){
				return null;
			}
			if((fileList == null) || (fileList.size() == 0)){
				return null;
			}
			//最新の日付を調べる
			FlashAirFileInfo fileInfo = null;
			// Because the test is a strict after, the first of several files with the same newest
			// time is kept.
			for(FlashAirFileInfo file: fileList){
				if(fileInfo == null){
					fileInfo = file;
				} else {
					if(file.mCalendar.after(fileInfo.mCalendar)){
						fileInfo = file;
					}
				}
			}
			// fileInfo is non-null here because the list was checked to be non-empty.
			long diffTime = currentTime.getTimeInMillis() - fileInfo.mCalendar.getTimeInMillis();

			return diffTime;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// cancel(false) does not stop the sleep or the listing, but the task then ends in
			// onCancelled instead of onPostExecute.
			mProgressView.setVisibility(View.VISIBLE);
			
			mMessage = (TextView)mProgressView.findViewById(R.id.textViewMessageProgress);
			mMessage.setText(R.string.flash_air_wait_for_a_sec);
			Button cancel = (Button) mProgressView.findViewById(R.id.buttonCancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View argv) {
					cancel(false);
				}
			});
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Long diffTime) {
			super.onPostExecute(diffTime);
			// When detached, the task returns before touching any view or preference.
			if(mParentActivity == null){
				Log.w(LOG_TAG, "Already Detached");
				return;
			}

			mProgressView.setVisibility(View.GONE);
			
			if(diffTime == null){
				Toast.makeText(mParentActivity, R.string.err_msg_flash_air_can_not_get_image_info, Toast.LENGTH_SHORT).show();
				return;
			}

			// The field is set before saving because saveTimeDiffMS writes the field, not the
			// argument.
			mFlashAirTimeLag = diffTime;
			showTimeLag(diffTime);
			saveTimeDiffMS();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only CAPTURE_IMAGE is ever published. If the exposure call fails, the task is
			// cancelled, so doInBackground stops at its next isCancelled check and the toast
			// explains why.
			switch(values[0]){
			case CAPTURE_IMAGE:
				if(mCameraCtrlInterface.startExposure(1, false, mThisCtrlID) == false){
					cancel(false);
					if(mParentActivity == null){
						Log.w(LOG_TAG, "Already Detached");
						return;
					}
					Toast.makeText(mParentActivity, R.string.err_msg_flash_air_can_not_control_cam, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(mParentActivity == null){
				Log.w(LOG_TAG, "Already Detached");
				return;
			}

			mProgressView.setVisibility(View.GONE);
			Toast.makeText(mParentActivity, R.string.image_receive_cancelled, Toast.LENGTH_SHORT).show();
			
		}
	}

	/**
	 * Returns null for a null or empty listing and an empty list when none of the entries are
	 * directories; onPostExecute shows the same error toast for both.
	 */
	public class GetFlashAirPathListAsyncTask extends AsyncTask<String, Void, ArrayList<String>> {
		@SuppressWarnings("unused")
		private TextView mMessage = null;
		private String mDataPath = null;

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			mDataPath = params[0];
			List<FlashAirFileInfo> fileList = FlashAirUtils.getFileList(mDataPath);

			if((fileList == null) || (fileList.size() == 0)){
				return null;
			}
			ArrayList<String> dirList = new ArrayList<String>();
			for(FlashAirFileInfo file: fileList){
				if(file.isDirectory()){
					// Builds the full path from the parent and the name; for example, a parent
					// "/DCIM" and a name "100X" give "/DCIM/100X".
					dirList.add(file.mDir + "/" + file.mFileName);
				}
			}

			return dirList;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressView.setVisibility(View.VISIBLE);
			
			mMessage = (TextView)mProgressView.findViewById(R.id.textViewMessageProgress);
			// The overlay is shared with the sync task, so its message is cleared here.
			mMessage.setText("");
			Button cancel = (Button) mProgressView.findViewById(R.id.buttonCancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View argv) {
					cancel(false);
				}
			});
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<String> fileList) {
			super.onPostExecute(fileList);
			if(mParentActivity == null){
				Log.w(LOG_TAG, "Already Detached");
				return;
			}

			mProgressView.setVisibility(View.GONE);

			if((fileList == null) || (fileList.size() == 0)){
				Toast.makeText(mParentActivity, R.string.err_msg_flash_air_can_not_get_image_list, Toast.LENGTH_SHORT).show();
				return;
			}
			SelectFlashAirPathDialogFragment dialog = new SelectFlashAirPathDialogFragment();
			// The target ties the pick to this fragment's onActivityResult with request code 100.
			dialog.setTargetFragment(FlashAirSettingFragment.this, REQUEST_CODE_CHOOSE_FLAHAIR_PATH);
			
			Bundle args = new Bundle();
			// The bundle stores a String array, so the list is converted to an array and the
			// dialog reads it under the same key.
			args.putStringArray(SelectFlashAirPathDialogFragment.FILE_LIST, fileList.toArray(new String[0]));
			dialog.setArguments(args);
			// The dialog is shown with this fragment's own manager, as its target must be, and its
			// getTargetFragment is this fragment, which receives the result.
			dialog.show(getFragmentManager(), "my_dialog");
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if(mParentActivity == null){
				Log.w(LOG_TAG, "Already Detached");
				return;
			}

			mProgressView.setVisibility(View.GONE);
			Toast.makeText(mParentActivity, R.string.image_receive_cancelled, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lists the directories. A tap sends RESULT_OK with the chosen path straight to the target's
	 * onActivityResult. Cancel only dismisses and sends no result.
	 */
	public static class SelectFlashAirPathDialogFragment extends DialogFragment {
		public SelectFlashAirPathDialogFragment(){
			super();
		}
		public static final String FILE_LIST = "FILE_LIST";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Used only for the negative button: it just closes the dialog and sends no result.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	        		dismiss();
	        	}
	        };
	        // Final so the click listener can index it; the adapter keeps the array's order, so
	        // position maps directly to a path.
	        final String[] fileList = getArguments().getStringArray(FILE_LIST);
	        ListView dirList = new ListView(getActivity());
	        dirList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, fileList));
	        dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        		Intent intent = new Intent();
	        		intent.putExtra(FLASH_AIR_PATH, fileList[position]);
	        		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	        		// dismiss comes after the call, so the path has already been saved and shown
	        		// by the time the dialog closes.
	        		dismiss();
	        	}
	        });
	        return (new AlertDialog.Builder(getActivity()).setView(dirList).setNegativeButton(android.R.string.cancel, listener).create());
		}
	}
}
