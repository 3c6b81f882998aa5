/*
 * Drives the main camera-control screen on Robolectric, using helpers inherited from AppTestBase
 * (mActivity, mHost, connect, click, waitFor, records) to link Bluetooth peers, press controls and
 * wait for results that arrive on other threads. Each test first connects the controller peer,
 * then acts through views, menu items or the peer itself. It then checks the status texts and
 * button states, the commands the peer received, and the exposure records in records(). Results
 * that depend on asynchronous replies are polled with waitFor rather than asserted once.
 */
package com.jalrira.btcameracontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CameraController;

public class BTCameraCtrlActivityTest extends AppTestBase {

    /**
     * Controller peer from the shared Peers set; its getReceived list collects every command the
     * app sent to it during the test.
     */
    private CameraController controller() {
        return mHost.peers.controller;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Sets the basic control's exposure time and NR, then presses Shoot. */
    private void shoot(int seconds, boolean nr) {
        ((TimeSetView) mActivity.findViewById(R.id.time_set_view)).setTime(seconds);
        ((ToggleButton) mActivity.findViewById(R.id.nr_toggle_button)).setChecked(nr);
        click(R.id.button_shoot);
    }

    private void waitForRecords(int count) throws InterruptedException {
        // A record is added when an exposure ends on another thread, so the count is polled; the
        // label names the wait if it fails.
        waitFor(count + " records", () -> records().getCount() == count);
    }

    @Test
    public void startShowsStatusPanelControlsAndMenus() {
        // Before any link the screen shows idle mode and Shoot is visible but disabled; the next
        // test shows it enabled once the controller connects.
        assertEquals(mActivity.getString(R.string.mode_idle), text(R.id.text_current_action));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_shoot).getVisibility());
        assertFalse(mActivity.findViewById(R.id.button_shoot).isEnabled());
        // Every menu entry that other tests click must be in the options menu from the start.
        for (int id : new int[]{R.id.bt_scan, R.id.bt_camera_remote_versions, R.id.bt_camera_load_file,
                R.id.connect_auto_guider, R.id.connect_skymap, R.id.action_settings, R.id.action_flashair_setting}) {
            assertNotNull(shadowOf(mActivity).getOptionsMenu().findItem(id));
        }
    }

    @Test
    public void connectsAndDisconnectsAfterConfirming() throws Exception {
        connect(R.id.bt_scan, controller());
        assertTrue(mActivity.findViewById(R.id.button_shoot).isEnabled());
        // The LED brightness setting goes to the controller when the link comes up
        waitFor("brightness", () -> controller().getBrightness() == 7);
        // Clicking the scan item while connected opens a confirmation dialog held by
        // BTCtrlFragment instead of scanning again.
        shadowOf(mActivity).clickMenuItem(R.id.bt_scan);
        BTCtrlFragment bt = fragment(R.id.bt_ctrl_container);
        // Idling the main looper lets the dialog be shown before its positive button is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog(bt).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("disconnect", () -> !isConnected(R.id.bt_scan));
        assertFalse(mActivity.findViewById(R.id.button_shoot).isEnabled());
    }

    @Test
    public void lostLinkFreesMenuAndLocksControls() throws Exception {
        connect(R.id.bt_scan, controller());
        // Switching the peer off drops the link from the peer's side; the menu item and Shoot must
        // react with no user action.
        controller().setOn(false);
        waitFor("link lost", () -> !isConnected(R.id.bt_scan));
        assertFalse(mActivity.findViewById(R.id.button_shoot).isEnabled());
    }

    @Test
    public void shotWithNoiseReductionTakesDarkFrameAndRecordsIt() throws Exception {
        connect(R.id.bt_scan, controller());
        // A 2 s exposure with NR on. Exposure times are in milliseconds (the CSV test turns 1 min
        // 30.5 s into 90500), so the >= 900 check below is a loose lower bound.
        shoot(2, true);
        waitFor("shooting", () -> text(R.id.text_current_action).equals(mActivity.getString(R.string.mode_shoot)));
        waitForRecords(1);
        // Every list here starts with "b7", which matches the brightness 7 sent at link-up; the
        // focus test's list differs from this one only by an extra "a1" after it.
        assertEquals(Arrays.asList("b7", "a2", "a0", "a3", "a0"), controller().getReceived());
        ExposureInfo info = records().getItem(0);
        assertTrue(info.isWithNR());
        assertTrue(info.getExposureTime() >= 900);
        // The record is saved as CSV and the exposure settings persist
        assertTrue(new File(ExposureListAdapter.SD_CARD_PATH, records().getFileName()).exists());
        assertEquals(records().getFileName(), mActivity.getSupportActionBar().getSubtitle());
        // The getters are read after pause(), the point by which the shot's 2 s and NR choice are
        // expected to be stored.
        mController.pause();
        assertEquals(2, BTCameraRemoteSettingActivity.getExposureTime(mActivity));
        assertTrue(BTCameraRemoteSettingActivity.isNoiseReduction(mActivity));
    }

    @Test
    public void focusThenShotAndDarkFrameStoppedByHand() throws Exception {
        connect(R.id.bt_scan, controller());
        // Focus mode is entered before the shot, which adds "a1" ahead of the shot's commands in
        // the peer's list.
        click(R.id.button_focus);
        waitFor("focus", () -> text(R.id.text_current_action).equals(mActivity.getString(R.string.mode_focus)));
        shoot(60, true);
        // The 60 s countdown reads 60 - 3 = 57 s, shown as "00:57", once the 3 s mark is reached.
        waitFor("3 s shot", () -> text(R.id.remaining_time).equals("00:57"));
        // Pressing idle mid-exposure ends the light frame early; with NR on, the app moves into
        // dark-frame mode instead of going straight to idle.
        click(R.id.button_idle);
        waitFor("dark frame", () -> text(R.id.text_current_action).equals(mActivity.getString(R.string.mode_nr)));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_stop_nr).getVisibility());
        // Stopping the dark frame by hand still yields one record flagged with NR, and the stop
        // button is hidden again.
        click(R.id.button_stop_nr);
        waitForRecords(1);
        assertTrue(records().getItem(0).isWithNR());
        assertEquals(Arrays.asList("b7", "a1", "a2", "a0", "a3", "a0"), controller().getReceived());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.button_stop_nr).getVisibility());
    }

    @Test
    public void refusedShotLocksControlsAndSilenceIsReported() throws Exception {
        connect(R.id.bt_scan, controller());
        // REFUSE makes the peer turn down the shot, so the idle button is disabled while the mode
        // text stays idle: busy, yet with no exposure.
        controller().setMode(CameraController.REFUSE);
        shoot(2, false);
        waitFor("busy", () -> !mActivity.findViewById(R.id.button_idle).isEnabled());
        assertEquals(mActivity.getString(R.string.mode_idle), text(R.id.text_current_action));

        BTCtrlFragment bt = fragment(R.id.bt_ctrl_container);
        controller().setMode(CameraController.SILENT);
        // SILENT makes the peer not answer, so autofocus started through the fragment must end in
        // the no-response toast, and no record is made.
        bt.startAF();
        waitForToast(mActivity.getString(R.string.err_msg_no_response));
        assertEquals(0, records().getCount());
    }

    @Test
    public void controllerLedShotCountsUpAndIsRecorded() throws Exception {
        connect(R.id.bt_scan, controller());
        // A shot begun on the controller with key '2' counts elapsed time up ("00:01" after one
        // second) instead of counting remaining time down.
        controller().press('2');
        waitFor("elapsed", () -> text(R.id.remaining_time).equals("00:01"));
        assertEquals(mActivity.getString(R.string.elapsed_time), text(R.id.text_remaining_msg));
        // The basic control is locked while the controller leads
        assertFalse(mActivity.findViewById(R.id.button_shoot).isEnabled());
        // '0' ends the controller's shot and the app records it; '1' then puts the app into focus
        // mode.
        controller().press('0');
        waitForRecords(1);
        controller().press('1');
        waitFor("focus", () -> text(R.id.text_current_action).equals(mActivity.getString(R.string.mode_focus)));
        // reportSwitchOff leads to the toast asking the user to turn off the controller's switch.
        // Through all of this the app sends nothing but the link-up "b7".
        controller().reportSwitchOff();
        waitForToast(mActivity.getString(R.string.err_msg_turn_off_controller_sw));
        assertEquals(Arrays.asList("b7"), controller().getReceived());
    }

    @Test
    public void settingsBrightnessReachesController() throws Exception {
        connect(R.id.bt_scan, controller());
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        // The settings screen is started for a result, and its class is checked from the recorded
        // intent.
        Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(BTCameraRemoteSettingActivity.class.getName(), started.getComponent().getClassName());
        // The new brightness is stored directly, then the result comes back CANCELED. The
        // controller still gets 12, so the value is read from the stored setting and not from the
        // result code.
        BTCameraRemoteSettingActivity.setLEDBrightness(mActivity, 12);
        shadowOf(mActivity).receiveResult(started, Activity.RESULT_CANCELED, null);
        waitFor("b12", () -> controller().getBrightness() == 12);
    }

    @Test
    public void soundsFollowTheSettingAndBeeps() throws Exception {
        List<DataSource> clips = new ArrayList<>();
        // Every clip the app prepares passes through this provider, so clips lists the data
        // sources used; each clip gets the same fixed MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips.add(source);
            return new ShadowMediaPlayer.MediaInfo(200, 10);
        });
        connect(R.id.bt_scan, controller());
        ((ToggleButton) mActivity.findViewById(R.id.toggleButtonBeep)).setChecked(true);
        shoot(2, true);
        waitForRecords(1);
        // NR start and NR end, each its own clip
        assertEquals(2, clips.size());
        assertFalse(clips.get(0).equals(clips.get(1)));
        // With beep toggled on, the tone generator must have played at least one tone.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

        // With the voice set to none, a second shot (without NR) adds no clip, so the count stays
        // at 2.
        BTCameraRemoteSettingActivity.setVoice(mActivity, BTCameraRemoteSettingActivity.SOUND_NONE);
        shoot(2, false);
        waitForRecords(2);
        assertEquals(2, clips.size());
    }

    @Test
    public void versionsShowAppAndController() throws Exception {
        connect(R.id.bt_scan, controller());
        shadowOf(mActivity).clickMenuItem(R.id.bt_camera_remote_versions);
        // The toast joins the app name and version with the controller's own version reply, one
        // per line.
        waitForToast("App:" + mActivity.getString(R.string.app_name) + " Ver.1.0\nDev:Camera Controller Ver.1.2.0");
    }

    @Test
    public void autoGuiderLogsDuringExposureAndSkyMapGivesPosition() throws Exception {
        connect(R.id.bt_scan, controller());
        connect(R.id.connect_auto_guider, mHost.peers.guider);
        connect(R.id.connect_skymap, mHost.peers.skyMap);
        // The sky map position is set before the shot, and the record must carry RA 100.5 and Dec
        // -12.5.
        mHost.peers.skyMap.setPosition(100.5f, -12.5f);
        shoot(3, false);
        waitForRecords(1);
        ExposureInfo info = records().getItem(0);
        assertEquals(100.5f, info.getRaDec()[0], 0.001f);
        assertEquals(-12.5f, info.getRaDec()[1], 0.001f);
        String log = info.getAutoGuideLogName();
        assertNotNull(log);
        // STOP_LOG can arrive after the record appears, so it is waited for before the guider's
        // full list is compared.
        waitFor("STOP_LOG", () -> mHost.peers.guider.getReceived().contains("STOP_LOG"));
        assertEquals(Arrays.asList("START_LOG " + log, "STOP_LOG"), mHost.peers.guider.getReceived());
        // The sky map peer is queried once for the shot, with the single "t\n" request.
        assertEquals(Arrays.asList("t\n"), mHost.peers.skyMap.getReceived());
    }
}
