package com.jalrira.checksdlib;

import android.content.Context;
import android.os.Environment;

/**
 * Tells whether the external storage can be written.
 */
public class SDCardAccess {

	/**
	 * @return 0 when the SD card is mounted writable, else the id of the string naming its state
	 */
	public static int checkSDCard(Context context) {
		switch (Environment.getExternalStorageState()) {
		case Environment.MEDIA_MOUNTED:
			return 0;
		case Environment.MEDIA_MOUNTED_READ_ONLY:
			return R.string.SDCardReadOnly;
		case Environment.MEDIA_REMOVED:
			return R.string.SDCardRemoved;
		case Environment.MEDIA_UNMOUNTED:
			return R.string.SDCardUnMounted;
		case Environment.MEDIA_CHECKING:
			return R.string.SDCardChecking;
		case Environment.MEDIA_SHARED:
			return R.string.SDCardShared;
		case Environment.MEDIA_NOFS:
			return R.string.SDCardNOFS;
		case Environment.MEDIA_BAD_REMOVAL:
			return R.string.SDCardBadRemoval;
		case Environment.MEDIA_UNMOUNTABLE:
			return R.string.SDCardUnMountable;
		default:
			return R.string.SDCardUnknownError;
		}
	}
}
