/*
 * Lets the user pick the trigger sound and the shake threshold, writing each change straight into
 * Global's static fields. The radio group starts on the button for the current sound code and, on
 * change, searches for the code mapped to the checked button id. The slider position is converted
 * to a threshold between MIN_THRESHOLD and MAX_THRESHOLD. The OK button persists the fields to the
 * shared preference file and relaunches Main; the back key is consumed and does nothing.
 */
package org.jalvanix.glass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;

public class PreferenceActivity extends Activity {
	
	private static final String tag = "*** Glass PreferenceActivity ***";
	
	// 标签显示
	private TextView mTxvSeek;	
	
	// 音效单选按钮组
	private RadioGroup mRgpSounds;
	// 完成按钮
	private Button mBtnPerferenceOK;
	// SeekBar
	private SeekBar mSeekThreshold;
	
	/**
	 * The same map instance Global holds, so lookups here match the ids Global.getRadioSource
	 * returns.
	 */
	private HashMap<String, Integer> radioMap = Global.getRadioMap();
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);       
        setContentView(R.layout.perference);
        
        // 显示标签
        mTxvSeek = findViewById(R.id.mTxvSeek);
        // 初始化值
        mTxvSeek.setText("Rate " + Global.SEEKBAR_PROGRESS + "%");
                
        // 音效单选按钮组
        mRgpSounds = findViewById(R.id.mRgpSounds);
        // Checking before the listener is attached means the initial selection does not run the
        // lookup below.
        mRgpSounds.check(Global.getRadioSource());
        mRgpSounds.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.d(tag, "checkedId " + checkedId);
				// Linear search for the code whose id equals checkedId; if none matches, for
				// instance when the selection is cleared and checkedId is -1, SOUND_CODE keeps its
				// previous value.
				Iterator<String> itr = radioMap.keySet().iterator();
				String soundCode = null;
				Integer radioId = null;
				
				// 记录当前界面选中的音频
				while (itr.hasNext()) {
					soundCode = itr.next();
					Log.d(tag, "soundCode " + soundCode);
					radioId = radioMap.get(soundCode);
					
					if (radioId == null) {
						continue;
					}
					
					Log.d(tag, "radioId.intValue() " + radioId.intValue());
					// 此处比较时，checkedId是一个int型，提供的hashmap只能提供一个对象，
					// 所以需要进行.intValue()才能比较
					if (checkedId == radioId.intValue()) {
						// 暂时保存在全局变量中
						Global.SOUND_CODE = soundCode;
						break;
					}
				}
			}
		});
        
        // 完成
        mBtnPerferenceOK = findViewById(R.id.mBtnPerferenceOK);
        mBtnPerferenceOK.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// 保存设定值
				Global.saveSetting(getSharedPreferences(Global.SETTING_FILE_NAME, Activity.MODE_PRIVATE));
				// 返回主画面
				perferenceBack();
			}
		});
        
        mSeekThreshold = findViewById(R.id.mSeekThreshold);
		// 初始化值
        mSeekThreshold.setProgress(Global.SEEKBAR_PROGRESS);
        
		// setProgress above runs before this listener is attached, so opening the screen leaves
		// the loaded THRESHOLD untouched.
		mSeekThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// 刻度发生改变的时候发生
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// 暂存设定值
				Global.SEEKBAR_PROGRESS = progress;
				// Multiplying before the integer division keeps each step: progress 50 gives 1000
				// + (3500 * 50) / 100 = 2750, progress 0 gives 1000 and progress 100 gives 4500.
				Global.THRESHOLD = Global.MIN_THRESHOLD 
				+ ((Global.MAX_THRESHOLD - Global.MIN_THRESHOLD) * progress) / Global.SEEKBAR_MAX;
				
				mTxvSeek.setText("Rate " + Global.SEEKBAR_PROGRESS + "%");
			}
			
			// 开始拖动的时候发生			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// 结束拖动的时候发生
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
        
        
    }
    
	// 按键处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		  // Returning true consumes the back key, so the screen closes through the OK button,
		  // which also saves.
		  case KeyEvent.KEYCODE_BACK:
			  // 屏蔽返回键
			  return true;
		 default:
			  return super.onKeyDown(keyCode, event);
		}
	}
    
	// 返回主画面
	private void perferenceBack() {
		Intent intent = new Intent();
		intent.setClass(PreferenceActivity.this, Main.class);
		startActivity(intent);
		// Finishing this activity leaves the newly started Main, which reloads the saved settings
		// and sound in its onCreate.
		finish();
	}    
    
}
