package com.brivatro.crouchingpanda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Starts Main as the launcher does, on a phone-like host, and watches what the user sees (the
 * panda's colour: each reaction's frames have their own) and hears (bytes written per AudioTrack).
 */
@Config(shadows = { HostShadows.Mic.class, HostShadows.ShortTrack.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PandaBase {
	ActivityController<Main> controller;
	Main main;
	// Insertion order keeps written() in the order the tracks first wrote. Audio threads write
	// into it, so it is locked on itself.
	final Map<AudioTrack, ByteArrayOutputStream> tracks = new LinkedHashMap<>();

	@Before
	public void startMain() {
		// Puts back the quiet mic a test may have replaced; static fields outlive a test.
		HostShadows.Mic.sMic = n -> 20 + n % 7;
		// Called for each write, with that write's bytes; each track's sound is gathered apart
		// from the others.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (tracks) {
				tracks.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
			}
		});
		// The engine is the process's: one left running by another test class (on another host) stops
		Main.mEngine.stop();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// The greeting plays first
		waitFor(() -> Main.mEngine.isIdleTime(), 5000);
		synchronized (tracks) {
			// Forgets the greeting's sound, so played() and written() see only what the test
			// itself caused.
			tracks.clear();
		}
	}

	@After
	public void stopEngine() {
		Main.mEngine.stopRecVideo();
		Main.mEngine.stop();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread until the condition holds; false after timeout ms. */
	static boolean waitFor(BooleanSupplier condition, long timeout) {
		// The condition is checked at least once, after running the looper's pending work, even
		// with a timeout of 0.
		long end = System.currentTimeMillis() + timeout;
		do {
			idle();
			if (condition.getAsBoolean())
				return true;
			Utils.Sleep(5);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The colours the panda (view R.id.baby of the screen) shows while the condition holds. */
	static Set<Integer> watch(Activity screen, BooleanSupplier condition, long timeout) {
		Set<Integer> colours = new HashSet<>();
		waitFor(() -> {
			colours.add(colour(screen));
			// The colour is recorded on every turn, including the last one, where the condition no
			// longer holds.
			return !condition.getAsBoolean();
		}, timeout);
		return colours;
	}

	/** Watches a reaction play out. */
	static Set<Integer> watchReaction(Activity screen) {
		// Gives the engine time to leave idle after the user's action; otherwise watch could find
		// it idle and stop at once.
		Utils.Sleep(20);
		return watch(screen, () -> !Main.mEngine.isIdleTime(), 5000);
	}

	static int colour(Activity screen) {
		Drawable d = screen.findViewById(R.id.baby).getBackground();
		// One fixed pixel gives the colour of every frame folder. A background that is not a
		// bitmap counts as 0.
		return d instanceof BitmapDrawable ? ((BitmapDrawable)d).getBitmap().getPixel(106, 170) : 0;
	}

	/** The colour of a frame folder. */
	int colourOf(String folder) throws IOException {
		// The folder's first listed frame stands for the whole folder.
		try (InputStream is = main.getAssets().open("Panda/" + folder + "/" + main.getAssets().list("Panda/" + folder)[0])) {
			Bitmap bmp = BitmapFactory.decodeStream(is);
			return bmp.getPixel(106, 170);
		}
	}

	/** The samples of a reaction's sound. */
	byte[] pcm(String sound) throws IOException {
		try (InputStream is = main.getAssets().open("Panda/Sounds/" + sound + "_11025.wav")) {
			byte[] wav = is.readAllBytes();
			// Skips a plain 44-byte header; this holds only when no other chunk comes before the
			// samples.
			return Arrays.copyOfRange(wav, 44, wav.length);
		}
	}

	List<byte[]> written() {
		List<byte[]> out = new ArrayList<>();
		synchronized (tracks) {
			for (ByteArrayOutputStream os : tracks.values())
				out.add(os.toByteArray());
		}
		return out;
	}

	// A sound matches only when one track's whole output equals it byte for byte, so each sound
	// must play on a track of its own.
	boolean played(byte[] sound) {
		for (byte[] w : written())
			if (Arrays.equals(w, sound))
				return true;
		return false;
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Metastate 0; x and y are in v's own coordinates.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
	}
}
