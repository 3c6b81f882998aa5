/*
 * Shows the camera remote settings screen from an XML preference resource and offers static
 * getters and setters for the same values in the default shared preferences, so other screens can
 * read and change the settings without this activity running. Each accessor looks up its key from
 * a string resource, and each getter supplies its own default when the key is absent. Setters
 * write through an editor and commit at once. Sound choices are kept as strings holding the
 * SOUND_* numbers, and LED brightness is kept as a float.
 */
package com.jalrira.btcameracontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalrira.btcameracontrol.tools.AppCompatPreferenceActivity;
import com.jalrira.uitools.SeekBarPreference;

public class BTCameraRemoteSettingActivity extends AppCompatPreferenceActivity {
        
	private static final String LOG_TAG = "BTCameraRemoteSettingActivity";
    //音声なし
    public static final int SOUND_NONE = 0;
    //女性音声
    public static final int SOUND_WOMAN_VOICE = 1;
    //テスト音源１
    public static final int SOUND_SOUND1 = 2; 
    //テスト音源２
    public static final int SOUND_SOUND2 = 3;
    //テスト音源３
    public static final int SOUND_SOUND3 = 4; 
    //テスト音源４
    public static final int SOUND_SOUND4 = 5;
    //テスト音源５
    public static final int SOUND_SOUND5 = 6; 
    //テスト音源６
    public static final int SOUND_SOUND6 = 7;  
    //テスト音源７
    public static final int SOUND_SOUND7 = 8; 
    
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_bt_setting);
        // Loads the preference screen after the content view, so the findPreference lookup below
        // can see the LED brightness entry.
        addPreferencesFromResource(R.xml.bt_camera_remote_setting);

        // The cast is unchecked, so the entry for this key in the XML must be a SeekBarPreference
        // or a ClassCastException is thrown; a missing entry gives null and fails on the next
        // line.
        SeekBarPreference seekBar = (SeekBarPreference) findPreference(getString(R.string.pref_led_brightness));
        seekBar.setSetPrefOnChanged(true);
    }    
    
	/**
	 * Returns the same default preferences file that every accessor below uses.
	 */
	public static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * onDestroyのオーバーライド
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * タイマー露出でノイズリダクションを行うかの取得
	 * @return ノイズリダクションを行う場合true
	 */
	public static boolean getTimerNR(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Defaults to false, unlike the single-exposure noise reduction flag below, which defaults
		// to true.
		return pref.getBoolean(context.getString(R.string.pref_timer_nr), false);
	}
	
	/**
	 * タイマー露出でノイズリダクションを行うかの設定
	 */
	public static void setTimerNR(Context context, boolean useNR) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(context.getString(R.string.pref_timer_nr), useNR);
		// commit writes synchronously and returns whether it succeeded; the result is ignored here
		// and in every setter below.
		ed.commit();
	}
	
	/**
	 * タイマー露出の回数を取得
	 * @return 露出の回数
	 */
	public static int getTimerExposureCount(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Defaults to one exposure when nothing is stored.
		return pref.getInt(context.getString(R.string.pref_timer_exposure_count), 1);
	}
	
	/**
	 * タイマー露出の回数を設定
	 */
	public static void setTimerExposureCount(Context context, int exposureCount) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(context.getString(R.string.pref_timer_exposure_count), exposureCount);
		ed.commit();
	}

	/**
	 * タイマー露出の露出間隔を取得
	 * @return　露出間隔(秒)
	 */
	public static int getTimerIntervalTime(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Defaults to 180 seconds between exposures.
		return pref.getInt(context.getString(R.string.pref_timer_interval_time), 180);
	}
	
	/**
	 * タイマー露出の露出間隔(秒)を設定
	 */
	public static void setTimerIntervalTime(Context context, int intervalTimeSec) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(context.getString(R.string.pref_timer_interval_time), intervalTimeSec);
		ed.commit();
	}	
	
	/**
	 * タイマー露出の露出時間を取得
	 * @return 露出時間(秒)
	 */
	public static int getTimerExposureTime(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Defaults to 90 seconds per timer exposure.
		return pref.getInt(context.getString(R.string.pref_timer_exposure_time), 90);
	}
	
	/**
	 * タイマー露出の露出時間(秒)を設定
	 */
	public static void setTimerExposureTime(Context context, int exposureTimeSec) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(context.getString(R.string.pref_timer_exposure_time), exposureTimeSec);
		ed.commit();
	}
	
	/**
	 * タイマー露出開始までの遅延時間を取得
	 * @return 遅延時間(秒)
	 */
	public static int getTimerDelayTime(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// No delay before the first exposure by default.
		return pref.getInt(context.getString(R.string.pref_timer_delay_time), 0);
	}
	
	/**
	 * タイマー露出開始までの遅延時間(秒)を設定
	 */
	public static void setTimerDelayTime(Context context, int delayTimeSec) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(context.getString(R.string.pref_timer_delay_time), delayTimeSec);
		ed.commit();
	}
	
	/**
	 * 単一露出の露光時間を取得
	 * @return 露光時間(秒)
	 */
	public static int getExposureTime(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Single exposures also default to 90 seconds, but under a key separate from the timer
		// exposure time.
		return pref.getInt(context.getString(R.string.pref_exposure_time), 90);
	}

	public static void setExposureTime(Context context, int exposureTime) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt(context.getString(R.string.pref_exposure_time), exposureTime);
		ed.commit();
	}
	
	public static boolean isNoiseReduction(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true, so single exposures use noise reduction until the user turns it off.
		return pref.getBoolean(context.getString(R.string.pref_noise_reduction), true);
	}
	
	public static void setNoiseReduction(Context context, boolean doNR) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(context.getString(R.string.pref_noise_reduction), doNR);
		ed.commit();
	}	
	
	public static int getVoice(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		// The choice is stored as text holding one of the SOUND_* numbers and is parsed back here.
		String tmp = pref.getString(context.getString(R.string.pref_sound), String.valueOf(SOUND_WOMAN_VOICE));
		int res = SOUND_WOMAN_VOICE;
		try {
			// Text that does not parse as an int throws, and the empty catch leaves res at
			// SOUND_WOMAN_VOICE, so a stored "3" gives SOUND_SOUND2 while unparsable text gives 1.
			res = Integer.parseInt(tmp);
		}
		catch(Exception e) {};
		return res;
	}
	
	public static void setVoice(Context context, int voice) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		// Written as decimal text so that getVoice can parse it back.
		ed.putString(context.getString(R.string.pref_sound), String.valueOf(voice));
		ed.commit();
	}	
	
	public static int getLEDBrightness(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		float tmp = pref.getFloat(context.getString(R.string.pref_led_brightness), 7.0f);
		// Rounds to the nearest int by adding 0.5 and truncating: 6.6 becomes 7.1 and then 7, 6.4
		// becomes 6.9 and then 6, and the default 7.0 gives 7.
		return (int)(tmp + 0.5);
	}
	
	public static void setLEDBrightness(Context context, int brightness) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		// The int widens to float because the key holds a float, which is the type
		// getLEDBrightness reads back.
		ed.putFloat(context.getString(R.string.pref_led_brightness), brightness);
		ed.commit();
	}
}
