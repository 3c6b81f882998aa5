/*
 * Shows a list of exposure records held by ExposureListAdapter. It saves them to a CSV data file
 * on the SD card after each change and tells the host activity which data file is current. The
 * host must implement both OnDataFilenameCreated and GetAutoGuideLog; otherwise mParentActivity
 * stays null and most actions only log. Tapping a row's auto-guide button either graphs the log
 * CSV or asks the host to fetch it, with the result coming back through onAutoGuideLogReceived.
 * Tapping the thumbnail opens the image, or downloads it from the FlashAir card in a task that the
 * progress dialog can cancel through onActivityResult. A read-write lock orders adding, loading
 * and clearing records, and the nested GraphAutoGuiderLogFragment charts a five-column log.
 */
package com.jalrira.btcameracontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalrira.btcameracontrol.flashair.FlashAirSettingFragment;
import com.jalrira.btcameracontrol.flashair.GetSpecificTimeImageFromFlashAirAsyncTask;
import com.jalrira.btcameracontrol.flashair.GetSpecificTimeImageFromFlashAirAsyncTask.OnFinished;
import com.jalrira.btcameracontrol.tools.ProgressDialogFragment;
import com.jalrira.checksdlib.SDCardAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

/**
 * Retained across configuration changes, so the adapter, the lock and a running FlashAir task
 * outlive the activity. Activity references are set again in onAttach and mParentActivity is
 * cleared in onDetach.
 */
public class RecordListFragment extends ListFragment {
    private static final String LOG_TAG = "RecordListFragment";

    /**
     * Set on the progress dialog as its target request code; onActivityResult matches it to tell a
     * cancelled download apart from other results.
     */
    private static final int REQ_CODE_RECEIVE_IMAGE_WAITING = 100;
    /**
     * Bundle key under which the options menu hands the CSV file names to FileListDialogFragment,
     * which reads them back in onCreateDialog.
     */
    private static final String EXPOSURE_FILELIST_KEY = "exposure_filelist";
    /**
     * Non-null only while attached to a host that implements both callback interfaces. Code that
     * toasts or calls back checks it first, because it is null before attach, after detach, or
     * when the host lacks an interface.
     */
    private Activity mParentActivity = null;
    private ExposureListAdapter mAdapter = null;
    /**
     * Created once in onCreate. Adding, loading and clearing take the write lock; listing the SD
     * card directory takes the read lock.
     */
    private ReadWriteLock mReadWriteLock;

    /**
     * Assigned in onAttach together with mParentActivity, from the same host object.
     */
    private GetAutoGuideLog mGetAutoGuideLog = null;
    private OnDataFilenameCreated mOnDataFilenameCreated = null;
    /**
     * Most recent image download. It is kept in a field so that a cancel result from the progress
     * dialog can stop it while its status is RUNNING.
     */
    private GetSpecificTimeImageFromFlashAirAsyncTask mReceiveImageAsyncTask = null;


    /**
     * インスタンス生成
     * @return
     */
    public static RecordListFragment newInstance() {
        // No arguments are stored; all state is built in onCreate and onAttach.
        RecordListFragment frag = new RecordListFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "RecordListFragment onCreate");
        // Because the instance is retained, onCreate runs once per fragment rather than per
        // activity, so the adapter and its records are not rebuilt on rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        mReadWriteLock = new ReentrantReadWriteLock();

