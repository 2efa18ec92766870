/*
 * Holds the app-wide settings as mutable static fields that both activities read and write: the
 * shake threshold, the slider position and the chosen sound code. Two lookup tables map each sound
 * code to an audio resource and to its radio button id. Settings are loaded from and saved to one
 * SharedPreferences file under fixed keys, and until loadSetting runs the fields keep their
 * defaults.
 */
package org.jalvanix.glass;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class Global {
	
	private static final String tag = "*** Glass Global ***";
	
	// preference file name
	public static final String SETTING_FILE_NAME = "glass_setting";
	
	/**
	 * Keyed by sound code; the static block fills both maps with the same four codes, so a code
	 * present in one is present in the other.
	 */
	private static HashMap<String, Integer> soundMap = new HashMap<String, Integer>();
	private static HashMap<String, Integer> radioMap = new HashMap<String, Integer>();
	
	// 最大Threshold
	public static int MAX_THRESHOLD = 4500;
	// 最小Threshold
	public static int MIN_THRESHOLD = 1000;
	// SeekBar最大步数
	public static int SEEKBAR_MAX = 100; 
	// 默认音效代号
	public static String DEFAULT_SOUND_CODE = "g_07";
	// 当前选用的音效代号
	public static String SOUND_CODE = DEFAULT_SOUND_CODE; 
	// 默认音效资源ID
	private static int DEFAULT_SOUND_SOURCE = R.raw.eed2b8cebb77;
	// 当前应用的Threshold
	public static int THRESHOLD = MIN_THRESHOLD; 
	// SeekBar步数
	public static int SEEKBAR_PROGRESS = 0;
	
	static {
		// 加入音效对照表
		// 音效g_00
		soundMap.put("g_00", R.raw.eed2b8cebb00); 
		// 音效g_04
		soundMap.put("g_04", R.raw.eed2b8cebb44); 
		// 音效g_06
		soundMap.put("g_06", R.raw.eed2b8cebb66); 
		// 音效g_07
		soundMap.put(DEFAULT_SOUND_CODE, R.raw.eed2b8cebb77); 
		
		// 加入单选按钮对照表
		// 音效g_00
		radioMap.put("g_00", R.id.mRdbSound_00); 
		// 音效g_04
		radioMap.put("g_04", R.id.mRdbSound_04); 
		// 音效g_06
		radioMap.put("g_06", R.id.mRdbSound_06); 
		// 音效g_07
		radioMap.put(DEFAULT_SOUND_CODE, R.id.mRdbSound_07);
	}
	
	/**
	 * 取得当前音效的音频资源
	 * @return 音效资源ID
	 */
	public static int getSoundSource() {
		// 音效资源
		Integer soundSource = soundMap.get(SOUND_CODE);
		// A stored code missing from the map falls back to the default audio, so callers always
		// get a usable resource id.
		return soundSource == null ? DEFAULT_SOUND_SOURCE : soundSource;
	}
	
	/**
	 * 取得当前音效对应的单选按钮
	 * @return 单选按钮ID
	 */
	public static int getRadioSource() {
		// 单选按钮资源
		Integer radioSource = radioMap.get(SOUND_CODE);
		// Like getSoundSource, an unknown SOUND_CODE falls back to the default sound's radio.
		return radioSource == null ? radioMap.get(DEFAULT_SOUND_CODE) : radioSource;
	}
	
	/**
	 * @return soundMap
	 */
	public static HashMap<String, Integer> getSoundMap() {
		// Returns the shared map itself, so any change a caller makes alters the lookup for every
		// other user.
		return soundMap;
	}
	
	/**
	 * @return radioMap
	 */
	public static HashMap<String, Integer> getRadioMap() {
		return radioMap;
	}
	
	/**
	 * 读取设定值
	 * @param setting
	 */
	public static void loadSetting(SharedPreferences setting) {
		// The current field values act as defaults, so on first run with no stored keys THRESHOLD
		// stays at MIN_THRESHOLD (1000), progress at 0 and the code at the default.
		THRESHOLD = setting.getInt("THRESHOLD", THRESHOLD);
		SEEKBAR_PROGRESS = setting.getInt("SEEKBAR_PROGRESS", SEEKBAR_PROGRESS);
		SOUND_CODE = setting.getString("SOUND_CODE", SOUND_CODE);
		
		Log.d(tag, "loadSetting THRESHOLD == " + THRESHOLD + ", SEEKBAR_PROGRESS == " + SEEKBAR_PROGRESS + ", SOUND_CODE == " + SOUND_CODE);
	}
	
	/**
	 * 保存设定值
	 * @param setting
	 */
	public static void saveSetting(SharedPreferences setting) {
		// commit writes synchronously, so the values are stored before the caller switches
		// screens; the keys must match those read in loadSetting.
		setting.edit()
			.putInt("THRESHOLD", THRESHOLD)
			.putInt("SEEKBAR_PROGRESS", SEEKBAR_PROGRESS)
			.putString("SOUND_CODE", SOUND_CODE)
			.commit();
		
		Log.d(tag, "saveSetting THRESHOLD == " + THRESHOLD + ", SEEKBAR_PROGRESS == " + SEEKBAR_PROGRESS + ", SOUND_CODE == " + SOUND_CODE);
	}
	
}
