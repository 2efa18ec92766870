/*
 * Robolectric tests that drive Main and PreferenceActivity through the static fields of Global and
 * the shared-preferences file named by Global.SETTING_FILE_NAME. Each test resets Global,
 * registers a fake accelerometer and sets a fake duration for every sound before Main is built.
 * Main reads the stored settings on launch, and PreferenceActivity edits Global and writes it back
 * on OK. Shake tests push accelerometer events through the shadow SensorManager and watch the
 * player that Main keeps in its private field.
 */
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
import android.view.MenuItem;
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

/** Runs the app from the manifest's launcher entry: start, shake, menu, preferences and saving. */
@RunWith(RobolectricTestRunner.class)
public class GlassTest {

	/**
	 * Fake length given to each sound, so that playback ends after the main looper advances this
	 * far.
	 */
	private static final int SOUND_MS = 300;

	private Context context;
	private SensorManager sensorManager;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		// Global's fields are static and outlive each activity, so without this reset one test's
		// settings would leak into the next.
		resetGlobal();
		context = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before any launch so that Main finds an accelerometer when it
		// registers its listener.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		// The shadow player decodes nothing: it is told each sound's duration.
		for (int id : Global.getSoundMap().values()) {
			// Without media info for a resource, the shadow player cannot prepare it, so every id
			// in the sound map gets one.
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://org.jalvanix.glass/" + id),
					new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		}
	}

	/** Global's fields as a new process has them. */
	private static void resetGlobal() {
		Global.THRESHOLD = Global.MIN_THRESHOLD;
		Global.SEEKBAR_PROGRESS = 0;
		Global.SOUND_CODE = Global.DEFAULT_SOUND_CODE;
	}

	private SharedPreferences settings() {
		return context.getSharedPreferences(Global.SETTING_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * commit() writes synchronously, so the values are stored before launch() reads them.
	 */
	private void store(int threshold, int progress, String soundCode) {
		settings().edit().putInt("THRESHOLD", threshold).putInt("SEEKBAR_PROGRESS", progress)
				.putString("SOUND_CODE", soundCode).commit();
	}

	private ActivityController<Main> launch() {
		// Main is reached through the package's launch intent, so the test also fails if the
		// manifest points elsewhere.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(Main.class, intent).setup();
	}

	private static MediaPlayer player(Main main) {
		// Reads Main's private player field by name, so renaming that field breaks these tests.
		return ReflectionHelpers.getField(main, "mGlassSound");
	}

	private void move(float x) throws InterruptedException {
		// Main times events with the real clock: well over its 100 ms gate.
		Thread.sleep(150);
		send(x);
	}

	private void send(float x) {
		// The timestamp is fixed at 0 and only x varies, since Main's gate uses the wall clock
		// rather than the event time.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setTimestamp(0).setValues(new float[] {x, 0, 0}).build());
	}

	/** Opens Main's options menu and checks the item's title and icon. */
	private void assertMenuItem(Main main, int itemId, int title, int icon) {
		main.openOptionsMenu();
		// Idling the main looper lets the menu be built before its items are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem item = shadowOf(main).getOptionsMenu().findItem(itemId);
		assertEquals(context.getString(title), item.getTitle().toString());
		assertEquals(icon, shadowOf(item.getIcon()).getCreatedFromResId());
	}

	private PreferenceActivity openPreferences() {
		Main main = launch().get();
		// Item 0 starts PreferenceActivity and finishes Main, and its intent is then used to build
		// the preferences screen.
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
		// Checks that the first registered listener is bound to the added accelerometer.
		assertTrue(shadowOf(sensorManager).hasListener(
				shadowOf(sensorManager).getListeners().get(0), accelerometer));
		assertEquals(R.raw.eed2b8cebb44, shadowOf(player(main)).getSourceResId());
	}

	@Test
	public void unknownStoredSoundFallsBackToTheDefault() {
		store(1000, 0, "g_99");
		// "g_99" is not a sound code, so the fallback resource is loaded and the preferences
		// screen checks radio button 07.
		assertEquals(R.raw.eed2b8cebb77, shadowOf(player(launch().get())).getSourceResId());

		PreferenceActivity preferences = openPreferences();
		assertEquals(R.id.mRdbSound_07,
				((RadioGroup) preferences.findViewById(R.id.mRgpSounds)).getCheckedRadioButtonId());
	}

	@Test
	public void shakePlaysOnceUntilPlaybackCompletes() throws InterruptedException {
		ActivityController<Main> controller = launch();
		MediaPlayer player = player(controller.get());
		// The first reading sets the baseline, and 0.5 from it stays below the threshold that
		// resetGlobal restored.
		move(0);
		move(0.5f);
		assertFalse("a gentle movement plays nothing", player.isPlaying());

		move(1000);
		assertTrue(player.isPlaying());
		// Advancing 100 ms moves the shadow player to position 100, so a restart caused by the
		// second shake would show as a different position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		move(-1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a shake during playback does not restart it", 100, player.getCurrentPosition());

		// After the full 300 ms the sound has completed, which frees the next shake to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MS));
		assertFalse(player.isPlaying());
		move(1000);
		assertTrue("the next shake plays again", player.isPlaying());

		// Destroying Main must unregister its listener and release the player, leaving it in the
		// END state.
		controller.destroy();
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void eventsWithin100msAreDropped() throws InterruptedException {
		MediaPlayer player = player(launch().get());
		move(0);
		// Sent without waiting, so it falls inside the 100 ms gate and is dropped.
		send(1000);
		assertFalse(player.isPlaying());
		// If the 1000 had been kept, 0.5 against it would count as a shake, so silence shows the
		// baseline is still 0.
		move(0.5f);
		assertFalse("the dropped event left the last values at 0", player.isPlaying());
	}

	@Test
	public void aboutShowsTheDialogAndOkClosesIt() {
		Main main = launch().get();
		assertMenuItem(main, 1, R.string.about, R.drawable.ic_menu_home);

		shadowOf(main).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.about), shadowOf(dialog).getTitle().toString());
		assertEquals(context.getString(R.string.about_info), shadowOf(dialog).getMessage().toString());
		assertEquals(context.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void preferencesMenuStartsPreferencesAndFinishesMain() {
		Main main = launch().get();
		assertMenuItem(main, 0, R.string.perference, R.drawable.ic_menu_preferences);

		shadowOf(main).clickMenuItem(0);
		assertEquals(PreferenceActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void sensitivityShowsAndSetsTheThreshold() {
		store(2222, 40, "g_07");
		PreferenceActivity preferences = openPreferences();
		TextView label = preferences.findViewById(R.id.mTxvSeek);
		SeekBar seekBar = preferences.findViewById(R.id.mSeekThreshold);
		assertEquals("Rate 40%", label.getText().toString());
		assertEquals(40, seekBar.getProgress());
		assertEquals(100, seekBar.getMax());
		// Opening the screen shows the stored progress but does not recompute the threshold from
		// it.
		assertEquals("the stored threshold is kept", 2222, Global.THRESHOLD);

		// A setProgress call still reaches the listener, so Global updates at once: progress 100
		// gives 4500 and progress 0 gives 1000.
		seekBar.setProgress(100);
		assertEquals("Rate 100%", label.getText().toString());
		assertEquals(100, Global.SEEKBAR_PROGRESS);
		assertEquals(4500, Global.THRESHOLD);
		seekBar.setProgress(0);
		assertEquals(1000, Global.THRESHOLD);
	}

	@Test
	public void soundChoiceShowsAndSetsTheSoundCode() {
		store(1000, 0, "g_06");
		PreferenceActivity preferences = openPreferences();
		RadioGroup sounds = preferences.findViewById(R.id.mRgpSounds);
		assertEquals(R.id.mRdbSound_06, sounds.getCheckedRadioButtonId());
		preferences.findViewById(R.id.mRdbSound_00).performClick();
		assertEquals("g_00", Global.SOUND_CODE);
	}

	@Test
	public void okSavesAndRestartsMain() {
		PreferenceActivity preferences = openPreferences();
		((SeekBar) preferences.findViewById(R.id.mSeekThreshold)).setProgress(100);
		preferences.findViewById(R.id.mRdbSound_04).performClick();
		// OK saves the edited Global values to preferences and starts Main again.
		preferences.findViewById(R.id.mBtnPerferenceOK).performClick();

		assertEquals(4500, settings().getInt("THRESHOLD", 0));
		assertEquals(100, settings().getInt("SEEKBAR_PROGRESS", 0));
		assertEquals("g_04", settings().getString("SOUND_CODE", null));
		assertTrue(preferences.isFinishing());
		Intent next = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());

		// Clearing Global before the new Main is built shows that the 4500 is reloaded from
		// preferences, not carried over in memory.
		resetGlobal();
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		assertEquals(4500, Global.THRESHOLD);
		assertEquals(R.raw.eed2b8cebb44, shadowOf(player(main)).getSourceResId());
	}

	@Test
	public void backOnPreferencesDoesNothing() {
		PreferenceActivity preferences = openPreferences();
		((SeekBar) preferences.findViewById(R.id.mSeekThreshold)).setProgress(100);
		// Both halves of a back press are sent. The screen must stay open and write nothing, and
		// the THRESHOLD key is absent because this test stored no settings.
		preferences.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		preferences.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(preferences.isFinishing());
		assertFalse(settings().contains("THRESHOLD"));
	}
}
