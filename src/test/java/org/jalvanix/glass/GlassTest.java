package org.jalvanix.glass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of ../shared/JOBS.md, run from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class GlassTest {

	private static final int SOUND_MS = 300;

	private Context context;
	private SensorManager sensorManager;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		resetGlobal();
		context = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		// The shadow player decodes nothing: it is told each sound's duration.
		for (int id : Global.getSoundMap().values()) {
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://org.jalvanix.glass/" + id),
					new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		}
	}

	/** Global's fields as a new process has them. */
	private static void resetGlobal() {
		Global.THRESHOLD = Global.MIN_THRESHOLD;
		Global.SEEKBAR_PROGRESS = 0;
		Global.SOUND_CODE = Global.DEFALUT_SOUND_CODE;
	}

	private SharedPreferences settings() {
		return context.getSharedPreferences(Global.SETTING_FILE_NAME, Context.MODE_PRIVATE);
	}

	private void store(int threshold, int progress, String soundCode) {
		settings().edit().putInt("THRESHOLD", threshold).putInt("SEEKBAR_PROGRESS", progress)
				.putString("SOUND_CODE", soundCode).commit();
	}

	private ActivityController<Main> launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	private static MediaPlayer player(Main main) {
		return ReflectionHelpers.getField(main, "mGlassSound");
	}

	private void move(float x) throws InterruptedException {
		// Main times events with the real clock: well over its 100 ms gate.
		Thread.sleep(150);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setTimestamp(0).setValues(new float[] {x, 0, 0}).build());
	}

	private static Menu optionsMenu(Main main) {
		main.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getOptionsMenu();
	}

	private PreferenceActivity openPreferences() {
		Main main = launch().get();
		shadowOf(main).clickMenuItem(0);
		return Robolectric.buildActivity(PreferenceActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void startOpensMainWithStoredSettings() {
		store(2000, 30, "g_04");
		Main main = launch().get();

		assertEquals(PixelFormat.TRANSPARENT, main.getWindow().getAttributes().format);
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotNull(main.findViewById(R.id.ad));
		assertEquals(2000, Global.THRESHOLD);
		assertEquals(30, Global.SEEKBAR_PROGRESS);
		assertEquals("g_04", Global.SOUND_CODE);
		assertTrue(shadowOf(sensorManager).hasListener(
				shadowOf(sensorManager).getListeners().get(0), accelerometer));
		assertEquals(R.raw.eed2b8cebb44, shadowOf(player(main)).getSourceResId());
	}
}
