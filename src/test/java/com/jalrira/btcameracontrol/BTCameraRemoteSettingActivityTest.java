package com.jalrira.btcameracontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BTCameraRemoteSettingActivityTest {

	@Test
	public void soundAndBrightnessAreStoredForTheGetters() {
		BTCameraRemoteSettingActivity activity = Robolectric.buildActivity(BTCameraRemoteSettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BTCameraRemoteSettingActivity.SOUND_WOMAN_VOICE, BTCameraRemoteSettingActivity.getVoice(activity));
		assertEquals(7, BTCameraRemoteSettingActivity.getLEDBrightness(activity));

		// sound: tap the first row, pick "Sound 2" in its dialog
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// the dialog is on screen after the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(BTCameraRemoteSettingActivity.SOUND_SOUND2);
		// the dialog closes, and the choice is stored, on the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
		assertEquals(BTCameraRemoteSettingActivity.SOUND_SOUND2, BTCameraRemoteSettingActivity.getVoice(activity));

		// brightness: move the bar three steps right; stored while it moves
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
		assertEquals(7, bar.getProgress());
		for (int i = 0; i < 3; i++) {
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		assertEquals(10, BTCameraRemoteSettingActivity.getLEDBrightness(activity));
	}
}
