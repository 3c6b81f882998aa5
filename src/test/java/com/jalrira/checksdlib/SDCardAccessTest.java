/*
 * Sets each external storage state through Robolectric's ShadowEnvironment and checks the string
 * id that checkSDCard returns for it, 0 meaning mounted.
 */
package com.jalrira.checksdlib;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDCardAccessTest {

	@Test
	public void eachStateGivesItsMessage() {
		// MEDIA_EJECTING has no message of its own and is expected to fall to the unknown-error
		// string.
		Object[][] cases = {
			{Environment.MEDIA_MOUNTED, 0},
			{Environment.MEDIA_MOUNTED_READ_ONLY, R.string.SDCardReadOnly},
			{Environment.MEDIA_REMOVED, R.string.SDCardRemoved},
			{Environment.MEDIA_UNMOUNTED, R.string.SDCardUnMounted},
			{Environment.MEDIA_CHECKING, R.string.SDCardChecking},
			{Environment.MEDIA_SHARED, R.string.SDCardShared},
			{Environment.MEDIA_NOFS, R.string.SDCardNOFS},
			{Environment.MEDIA_BAD_REMOVAL, R.string.SDCardBadRemoval},
			{Environment.MEDIA_UNMOUNTABLE, R.string.SDCardUnMountable},
			{Environment.MEDIA_EJECTING, R.string.SDCardUnknownError},
		};
		for (Object[] c : cases) {
			ShadowEnvironment.setExternalStorageState((String) c[0]);
			// The state string is the assertion message, so a failure names its row.
			assertEquals((String) c[0], c[1], SDCardAccess.checkSDCard(RuntimeEnvironment.getApplication()));
		}
		// the ids name the app's strings
		assertEquals("The SD card is read-only.", RuntimeEnvironment.getApplication().getString(R.string.SDCardReadOnly));
	}
}
