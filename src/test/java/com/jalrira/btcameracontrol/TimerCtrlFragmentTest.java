package com.jalrira.btcameracontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.jalrira.uitools.NumberPicker2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class TimerCtrlFragmentTest extends AppTestBase {

    /** The user opens the timer tab and sets delay, exposure, interval, count and NR. */
    private void setTimer(int exposure, int interval, int count) {
        // Delay is always 0 and NR always off. A negative count means unlimited, so -5 puts 5 in
        // the picker and ticks the unlimited box.
        click(R.id.tab_timer);
        ((TimeSetView) mActivity.findViewById(R.id.timer_delay_set_view)).setTime(0);
        ((TimeSetView) mActivity.findViewById(R.id.timer_exposure_set_view)).setTime(exposure);
        ((TimeSetView) mActivity.findViewById(R.id.timer_interval_set_view)).setTime(interval);
        ((NumberPicker2) mActivity.findViewById(R.id.timer_exposure_count_set_view)).setCurrent(Math.abs(count));
        ((CheckBox) mActivity.findViewById(R.id.timer_exposure_count_unlimited_view)).setChecked(count < 0);
        ((ToggleButton) mActivity.findViewById(R.id.timer_toggle_nr)).setChecked(false);
    }

    private String shutterText() {
        return ((Button) mActivity.findViewById(R.id.timer_toggle_exposure)).getText().toString();
    }

    @Test
    public void seriesShootsCountTimesThroughTheActivity() throws Exception {
        connect(R.id.bt_scan, mHost.peers.controller);
        setTimer(2, 3, 2);
        click(R.id.timer_toggle_exposure);
        waitFor("2 records", () -> records().getCount() == 2);
        waitFor("series end", () -> shutterText().equals(mActivity.getString(R.string.timer_mode_idle)));
        assertEquals(Arrays.asList("b7", "a2", "a0", "a2", "a0"), mHost.peers.controller.getReceived());
        // The basic control is free again
        assertTrue(mActivity.findViewById(R.id.button_shoot).isEnabled());
    }

    @Test
    public void stopEndsAnUnlimitedSeries() throws Exception {
        connect(R.id.bt_scan, mHost.peers.controller);
        setTimer(2, 6, -1);
        click(R.id.timer_toggle_exposure);
        waitFor("1 record", () -> records().getCount() == 1);
        click(R.id.timer_toggle_exposure);
        waitFor("series end", () -> shutterText().equals(mActivity.getString(R.string.timer_mode_idle)));
        // Sleeps 6000 ms, matching the interval of 6 set above, so a shot the stop failed to
        // cancel would have added a second record.
        Thread.sleep(6000);
        assertEquals(1, records().getCount());
    }

    @Test
    public void tooShortIntervalIsRefusedAndValuesPersist() throws Exception {
        connect(R.id.bt_scan, mHost.peers.controller);
        setTimer(10, 15, -5);
        ((ToggleButton) mActivity.findViewById(R.id.timer_toggle_nr)).setChecked(true);
        click(R.id.timer_toggle_exposure);
        // With NR on, an interval of 15 against an exposure of 10 is refused with a toast before
        // any a command goes out, so only b7 was received.
        assertEquals(mActivity.getString(R.string.timer_interval_tooshort), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("b7"), mHost.peers.controller.getReceived());
        mController.pause();
        // Read back after pausing, the four values match what was entered. The count is stored as
        // -5, keeping both the 5 and the unlimited flag in one number.
        assertEquals(10, BTCameraRemoteSettingActivity.getTimerExposureTime(mActivity));
        assertEquals(15, BTCameraRemoteSettingActivity.getTimerIntervalTime(mActivity));
        assertEquals(-5, BTCameraRemoteSettingActivity.getTimerExposureCount(mActivity));
        assertTrue(BTCameraRemoteSettingActivity.getTimerNR(mActivity));
        assertFalse(records().getCount() > 0);
    }
}