        // onAttach runs before onCreate, so this already reflects whether the host implements both
        // interfaces; without them no adapter is built, and onViewCreated then leaves the list
        // without one.
        if(mParentActivity == null) {
            Log.w(LOG_TAG, "Parent activity is not attached");
            mAdapter = null;
        } else {
            //Adapterの作成
            mAdapter = new ExposureListAdapter(mParentActivity, R.layout.pic_info_list);
        }
    }

    /**
     * データ追加
     * @param ei    追加するデータ
     */
    public void addExposureInfo(ExposureInfo ei) {
        // The cast holds because onCreate creates the lock as a ReentrantReadWriteLock.
        WriteLock wlock = (WriteLock) mReadWriteLock.writeLock();

        wlock.lock();
        try {
            // The add and the save that follows run under the write lock, so they cannot
            // interleave with a file load or a clear from the options menu.
            addExposureInfoMain(ei);
        } finally {
            wlock.unlock();
        }
    }

    private void addExposureInfoMain(ExposureInfo ei) {
        // Read before adding. When no data file was loaded yet, a successful save is treated as
        // having started a new file, and its name is reported to the host.
        boolean isLoaded = mAdapter.isLoaded();

        mAdapter.add(ei);

        int res;
        try {
            // saveFile returns 0 on success or a string resource id describing why it could not
            // save; that id is passed straight to Toast below.
            res = mAdapter.saveFile();
        } catch (IOException e) {
            e.printStackTrace();
            if(mParentActivity != null) {
                Toast.makeText(mParentActivity, R.string.err_msg_cant_save_datafile, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if(res != 0) {
            Log.i(LOG_TAG, "SD card not available");
            if(mParentActivity != null) {
                Toast.makeText(mParentActivity, res, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Only the first save into a new file reports the name; later additions to an already
            // loaded file do not call the host again.
            if(isLoaded == false) {
                if(mParentActivity == null) {
                    Log.w(LOG_TAG, "Parent activity is not attached");
                } else {
                    mOnDataFilenameCreated.onDataFilenameCreated(mAdapter.getFileName());
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED comes from the progress dialog, which targets this fragment with
        // REQ_CODE_RECEIVE_IMAGE_WAITING. cancel(false) flags the task without interrupting its
        // thread, and only a running task is cancelled.
        if(requestCode == REQ_CODE_RECEIVE_IMAGE_WAITING) {
            if(resultCode == Activity.RESULT_CANCELED) {
                if(mReceiveImageAsyncTask != null) {
                    if(mReceiveImageAsyncTask.getStatus() == Status.RUNNING) {
                        mReceiveImageAsyncTask.cancel(false);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement both interfaces. A Throwable is thrown and caught here only to
        // log a stack trace without stopping the app, and mParentActivity stays null so later
        // actions are skipped.
        if(activity instanceof OnDataFilenameCreated == false) {
            mParentActivity = null;
            try {
                throw new Throwable("Parent activity isn't instance of OnDataFilenameCreated");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            if(activity instanceof GetAutoGuideLog == false) {
                mParentActivity = null;
                try {
                    throw new Throwable("Parent activity isn't instance of LoadAutoGuideLog");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                mParentActivity = activity;
                mOnDataFilenameCreated = (OnDataFilenameCreated)activity;
                mGetAutoGuideLog = (GetAutoGuideLog)activity;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, code that checks mParentActivity skips its toasts and host callbacks.
        mParentActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "RecordListFragment onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is null when the host lacked the required interfaces; the empty-list text
        // also needs the activity for its string.
        if(mAdapter != null) {
            setListAdapter(mAdapter);
            if(mParentActivity != null) {
                setEmptyText(mParentActivity.getString(R.string.err_msg_no_exposure_data));
            }
        }

        ListView lv = getListView();

        // Listens on the ListView itself, not on rows. The position comes from the adapter's
        // record of the last long-clicked row, and a negative value means none was recorded. A hit
        // deletes that row's auto-guide log file, clears its flag, and saves.
        lv.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = mAdapter.getItemLongClickedID();
                if(pos < 0) {
                    Log.w(LOG_TAG, "Invalid Item pos:" + pos);
                } else {
                    ExposureInfo ei = mAdapter.getItem(pos);

                    if(!ei.isAutoGuideFileExist()) {
                        Log.i(LOG_TAG, "No data found. pos:" + pos);
                    } else {
                        String fullPath = ExposureListAdapter.AUTO_GUIDE_LOG_PATH;
                        String csvFile = ei.getAutoGuideLogName();

                        // The log file lives in the adapter's fixed auto-guide directory, under
                        // the name stored in the exposure record.
                        File file = new File(fullPath + "/" + csvFile);
                        if(!file.exists()) {
                            Log.w(LOG_TAG, "No file exist :" + csvFile);
                        } else {
                            file.delete();
                        }

                        // The flag is cleared even when the file was already gone, so the row and
                        // the saved data file agree that no log exists.
                        ei.setIsAutoGuideFileExist(false);
                        mAdapter.notifyDataSetInvalidated();
                        try {
                            // A failed save is only logged here, and the toast below is still
                            // shown.
                            mAdapter.saveFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(getActivity(), R.string.log_file_removed, Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
        lv.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(LOG_TAG, "RecordListFragment onDestroyView");
    }

    /**
     * The id argument is compared with button view IDs, so the adapter must report clicks on a
     * row's buttons with that button's resource ID as the item id.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            final ExposureInfo ei = mAdapter.getItem(position);
            if(id == R.id.buttonAutoguideFile) {
                String fullPath = ExposureListAdapter.AUTO_GUIDE_LOG_PATH;
                String csvFile = ei.getAutoGuideLogName();
                // Auto-guide flow: if the flag is set and the file exists, the graph is shown. If
                // the flag is set but the file is missing, a toast is shown, and when the guider
                // is connected the log is fetched again. If the flag is unset, the log is fetched
                // only when the guider is connected.
                if(ei.isAutoGuideFileExist() == true) {
                    File file = new File(fullPath + "/" + csvFile);
                    if(file.exists()) {
                        GraphAutoGuiderLogFragment dlg = GraphAutoGuiderLogFragment.newInstance(fullPath, csvFile);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        dlg.show(fm, "dialog");
                        return;

                    } else {
                        String msg;
                        // With no guider connected a download is impossible, so only the
                        // missing-file message is shown. Otherwise a download-again message is
                        // shown and control falls through to the fetch below.
                        if(mGetAutoGuideLog.isAutoGuiderConnected() == false) {
                            msg = getActivity().getString(R.string.error_no_log_file_received);    
                            Toast.makeText(getActivity(), String.format(msg, 
                                    csvFile), 
                                    Toast.LENGTH_SHORT).show();
                            return;                            
                        }
                        msg = getActivity().getString(R.string.error_no_log_file_received_download_again);
                        Toast.makeText(getActivity(), String.format(msg, 
                                csvFile), 
                                Toast.LENGTH_SHORT).show();
                    }

                } else if(mGetAutoGuideLog.isAutoGuiderConnected() == false) {
                    Toast.makeText(getActivity(), R.string.error_auto_guider_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The host fetches the log into fullPath/csvFile and reports the outcome through
                // onAutoGuideLogReceived with this same position.
                mGetAutoGuideLog.getAutoGuideLog(fullPath, csvFile, position);
            } else if(id == R.id.buttonThumbnail) {
                // A stored image name means the image was already downloaded into the adapter's
                // image directory, so it is opened in an external viewer.
                if(ei.getImageName() != null) {
                    File file = new File(mAdapter.getImagePath() + "/" + ei.getImageName());

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    startActivity(intent);
                } else {
                    // With no local image, the exposure's close time in milliseconds is sent to
                    // the FlashAir task, along with the phone-to-card clock difference, the card
                    // folder and the local destination folder.
                    final Calendar curTime = Calendar.getInstance();
                    curTime.setTimeInMillis(ei.getCloseTime());
                    final String flashAirPath = FlashAirSettingFragment.getFlashAirDataPath(mParentActivity);

                    final long timeLag = FlashAirSettingFragment.getTimeDiffMS(mParentActivity);
                    final ProgressDialogFragment progressDlg = new ProgressDialogFragment();
                    // Targeting this fragment makes a cancel of the dialog arrive in
                    // onActivityResult with REQ_CODE_RECEIVE_IMAGE_WAITING.
                    progressDlg.setTargetFragment(RecordListFragment.this, REQ_CODE_RECEIVE_IMAGE_WAITING);
                    progressDlg.show(getFragmentManager(), "dialog");

                    mReceiveImageAsyncTask
                        = new GetSpecificTimeImageFromFlashAirAsyncTask
                        (FlashAirSettingFragment.getMaxLagTime(mParentActivity), new OnFinished() {
                            @Override
                            public void onReadUpdated(int currentSize, int totalSize) {
                                // Byte counts from the task move the dialog's progress bar.
                                progressDlg.updateProgress(currentSize, totalSize);
                            }
                            @Override
                            public void onFinished(String jpgFile,
                                    String thumnailFile, int errorCode) {
                                // Once detached there is no dialog or toast to show, but a
                                // received image is still recorded.
                                if(mParentActivity != null) progressDlg.dismiss();
                                else if(errorCode != GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_OK) return;
                                // Error codes map to messages, GET_IMAGE_InvalidParameter and
                                // GET_IMAGE_InterruptedException share one generic message that
                                // includes the code number, and any other code shows nothing.
                                switch(errorCode) {
                                case GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_MalformedURLException:
                                    Toast.makeText(mParentActivity, R.string.image_receive_invalid_url,
                                             Toast.LENGTH_SHORT).show();
                                    break;
                                case GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_IOException:
                                    Toast.makeText(mParentActivity, R.string.image_receive_can_not_save_image,
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_Cancelled:
                                    Toast.makeText(mParentActivity, R.string.image_receive_cancelled, 
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_OK:
                                    // On success both file names are stored in the record, and the
                                    // data file is saved so the thumbnail survives a reload.
                                    ei.setThumbnailName(thumnailFile);
                                    ei.setImageName(jpgFile);
                                    try {
                                        mAdapter.saveFile();
                                        mAdapter.notifyDataSetInvalidated();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_CannotFindSpecifiedImage:
                                    Toast.makeText(mParentActivity, R.string.image_receive_can_not_find_image,
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_InvalidParameter:
                                case GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_InterruptedException:
                                    String errMsg = String.format(mParentActivity.getString(
                                            R.string.image_receive_error), errorCode);
                                    Toast.makeText(mParentActivity, errMsg, 
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_CannotGetImageList:
                                    Toast.makeText(mParentActivity, R.string.image_receive_can_not_receive_imagelist, 
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                        });

                    // Argument order matters to the task: close time, clock offset, card path,
                    // then local image directory.
                    mReceiveImageAsyncTask.execute(curTime,
                            timeLag, flashAirPath, mAdapter.getImagePath());
                }
            }
        }
    };

    /**
     * ログ保存、読み込みに成功した場合、AutoGuideファイルのFlagを更新
     * @param isSuccess 成功したらtrue 失敗したらfalse
     * @param position  （Log保存、読み込みをした）ExporeURE INFO のPosition
     */
    public void onAutoGuideLogReceived(boolean isSuccess, int position) {
        // The flag takes isSuccess, so a failed fetch also marks the row as having no log. A
        // non-zero result from saveFile is a string resource id and is toasted.
        ExposureInfo ei = mAdapter.getItem(position);
        ei.setIsAutoGuideFileExist(isSuccess);
        try {
            int errMsgID = mAdapter.saveFile();
            if(errMsgID != 0) {
                Toast.makeText(getActivity(), errMsgID, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Invalidating redraws every row, so the auto-guide button reflects the new flag.
        mAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu supplies the load, mail and clear items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_record_list, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LOG_TAG, item.toString());
        // Every case ends with break, and the method returns false even for items it handled.
        switch(item.getItemId()) {
        case R.id.bt_camera_load_file: {
            int err;

            if(mParentActivity == null) {
                Log.w(LOG_TAG, "Parent activity is not attached");
                break;
            }

            // checkSDCard returns 0 when the card can be used, or a string resource id explaining
            // why not.
            err = SDCardAccess.checkSDCard(mParentActivity);
            if(err != 0) {
                Toast.makeText(mParentActivity, err, 
                        Toast.LENGTH_SHORT).show();
                break;
            }

            //Create File list
            final ArrayList<String> fileNameList = new ArrayList<String>();

            // Only the directory listing is under the read lock, so it cannot overlap a save or
            // load holding the write lock.
            ReadLock rlock = (ReadLock)mReadWriteLock.readLock();
            rlock.lock();
            File[] files;
            try {
                files = (new File(ExposureListAdapter.SD_CARD_PATH)).listFiles();
            } finally {
                rlock.unlock();
            }
            // listFiles returns null when the directory is missing or unreadable. Only names
            // ending in the lower-case ".csv" suffix are offered.
            if(files != null) {
                if(files.length > 0) {
                    for(int ii = 0; ii < files.length; ii++) {
                        if(files[ii].getName().endsWith(".csv")) {
                            fileNameList.add(files[ii].getName());
                        }
                    }
                }
            }
            if(fileNameList.size() == 0) {
                Toast.makeText(mParentActivity, R.string.err_msg_no_data_file,
                        Toast.LENGTH_SHORT).show();
                break;
            }
            // The host is cast to AppCompatActivity to reach the support FragmentManager.
            AppCompatActivity parentActivity = (AppCompatActivity)mParentActivity;
            FragmentManager fm = parentActivity.getSupportFragmentManager();
            Bundle args = new Bundle();
            args.putStringArray(EXPOSURE_FILELIST_KEY, 
                    fileNameList.toArray(new String[]{}) );
            FileListDialogFragment f = new FileListDialogFragment();
            f.setArguments(args);
            f.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes fileNameList, because the dialog shows the same names in the
                    // same order.
                    String fn = fileNameList.get(which);
                    Log.d(LOG_TAG, "selected filename = " + fn);
                    // Loading replaces the adapter's records, so it takes the write lock to keep
                    // additions from interleaving with it.
                    WriteLock wlock = (WriteLock)mReadWriteLock.writeLock();
                    wlock.lock();
                    try {
                        try {
                            boolean res = mAdapter.loadFile(fn);
                            if(!res) {
                                Toast.makeText(mParentActivity, 
                                        R.string.err_msg_invalid_data_file, 
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(mParentActivity, 
                                    R.string.err_msg_cant_read_data_file, 
                                    Toast.LENGTH_SHORT).show();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            Toast.makeText(mParentActivity, 
                                    R.string.err_msg_data_file_broken, 
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Whether loading succeeded or failed, the host is told the file name when
                        // the adapter reports a loaded file, and null otherwise.
                        if(mParentActivity == null) {
                            Log.w(LOG_TAG,"ParentActivity is already detached.");
                        } else {
                            if(!mAdapter.isLoaded()) {
                                mOnDataFilenameCreated.onDataFilenameCreated(null);
                            } else {
                                mOnDataFilenameCreated.onDataFilenameCreated(fn);
                            }
                        }
                    } finally {
                        wlock.unlock();
                    }
                }
            });
            f.show(fm, "dialog");
            break;
        }

        case R.id.bt_camera_mail: {
            if(mParentActivity == null) {
                Log.w(LOG_TAG, "Parent activity is not attached");
                break;
            }
            // Mailing needs a loaded or newly created data file, because it attaches the adapter's
            // current file name.
            if(!mAdapter.isLoaded()) {
                //データを読み込む前にメール送信しようとエラー
                Toast.makeText(mParentActivity, R.string.err_msg_dont_load_datafile_yet, 
                        Toast.LENGTH_SHORT).show();
                break;
            }
            int err = SDCardAccess.checkSDCard(mParentActivity);
            if(err != 0) {
                Toast.makeText(mParentActivity, err, 
                        Toast.LENGTH_SHORT).show();
                break;
            }


            // The data file on the SD card is attached as the stream of a send intent, and the
            // user picks the mail app from a chooser.
            String fn = ExposureListAdapter.SD_CARD_PATH + "/" + mAdapter.getFileName();
            Uri uri = Uri.fromFile(new File(fn));


            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
                    getString(R.string.e_mail_subject) + "(from " + getString(R.string.app_name) + ")");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.e_mail_body));
            startActivity(Intent.createChooser(emailIntent,  getString(R.string.e_mail_chooser)));
            break;
        }

        case R.id.bt_camera_clear_pic_info: {
            WriteLock wlock = (WriteLock)mReadWriteLock.writeLock();
            wlock.lock();
            try {
                // Clearing under the write lock keeps a concurrent add from saving into a cleared
                // list. The host is then told there is no current file.
                mAdapter.clear();
                if(mParentActivity == null) {
                    Log.w(LOG_TAG,"ParentActivity is already detached.");
                } else {
                    mOnDataFilenameCreated.onDataFilenameCreated(null);
                }
            } finally {
                wlock.unlock();
            }
            break;
        }
        }
        return false;
    }



    /**
     * Shows the data file names and passes the tap to a listener. The listener is a static field
     * shared by every instance, so a dialog the framework recreates still uses the last listener
     * set, while the names come from the arguments bundle.
     */
    public static class FileListDialogFragment extends DialogFragment {
        private static DialogInterface.OnClickListener mListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        public void setOnClickListener(DialogInterface.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Stays null when the fragment has no activity.
            AlertDialog dialog = null;
            Bundle args = getArguments();
            String[] fnList = args.getStringArray(EXPOSURE_FILELIST_KEY);

            for( String fn: fnList) {
                Log.w(LOG_TAG, "fn = " + fn);
            }


            Activity activity = getActivity();
            if(activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The listener's which index matches the position in fnList, which is how
                // RecordListFragment finds the chosen name.
                builder.setItems(fnList, mListener);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(R.string.title_select_data_file);
                builder.setNegativeButton("Cancel", null);
                dialog = builder.create();
            }
            return dialog;
        }
    }

    /**
     * Dialog that graphs one auto-guide log CSV three ways: four raw series, cumulative RA and DEC
     * sums, and an RA-against-DEC scatter. Radio buttons pick which one is shown, and check boxes
     * hide single series of the line chart. The file is parsed by LoadCSVAsyncTask, started in
     * onCreateView and cancelled in onDestroyView.
     */
    public static class GraphAutoGuiderLogFragment extends DialogFragment {
        private static final String AUTO_GUIDE_LOG_KEY = "auto_guide_logfile";
        private static final String AUTO_GUIDE_LOG_PATH_KEY = "auto_guide_log_path";
        private View mLineChartLayout;
        private RadioButton mRadioButtonLineChart;
        private RadioButton mRadioButtonScatterChart;
        private RadioGroup mRadioGroupGraphType;
        private View mScatterChartLayout;
        private String mCSVFile = null;
        private String mCSVPath = null;

        private LineChart mChart = null;
        private LineChart mSumChart = null;
        private XYPlot mScatterChart = null;
        private TextView mScatterStatisticTextView = null;
        private LoadCSVAsyncTask mLoadCSVAsyncTask = null;

        /**
         * A data set is found by its label, ignoring case, so these strings must match the labels
         * given in LoadCSVAsyncTask. Unknown views are ignored, and so is every box until the chart
         * has data.
         */
        private CompoundButton.OnCheckedChangeListener mCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                Context context = GraphAutoGuiderLogFragment.this.getActivity();
                LineDataSet dataset;
                if(mChart.getLineData() == null) return;
                switch(buttonView.getId()) {
                case R.id.checkBoxRA: {
                    dataset = mChart.getLineData().
                            getDataSetByLabel(context.getString(R.string.graph_item_ra), true);
                    break;
                }
                case R.id.checkBoxDEC: {
                    dataset = mChart.getLineData().
                            getDataSetByLabel(context.getString(R.string.graph_item_dec), true);
                    break;
                }
                case R.id.checkBoxRAShift: {
                    dataset = mChart.getLineData().
                            getDataSetByLabel(context.getString(R.string.graph_item_ra_ctrl), true);
                    break;
                }
                case R.id.checkBoxDECShift: {
                    dataset = mChart.getLineData().
                            getDataSetByLabel(context.getString(R.string.graph_item_dec_ctrl), true);
                    break;
                }
                default: {
                    return;
                }
                }
                dataset.setVisible(isChecked);
                mChart.invalidate();
            }
        };

        /**
         * インスタンスを取得
         * @param csvPath   ログファイルのパス
         * @param csvName   ログファイル名
         * @return  インスタンス
         */
        public static GraphAutoGuiderLogFragment newInstance(String csvPath, String csvName) {
            // Path and name go into the arguments bundle, so a recreated dialog reads them again
            // in onCreateView.
            GraphAutoGuiderLogFragment f = new GraphAutoGuiderLogFragment();
            Bundle args = new Bundle();
            args.putString(AUTO_GUIDE_LOG_KEY, csvName);
            args.putString(AUTO_GUIDE_LOG_PATH_KEY, csvPath);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            mCSVFile = args.getString(AUTO_GUIDE_LOG_KEY);
            mCSVPath = args.getString(AUTO_GUIDE_LOG_PATH_KEY);

            // The view is built here, not in onCreateDialog, so the plain Dialog from
            // onCreateDialog takes it as content.
            View view = inflater.inflate(R.layout.auto_guide_graph, null, false);
            mLineChartLayout = view.findViewById(R.id.auto_guide_line_chart_layout);
            mChart = (LineChart)view.findViewById(R.id.auto_guide_chart);
            mSumChart = (LineChart)view.findViewById(R.id.auto_guide_sum_chart);

            mScatterChartLayout = view.findViewById(R.id.auto_guide_scatter_chart_layout);
            mScatterChart = (XYPlot)view.findViewById(R.id.auto_guide_scatter_chart);
            mScatterStatisticTextView = 
                    (TextView)view.findViewById(R.id.textViewScatterStatistic);


            // Each box is checked before its listener is attached, so setting the initial state
            // does not call the listener.
            CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkBoxRA);
            checkbox.setChecked(true);
            checkbox.setOnCheckedChangeListener(mCheckChangedListener);

            checkbox = (CheckBox)view.findViewById(R.id.checkBoxDEC);
            checkbox.setChecked(true);
            checkbox.setOnCheckedChangeListener(mCheckChangedListener);

            checkbox = (CheckBox)view.findViewById(R.id.checkBoxRAShift);
            checkbox.setChecked(true);
            checkbox.setOnCheckedChangeListener(mCheckChangedListener);

            checkbox = (CheckBox)view.findViewById(R.id.checkBoxDECShift);
            checkbox.setChecked(true);
            checkbox.setOnCheckedChangeListener(mCheckChangedListener);

            mRadioGroupGraphType = (RadioGroup)view.findViewById(R.id.radioGroupGraphType);
            mRadioButtonLineChart = (RadioButton) view.findViewById(R.id.radioButtonLineGraph);
            // The line chart is chosen first, and changeShowingGraph is called directly because
            // the group listener is not attached yet.
            mRadioButtonLineChart.setChecked(true);
            changeShowingGraph(R.id.radioButtonLineGraph);

            mRadioButtonScatterChart = (RadioButton) view.findViewById(R.id.radioButtonScatterGraph);


            mRadioGroupGraphType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    changeShowingGraph(checkedId);
                }
            });

            // Charts fill only when the task ends, in onPostExecute on the UI thread; until then
            // they hold no data.
            mLoadCSVAsyncTask = new LoadCSVAsyncTask();
            mLoadCSVAsyncTask.execute();

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // A load still running must not reach the charts of a closed dialog.
            mLoadCSVAsyncTask.cancel(false);
        }

        /**
         * Shows one of the three chart views and hides the other two. An unknown id leaves
         * visibility unchanged.
         */
        private void changeShowingGraph(int showChart) {
            switch(showChart) {
            case R.id.radioButtonLineGraph: {
                mLineChartLayout.setVisibility(View.VISIBLE);
                mSumChart.setVisibility(View.GONE);
                mScatterChartLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.radioButtonLineSumGraph: {
                mLineChartLayout.setVisibility(View.GONE);
                mSumChart.setVisibility(View.VISIBLE);
                mScatterChartLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.radioButtonScatterGraph: {
                mLineChartLayout.setVisibility(View.GONE);
                mSumChart.setVisibility(View.GONE);
                mScatterChartLayout.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                break;
            }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A plain Dialog; the title and window size are set in onActivityCreated, once the
            // dialog exists.
            Dialog dialog = new Dialog(getActivity());
            return dialog;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Dialog dialog = getDialog();
            // The title is the CSV file name. The window takes the full screen width and 95% of
            // its height; for example, 1920 pixels tall gives (int)(1920*0.95) = 1824.
            dialog.setTitle(mCSVFile);
            WindowManager.LayoutParams lp =  dialog.getWindow().getAttributes();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            lp.width = metrics.widthPixels;
            lp.height = (int)(metrics.heightPixels * 0.95);
            dialog.getWindow().setAttributes(lp);
        }

        /**
         * RA and DEC use the left axis and the two control series use the right one, with axis
         * text colored green and red to match. Resetting min and max lets both axes scale to the
         * data.
         */
        private void setupLineChart(LineData data) {
            mChart.setDescription("");
            mChart.setDrawGridBackground(false);
            mChart.getXAxis().setTextColor(Color.GRAY);
            mChart.setData(data);
            mChart.animateX(1000);
            mChart.getAxisRight().setEnabled(true);
            Legend l = mChart.getLegend();
            l.setTextColor(Color.GRAY);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setEnabled(true);

            YAxis lYAxis = mChart.getAxisLeft();
            YAxis rYAxis = mChart.getAxisRight();

            lYAxis.setStartAtZero(false);
            lYAxis.setTextColor(Color.GREEN);
            lYAxis.resetAxisMaxValue();
            lYAxis.resetAxisMinValue();

            rYAxis.setStartAtZero(false);
            rYAxis.setTextColor(Color.RED);
            rYAxis.resetAxisMaxValue();
            rYAxis.resetAxisMinValue();
        }

        /**
         * Both cumulative series share the left axis, so the right axis is turned off.
         */
        private void setupLineSumChart(LineData data) {
            mSumChart.setDescription("");
            mSumChart.setDrawGridBackground(false);
            mSumChart.getXAxis().setTextColor(Color.GRAY);

            mSumChart.setData(data);
            mSumChart.animateX(1000);
            mSumChart.getAxisRight().setEnabled(false);
            Legend l = mSumChart.getLegend();
            l.setTextColor(Color.GRAY);

            XAxis xAxis = mSumChart.getXAxis();
            xAxis.setEnabled(true);

            YAxis lYAxis = mSumChart.getAxisLeft();
            YAxis rYAxis = mSumChart.getAxisRight();

            lYAxis.setStartAtZero(false);
            lYAxis.setTextColor(Color.BLUE);
            lYAxis.resetAxisMaxValue();
            lYAxis.resetAxisMinValue();
        }

        /**
         * Plots (RA, DEC) pairs using point styling from an XML formatter. addSeries is called
         * only from onPostExecute, once per load.
         */
        private void setupScatterChart(XYSeries data) {
            mScatterChart.getLegendWidget().setVisible(false);

            LineAndPointFormatter series1Format = new LineAndPointFormatter();
            series1Format.configure(getActivity(), R.xml.point_formatter);

            mScatterChart.addSeries(data, series1Format);
            mScatterChart.getGraphWidget().setDomainLabelOrientation(0);
        }

        /**
         * Reads the log file off the UI thread and builds a GraphSet. Averages and standard
         * deviations are published as progress, and the finished data reaches the charts in
         * onPostExecute.
         */
        public class LoadCSVAsyncTask extends AsyncTask<Void, Float, GraphSet>
        {
            // Taken on the UI thread, as the dialog may be closed before the log is read.
            private final Context mContext = getActivity();

            @Override
            protected GraphSet doInBackground(Void... params) {
                // xVals2 holds column 0 formatted with two decimals as x labels; every series uses
                // dataCount, the count of accepted rows, as its x index.
                ArrayList<String> xVals2 = new ArrayList<String>();
                ArrayList<Entry> vals1 = new ArrayList<Entry>();
                ArrayList<Entry> vals2 = new ArrayList<Entry>();
                ArrayList<Entry> vals3 = new ArrayList<Entry>();
                ArrayList<Entry> vals4 = new ArrayList<Entry>();

                ArrayList<Entry> sum1 = new ArrayList<Entry>();
                ArrayList<Entry> sum2 = new ArrayList<Entry>();

                GraphSet set = new GraphSet();
                
                set.mScatterData = new SimpleXYSeries("ScatterData");
                //まず Line Chart向けにデータを読み込み
                try {
                    String fn = mCSVPath + "/" + mCSVFile;
                    Log.d(LOG_TAG, fn);
                    FileReader fr = new FileReader(fn);
                    BufferedReader br = new BufferedReader(fr);

                    int dataCount = 0;
                    String line;
                    float raSum, decSum;
                    float raStdDev = 0;
                    float decStdDev = 0;
                    raSum = decSum = 0.0f;
                    while((line = br.readLine()) != null) {
                        StringTokenizer token = new StringTokenizer(line,",");
                        // A row with a number of comma-separated fields other than five is
                        // skipped. StringTokenizer drops empty fields, so "1,,2,3,4" has four
                        // tokens and is skipped too.
                        if(token.countTokens() != 5) {
                            Log.w(LOG_TAG, "Log is broken. line = " + line);
                            continue;
                        }
                        int ii = 0;
                        float[] val = new float[5];
                        try {
                            while(token.hasMoreTokens()) {
                                // A field that is not a number rejects the whole row, so no series
                                // receives a partial row.
                                val[ii] = Float.valueOf(token.nextToken());
                                ii++;
                            }
                        } catch(NumberFormatException e) {
                            Log.w(LOG_TAG, "Log is broken. line = " + line);
                            continue;
                        }
                        // Column mapping: 0 is the x label, 1 is RA, 3 is DEC, 2 is the RA control
                        // and 4 is the DEC control. vals2 takes column 3 and vals3 takes column 2.
                        xVals2.add(String.format("%.2f", val[0]));
                        vals1.add(new Entry(val[1], dataCount));
                        vals2.add(new Entry(val[3], dataCount));
                        vals3.add(new Entry(val[2], dataCount));
                        vals4.add(new Entry(val[4], dataCount));

                        // Running sums give the cumulative curves, and the sums of squares feed
                        // the standard deviation below.
                        raSum += val[1];
                        decSum += val[3];
                        raStdDev += val[1]*val[1];
                        decStdDev += val[3]*val[3];
                        sum1.add(new Entry(raSum, dataCount));
                        sum2.add(new Entry(decSum, dataCount));
                        // Scatter points pair RA on the x axis with DEC on the y axis.
                        set.mScatterData.addLast(val[1], val[3]);

                        dataCount++;
                    }
                    br.close();
                    
                    if(dataCount > 0) {
                        float ra_ave = raSum/dataCount;
                        float dec_ave = decSum/dataCount;
                        // The standard deviation is sqrt(mean of squares minus square of mean).
                        // For example, RA values 1 and 3 give mean 2 and 10/2 - 4 = 1, so the
                        // deviation is 1.
                        raStdDev = (float)Math.sqrt(raStdDev/dataCount - ra_ave*ra_ave);
                        decStdDev = (float)Math.sqrt(decStdDev/dataCount - dec_ave*dec_ave);
                        
                        // Published from the worker thread, so onProgressUpdate writes the
                        // statistics text on the UI thread before the charts are filled.
                        publishProgress(new Float[]{ra_ave, raStdDev, dec_ave, decStdDev});
                    }
                } catch (IOException e) {
                    // Rows read before an I/O error stay in the lists and are still charted below.
                    e.printStackTrace();
                }

                // Returns null when no valid row was read; onPostExecute then leaves the charts
                // empty, and the check boxes do nothing because mChart has no line data.
                if(xVals2.size() == 0) {
                    return null;
                }

                ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
                LineDataSet set1 = new LineDataSet(vals1, mContext.getString(R.string.graph_item_ra));
                LineDataSet set2 = new LineDataSet(vals2, mContext.getString(R.string.graph_item_dec));
                LineDataSet set3 = new LineDataSet(vals3, mContext.getString(R.string.graph_item_ra_ctrl));
                LineDataSet set4 = new LineDataSet(vals4, mContext.getString(R.string.graph_item_dec_ctrl));
                // The cumulative sets reuse the RA and DEC labels, so the two charts' legends
                // match.
                LineDataSet setSum1 = new LineDataSet(sum1, mContext.getString(R.string.graph_item_ra));
                LineDataSet setSum2 = new LineDataSet(sum2, mContext.getString(R.string.graph_item_dec));

                set1.setLineWidth(1f);
                set1.setDrawCircles(false);
                set1.setColor(0xff008000);
                set1.setHighLightColor(0xff008000);
                set1.setDrawValues(false);
                set1.setAxisDependency(AxisDependency.LEFT);
                dataSets.add(set1);
                set2.setLineWidth(1f);
                set2.setDrawCircles(false);
                set2.setColor(0xff80FF80);
                set2.setHighLightColor(0xff80FF80);
                set2.setDrawValues(false);
                set2.setAxisDependency(AxisDependency.LEFT);
                dataSets.add(set2);
                set3.setLineWidth(1f);
                set3.setDrawCircles(false);
                set3.setColor(Color.RED);
                set3.setHighLightColor(Color.RED);
                set3.setDrawValues(false);
                set3.setAxisDependency(AxisDependency.RIGHT);
                dataSets.add(set3);
                set4.setLineWidth(1f);
                set4.setDrawCircles(false);
                set4.setColor(0xffFF8080);
                set4.setHighLightColor(0xffFF8080);
                set4.setDrawValues(false);
                set4.setAxisDependency(AxisDependency.RIGHT);
                dataSets.add(set4);

                ArrayList<LineDataSet> sets = new ArrayList<LineDataSet>();
                setSum1.setLineWidth(1f);
                setSum1.setDrawCircles(false);
                setSum1.setColor(Color.BLUE);
                setSum1.setHighLightColor(Color.RED);
                setSum1.setDrawValues(false);
                setSum1.setAxisDependency(AxisDependency.LEFT);
                sets.add(setSum1);
                setSum2.setLineWidth(1f);
                setSum2.setDrawCircles(false);
                setSum2.setColor(0xff8080FF);
                setSum2.setHighLightColor(0xff8080FF);
                setSum2.setDrawValues(false);
                setSum2.setAxisDependency(AxisDependency.LEFT);
                sets.add(setSum2);

                // Both line charts share the same x labels; their entries use indices from the
                // same row count.
                set.mLineData = new LineData(xVals2, dataSets);
                set.mLineDataSum = new LineData(xVals2, sets);
                return set;
            }

            @Override
            protected void onPostExecute(GraphSet set) {
                super.onPostExecute(set);
                // A null set means nothing to draw, so the charts are left untouched.
                if(set != null) {
                    setupLineChart(set.mLineData);
                    setupLineSumChart(set.mLineDataSum);
                    setupScatterChart(set.mScatterData);
                }
            }
            
            @Override
            protected void onProgressUpdate(Float... values) {
                super.onProgressUpdate(values);
                float raAve = values[0];
                float raStdDev = values[1];
                float decAve = values[2];
                float decStdDev = values[3];
                
                // The text is formatted with the default locale, so the decimal separator can vary
                // by device.
                String msg = String.format("Ave/StdDev(pix)= Ra:%.2f/%.2f  Dec:%.2f/%.2f", 
                        raAve, raStdDev, decAve, decStdDev);
                mScatterStatisticTextView.setText(msg);
            }
        }

        /**
         * Carries the three chart inputs from doInBackground to onPostExecute.
         */
        public class GraphSet {
            public LineData mLineData;
            public LineData mLineDataSum;
            public SimpleXYSeries mScatterData;
        }
    }

    /**
     * Called with the name of the data file now in use, or with null when there is none after a
     * failed load or a clear.
     */
    public interface OnDataFilenameCreated {
        public void onDataFilenameCreated(String fn);
    }

    // Container Activity must implement this interface
    public interface GetAutoGuideLog {
        /**
         * AutoGuiderが接続されているか取得
         * @return  接続されていればtrue
         */
        public boolean isAutoGuiderConnected();

        /**
         * AutoGuiderLogを取得
         * @param csvPath   csvファイルの保存先フルパス
         * @param csvName   csvファイルの保存名
         * @param pos   Adapterの保存場所
         */
        public boolean getAutoGuideLog(String csvPath, String csvName, int pos);
    }
}
