/*
 * Plays a sound when the device is shaken hard enough. On creation it loads the shared settings,
 * registers an accelerometer listener and builds a MediaPlayer for the chosen sound. The listener
 * samples readings at most every 100 ms, turns each into a speed figure and compares it with
 * Global.THRESHOLD. The isStarting flag, set when playback begins and cleared on completion, stops
 * a new shake from restarting a sound already playing. Opening preferences finishes this activity,
 * so settings and sound are reloaded when it is created again, and onDestroy unregisters the
 * sensor and frees the player.
 */
package org.jalvanix.glass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.io.IOException;

public class Main extends Activity{
	
	private MediaPlayer mGlassSound;
	private SensorManager mGlassSensorManager;
	private Sensor sensor;
	
    /**
     * True from startSound until the player reports completion; shakes in between are ignored.
     */
    private boolean isStarting; 
	
	/**
	 * With -1 the first event gets a diffTime of the whole clock value plus one, so its speed is
	 * near zero and it never triggers a sound.
	 */
	private long lastUpdate = -1;
	private float x, y, z;
	/**
	 * Previous sampled reading; starts at zero and is updated after every processed sample, not
	 * only after a trigger.
	 */
	private float last_x, last_y, last_z;
	
	// Preference对象
	SharedPreferences setting;
	
	private final SensorEventListener mGlassSensorEventListener = new SensorEventListener() {
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Checks the sensor field rather than event.sensor; only the accelerometer is
			// registered with this listener.
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				long curTime = System.currentTimeMillis();
				// 间隔超过 100 毫秒才处理一次加速度
				 if ((curTime - lastUpdate) > 100) {
					 long diffTime = (curTime - lastUpdate);
					 lastUpdate = curTime;
					 
					 x = event.values[0];
					 y = event.values[1];
					 z = event.values[2];
					 
					 // Change in the sum of the three axes since the last sample, per millisecond,
					 // scaled: a sum change of 15 over 150 ms gives 15 / 150 * 10000 = 1000, which
					 // equals the lowest threshold and does not trigger because the test below is
					 // strictly greater.
					 float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
					 
					 // 判断移动速度
					if (speed > Global.THRESHOLD) {
						startSound();
					}	 
					last_x = x;
					last_y = y;
					last_z = z;
				}
			}
		}};
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 以下代码用于开启窗口的透明
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        // Settings must be loaded before createSound so getSoundSource sees the saved code.
        setting = this.getSharedPreferences(Global.SETTING_FILE_NAME, Activity.MODE_PRIVATE);
        // 加载设定值
        Global.loadSetting(setting);
        // init sensor
        mGlassSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = mGlassSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
        // The fastest rate delivers many events; the 100 ms check in the listener thins them out.
        mGlassSensorManager.registerListener(mGlassSensorEventListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        // init sound
        createSound(Global.getSoundSource());
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		releaseMain();
	}

	/**
	 * 释放资源
	 */
	private void releaseMain() {
		// 注销传感器监听
		mGlassSensorManager.unregisterListener(mGlassSensorEventListener);
		// release sound
		releaseSound();
	}
    
	/**
	 * init sound
	 */
	private void createSound(int soundSource) {
		// MediaPlayer.create returns an already prepared player, or null if the resource cannot be
		// loaded, which is why later methods check for null.
		mGlassSound = MediaPlayer.create(this, soundSource);
        if (mGlassSound != null) {
             mGlassSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          	   @Override
          	   public void onCompletion(MediaPlayer mp) {
            		// Clears the flag so the next shake can play again.
            		isStarting = false;	
          	   }
             });
            
             mGlassSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false makes the player call the completion listener after an
					// error, which resets isStarting.
					return false;
				}
			});
        }
	}
	
	/**
	 * release sound
	 */
	private void releaseSound() {
		if (mGlassSound != null) {
            mGlassSound.stop();
            mGlassSound.release();
            // Nulling the field makes startSound and any later release skip the freed player.
            mGlassSound = null;
         }
	}
	
	/**
	 * start sound
	 */
	private void startSound() {
		if (!isStarting) {
			if (mGlassSound != null) {
				isStarting = true;
				// Stopping puts the player in the stopped state, from which prepare is required
				// before start can play again; the clip then restarts from the beginning. Failures
				// from prepare are only printed and start is still called.
				mGlassSound.seekTo(0);
				mGlassSound.stop();
				try {
					mGlassSound.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				mGlassSound.start();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.perference)
				.setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, 1, 1, R.string.about)
				.setIcon(R.drawable.ic_menu_home);
		return(super.onCreateOptionsMenu(menu));
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case 0://perference
				Intent intent = new Intent();
				intent.setClass(Main.this, PreferenceActivity.class);
				startActivity(intent);
				// Finishing here means onCreate runs again when the preference screen relaunches
				// this activity, picking up the new settings and sound.
				finish();

				break;
			case 1://关于
				new AlertDialog.Builder(this)
						.setTitle(R.string.about)
						.setMessage(R.string.about_info)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						}).show();
				break;
		}

		// The superclass result is returned for the handled items as well.
		return super.onOptionsItemSelected(item);
	}
	
}
