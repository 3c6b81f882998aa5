/*
 * Covers the exposure-record list: loading a saved CSV, mailing and clearing it, SD-card state
 * messages, the row buttons, fetching and deleting an auto-guider log, and the guide-log graph
 * dialog. Records are added through RecordListFragment.addExposureInfo or loaded from files
 * written under ExposureListAdapter's paths. Rows are built by calling the adapter's getView, so
 * buttons are clicked on fresh row views. Guider tests connect the peers first and poll, because
 * log transfers and graph loading finish asynchronously.
 */
package com.jalrira.btcameracontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class RecordListFragmentTest extends AppTestBase {

    private RecordListFragment list() {
        return fragment(R.id.record_list_container);
    }

    private ExposureInfo addRecord(String logName, boolean logHere) {
        // A closed record started a minute ago; logName and logHere set whether it names a guide
        // log and whether a local copy is marked as present.
        ExposureInfo info = new ExposureInfo(System.currentTimeMillis() - 60000);
        info.setCloseTime();
        info.setAutoGuideLogName(logName);
        info.setIsAutoGuideFileExist(logHere);
        list().addExposureInfo(info);
        return info;
    }

    /** A button in the record list's row, as its adapter draws it. */
    private View rowButton(int position, int buttonId) {
        ListView lv = list().getListView();
        // Passing null asks the adapter for a new row, so the button reflects the record's current
        // state.
        View row = records().getView(position, null, lv);
        return row.findViewById(buttonId);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    @Test
    public void loadsMailsAndClearsRecordFile() throws Exception {
        // After the header line, the record line holds the start and end times, and its last two
        // fields are RA 100.5 and Dec -12.5.
        write(new File(ExposureListAdapter.SD_CARD_PATH, "2026-01-02-0.csv"), "#BTCameraRemotePictureInfo\n"
                + "2026/01/02-21:00:00.000,2026/01/02-21:01:30.500,T, ,F, , ,100.5,-12.5\n");
        click(R.id.tab_record);
        // The load menu shows the files as a list dialog; the item is picked by the index of its
        // name in the dialog's exposure_filelist argument.
        shadowOf(mActivity).clickMenuItem(R.id.bt_camera_load_file);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment files = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        shadowOf((AlertDialog) files.getDialog()).clickOnItem(
                Arrays.asList(files.getArguments().getStringArray("exposure_filelist")).indexOf("2026-01-02-0.csv"));
        assertEquals(1, records().getCount());
        // 21:00:00.000 to 21:01:30.500 is 90500 ms, shown as "01:30.500"; RA 100.5 / 15 = 6.7 h,
        // shown as 06h42m00s.
        assertEquals(90500, records().getItem(0).getExposureTime());
        assertEquals("2026-01-02-0.csv", mActivity.getSupportActionBar().getSubtitle());
        View row = records().getView(0, null, list().getListView());
        assertEquals("RA 06h42m00s", ((TextView) row.findViewById(R.id.ra_pos)).getText().toString());
        assertEquals("01:30.500", ((TextView) row.findViewById(R.id.exposure_time)).getText().toString());

        // Mail sends the loaded file as the stream of an ACTION_SEND wrapped in a chooser.
        shadowOf(mActivity).clickMenuItem(R.id.bt_camera_mail);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/2026-01-02-0.csv"));

        // Clearing empties the list and the subtitle, so mail then has no file and shows the
        // not-loaded toast.
        shadowOf(mActivity).clickMenuItem(R.id.bt_camera_clear_pic_info);
        assertEquals(0, records().getCount());
        assertNull(mActivity.getSupportActionBar().getSubtitle());
        shadowOf(mActivity).clickMenuItem(R.id.bt_camera_mail);
        assertEquals(mActivity.getString(R.string.err_msg_dont_load_datafile_yet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdCardStateIsToldBeforeListingAndSaving() {
        // With the card removed, listing stops at the removed toast; when the card is read-only, a
        // new record gets no file name.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(mActivity).clickMenuItem(R.id.bt_camera_load_file);
        assertEquals(mActivity.getString(R.string.SDCardRemoved), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        addRecord(null, false);
        assertEquals(mActivity.getString(R.string.SDCardReadOnly), ShadowToast.getTextOfLatestToast());
        assertNull(records().getFileName());
    }

    @Test
    public void rowButtonsReachTheListClickListener() throws Exception {
        ExposureInfo info = addRecord("guide.csv", false);
        // The log is not local and no guider is linked, so the button reports that the guider is
        // not connected.
        rowButton(0, R.id.buttonAutoguideFile).performClick();
        assertEquals(mActivity.getString(R.string.error_auto_guider_not_connected), ShadowToast.getTextOfLatestToast());
        // Once a record has an image name, the thumbnail button opens that image from the img
        // folder.
        info.setImageName("IMG_0001.JPG");
        rowButton(0, R.id.buttonThumbnail).performClick();
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/img/IMG_0001.JPG"));
    }

    @Test
    public void fetchesGuideLogMarksRowAndRemovesIt() throws Exception {
        connect(R.id.bt_scan, mHost.peers.controller);
        connect(R.id.connect_auto_guider, mHost.peers.guider);
        ((TimeSetView) mActivity.findViewById(R.id.time_set_view)).setTime(3);
        // A 3 s shot with both peers linked, so the guider logs during it and the record gets a
        // log name.
        click(R.id.button_shoot);
        waitFor("record", () -> records().getCount() == 1);
        String log = records().getItem(0).getAutoGuideLogName();
        AutoGuiderLogFragment guider = (AutoGuiderLogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("auto_guider");
        // The log is complete only once the guider stops logging; rows is the guider's line count,
        // to compare with the copy.
        waitFor("logging stopped", () -> !guider.isLogging());
        int rows = mHost.peers.guider.getLog(log).size();

        // A log that cannot be saved is told and stays on the guider
        File dir = new File(ExposureListAdapter.AUTO_GUIDE_LOG_PATH);
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        // A plain file now sits where the log folder should be, so saving fails; the error toast
        // follows and the guider keeps all its rows.
        write(dir, "");
        rowButton(0, R.id.buttonAutoguideFile).performClick();
        waitForToast(mActivity.getString(R.string.error_log_can_not_receive));
        assertFalse(records().getItem(0).isAutoGuideFileExist());
        assertEquals(rows, mHost.peers.guider.getLog(log).size());
        // Removing the blocking file lets the next fetch save the log.
        dir.delete();

        rowButton(0, R.id.buttonAutoguideFile).performClick();
        waitFor("log", () -> records().getItem(0).isAutoGuideFileExist());
        File file = new File(ExposureListAdapter.AUTO_GUIDE_LOG_PATH, log);
        // The local copy has as many lines as the guider's log.
        assertEquals(rows, java.nio.file.Files.readAllLines(file.toPath()).size());
        View row = records().getView(0, null, list().getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.auto_guide_data_loaded_check).getVisibility());
        // The guider's copy is removed once the log is here
        waitFor("RMV_LOG", () -> mHost.peers.guider.getLog(log) == null);
        // and its ACK back
        Thread.sleep(300);
        // The idle delivers that acknowledgement before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        // A long press removes the local copy; fetching again finds no log on the guider
        rowButton(0, R.id.buttonAutoguideFile).performLongClick();
        // The long press deleted the file and unmarked the record.
        assertFalse(file.exists());
        assertFalse(records().getItem(0).isAutoGuideFileExist());
        rowButton(0, R.id.buttonAutoguideFile).performClick();
        // The guider's copy was removed, so the fetch gets the invalid-command error and the
        // record stays unmarked.
        waitForToast(mActivity.getString(R.string.error_log_invalid_command));
        assertFalse(records().getItem(0).isAutoGuideFileExist());
    }

    @Test
    public void graphShowsLogSeriesAndStatistics() throws Exception {
        // The header and the broken line are dropped. RA 1 and 3 give mean 2 and population
        // deviation 1, Dec 2 and 2 give 2 and 0, and the summed chart's second RA point is 1 + 3 =
        // 4.
        write(new File(ExposureListAdapter.AUTO_GUIDE_LOG_PATH, "g.csv"),
                "t,ra,ra_ctrl,dec,dec_ctrl\n0,1,0.5,2,-1\n1,3,0.5,2,-1\nbroken line\n");
        addRecord("g.csv", true);
        rowButton(0, R.id.buttonAutoguideFile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment graph = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        View v = graph.getView();
        TextView stats = v.findViewById(R.id.textViewScatterStatistic);
        waitFor("statistics", () -> stats.getText().length() > 0);
        // Statistics and chart data are filled in asynchronously, so both are polled.
        waitFor("chart data", () -> ((LineChart) v.findViewById(R.id.auto_guide_chart)).getLineData() != null);
        assertEquals("Ave/StdDev(pix)= Ra:2.00/1.00  Dec:2.00/0.00", stats.getText().toString());
        LineChart chart = v.findViewById(R.id.auto_guide_chart);
        // Four series, one per logged column after t.
        assertEquals(4, chart.getLineData().getDataSets().size());
        LineChart sum = v.findViewById(R.id.auto_guide_sum_chart);
        assertEquals(4f, sum.getLineData().getDataSetByLabel("ra", true).getEntries().get(1).getVal(), 0f);

        ((CheckBox) v.findViewById(R.id.checkBoxDECShift)).setChecked(false);
        // Unticking the Dec shift box hides the dec_ctrl series but keeps it in the data.
        assertFalse(chart.getLineData().getDataSetByLabel(mActivity.getString(R.string.graph_item_dec_ctrl), false).isVisible());
        ((RadioButton) v.findViewById(R.id.radioButtonScatterGraph)).setChecked(true);
        // Choosing scatter swaps the visible layout, showing the scatter chart and removing the
        // line chart.
        assertEquals(View.VISIBLE, v.findViewById(R.id.auto_guide_scatter_chart_layout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.auto_guide_line_chart_layout).getVisibility());
    }

    @Test
    public void graphAndGuideLogFetchOutliveTheirScreens() throws Exception {
        write(new File(ExposureListAdapter.AUTO_GUIDE_LOG_PATH, "g.csv"), "0,1,0.5,2,-1\n");
        addRecord("g.csv", true);
        // The graph load is held, so the box is toggled and the dialog dismissed before any data
        // arrives; releasing it lets the load finish after its dialog is gone.
        CountDownLatch hold = holdBackgroundTasks();
        rowButton(0, R.id.buttonAutoguideFile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment graph = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A box is toggled before the chart has data, then the dialog is closed
        ((CheckBox) graph.getView().findViewById(R.id.checkBoxRA)).setChecked(false);
        graph.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        waitForBackgroundTasks();

        // The screen closes before the fetch asks the guider; the fetch then times out
        connect(R.id.connect_auto_guider, mHost.peers.guider);
        // No local log, but a linked guider, so the click starts a request to the guider.
        addRecord("none.csv", false);
        hold = holdBackgroundTasks();
        rowButton(1, R.id.buttonAutoguideFile).performClick();
        // The screen is destroyed while the fetch is held; the 20 s sleep gives the fetch's wait
        // for a guider answer time to run out, ending in the receive-error toast.
        mController.pause().stop().destroy();
        hold.countDown();
        Thread.sleep(20000);
        waitForToast(mActivity.getString(R.string.error_log_can_not_receive));
    }
}
