/*
 * Tests of the panda's reactions on the phone-like host PandaBase sets up: a user action must show
 * its frame folder's colour, play its sound as one whole AudioTrack output, and return to the
 * Blink rest colour. Other tests cover idle reactions, WAV header parsing, background cycling, the
 * about dialog, saved settings, the record tip timer and screen on and off, with the microphone
 * judged by whether HostShadows.Mic's sample counter still advances.
 */
package com.brivatro.crouchingpanda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReactionsTest extends PandaBase {
	/**
	 * Passes when the folder's colour was seen, some track received exactly the WAV's samples, and
	 * the rest colour returns within 1 s.
	 */
	void assertReaction(Runnable user, String folder, String sound) throws Exception {
		user.run();
		Set<Integer> seen = watchReaction(main);
		assertTrue(folder + " frames", seen.contains(colourOf(folder)));
		assertTrue(sound + " sound", played(pcm(sound)));
		// The panda is back at rest (the restore is posted as the action ends)
		int rest = colourOf("Blink");
		assertTrue("back at rest", waitFor(() -> colour(main) == rest, 1000));
	}

	@Test
	public void tapsPlayTheirOwnReaction() throws Exception {
		assertReaction(() -> tap(main.findViewById(R.id.head)), "Head", "head");
		assertReaction(() -> tap(main.findViewById(R.id.breast)), "Breast", "breast");
		assertReaction(() -> main.findViewById(R.id.leftfoot).performClick(), "LeftFoot", "leftfoot");
		assertReaction(() -> main.findViewById(R.id.rightfoot).performClick(), "RightFoot", "rightfoot");
	}

	@Test
	public void strokePlaysOnlyTheStrokeReaction() throws Exception {
		View head = main.findViewById(R.id.head);
		touch(head, MotionEvent.ACTION_DOWN, 10, 10);
		touch(head, MotionEvent.ACTION_MOVE, 40, 30);
		touch(head, MotionEvent.ACTION_MOVE, 70, 50);
		// A down, two moves and an up make a stroke, which must play TouchHead and not the tap
		// reaction.
		touch(head, MotionEvent.ACTION_UP, 70, 50);
		Set<Integer> seen = watchReaction(main);
		assertTrue(seen.contains(colourOf("TouchHead")));
		assertFalse(seen.contains(colourOf("Head")));
		assertTrue(played(pcm("touchhead")));
		assertFalse(played(pcm("head")));
		// startMain cleared the per-track map after the greeting, so one entry means one sound
		// played.
		assertEquals(1, written().size());
	}

	@Test
	public void drinkAndBallButtons() throws Exception {
		assertReaction(() -> main.findViewById(R.id.drink).performClick(), "Drink", "drink");
		assertReaction(() -> main.findViewById(R.id.ball).performClick(), "Ball", "ball");
	}

	/** Reads a sound file's header on a thread of its own, for 5 s at most. */
	static WavInfo readHeader(InputStream is) throws Throwable {
		// A parser stuck on short skips fails after 5 s instead of hanging; the daemon thread does
		// not keep the JVM alive.
		FutureTask<WavInfo> read = new FutureTask<>(() -> WavInfo.read(is));
		Thread thread = new Thread(read);
		thread.setDaemon(true);
		thread.start();
		try {
			return read.get(5, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwrapping the cause lets assertThrows see the EOFException itself.
			throw e.getCause();
		}
	}

	@Test
	public void soundFilesAreReadPastOtherChunksToTheirSamples() throws Throwable {
		byte[] wav;
		try (InputStream is = main.getAssets().open("Panda/Sounds/head_11025.wav")) {
			wav = is.readAllBytes();
		}
		// A LIST chunk between the format and the samples
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The first 36 bytes are the RIFF header and fmt chunk; a 12-byte LIST chunk (4 id, 4
		// size, 4 body) goes in before the data chunk.
		file.write(wav, 0, 36);
		file.write("LIST\4\0\0\0INFO".getBytes());
		file.write(wav, 36, wav.length - 36);
		// read from a stream that skips less than asked, as some streams do
		InputStream is = new ByteArrayInputStream(file.toByteArray()) {
			@Override
			public synchronized long skip(long n) {
				// At most one byte per call, so a reader must loop until a skip is complete.
				return super.skip(Math.min(n, 1));
			}
		};
		// dataSize is the original data size and the stream is left at the first sample, so what
		// remains equals pcm("head").
		assertEquals(wav.length - 44, readHeader(is).dataSize);
		assertArrayEquals(pcm("head"), is.readAllBytes());

		// A file that ends before its samples
		byte[] cut = Arrays.copyOf(file.toByteArray(), 48);
		assertThrows(EOFException.class, () -> readHeader(new ByteArrayInputStream(cut)));
	}

	@Test
	public void idlePandaYawnsSneezesOrIsHungryAfter3s() throws Exception {
		// Timing checks every 3 s for 3 s without a reaction: the greeting makes it 3 to 6 s
		Set<Integer> seen = watch(main, () -> Main.mEngine.isIdleTime(), 7000);
		// watch returns once the engine leaves idle; still idle after 7 s fails here.
		assertFalse("idle reaction", Main.mEngine.isIdleTime());
		seen = watchReaction(main);
		// Exactly one of the three idle reactions must have shown both its frames and its sound.
		int n = 0;
		for (String idle : new String[] { "Yawn", "Sneeze", "Stomach" })
			if (seen.contains(colourOf(idle)) && played(pcm(idle.toLowerCase())))
				n++;
		assertEquals(1, n);
	}

	@Test
	public void changeBackgroundCyclesAndIsKept() {
		// Clicks from the start background step through bg1, bg2, bg and back to bg1; that last
		// choice must survive a rebuilt Main.
		int[] expected = { R.drawable.bg1, R.drawable.bg2, R.drawable.bg, R.drawable.bg1 };
		for (int bg : expected) {
			main.findViewById(R.id.chgbg).performClick();
			assertEquals(bg, shadowOf(main.findViewById(R.id.babylayout).getBackground()).getCreatedFromResId());
		}
		controller.pause().stop().destroy();
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(R.drawable.bg1, shadowOf(again.findViewById(R.id.babylayout).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aboutFromButtonAndMenu() {
		main.findViewById(R.id.about).performClick();
		assertEquals(main.getString(R.string.about_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Clearing the latest dialog keeps the menu check from passing on the button's dialog.
		ShadowAlertDialog.reset();
		shadowOf(main).clickMenuItem(R.string.about);
		assertEquals(main.getString(R.string.about_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	AlertDialog openSettings(Main screen) {
		shadowOf(screen).clickMenuItem(R.string.setting);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void settingsAreSavedAndSwitchListening() {
		AlertDialog dialog = openSettings(main);
		((CheckBox)dialog.findViewById(R.id.enable_speech)).setChecked(false);
		((SeekBar)dialog.findViewById(R.id.mic_sensitivity)).setProgress(50);
		// Saving with speech off must close the microphone; a new Main must show both choices,
		// progress 50 as the text 50.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The microphone is closed at once
		assertFalse(micOpen());

		controller.pause().stop().destroy();
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		dialog = openSettings(again);
		assertFalse(((CheckBox)dialog.findViewById(R.id.enable_speech)).isChecked());
		assertEquals("50", ((TextView)dialog.findViewById(R.id.mic_sensitivity_val)).getText().toString());
		((CheckBox)dialog.findViewById(R.id.enable_speech)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue("listening again", micOpen());
	}

	@Test
	public void recordTipHidesOnTapAndAfter30s() {
		App.mShowRecTip = true;
		Main screen = Robolectric.buildActivity(Main.class).setup().get();
		View tip = screen.findViewById(R.id.rec_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.performClick();
		assertEquals(View.INVISIBLE, tip.getVisibility());

		App.mShowRecTip = true;
		screen = Robolectric.buildActivity(Main.class).setup().get();
		tip = screen.findViewById(R.id.rec_tip);
		// The tip hides on a 30 s main-looper timer: visible at 29 s of fake time, hidden at 30.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(View.VISIBLE, tip.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, tip.getVisibility());
	}

	boolean micOpen() {
		// The shadow advances sSample only while its AudioRecord is recording and read, so a rise
		// within 300 ms means the mic is in use.
		long read = HostShadows.Mic.sSample;
		Utils.Sleep(300);
		return HostShadows.Mic.sSample > read;
	}

	@Test
	public void screenOffStopsTheEngineAndOnRestartsItOnlyInFront() {
		// A running reaction shows screen-off also cuts the action short and leaves the engine
		// idle.
		main.findViewById(R.id.drink).performClick();
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(Main.mEngine.isIdleTime());
		assertFalse(micOpen());

		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(micOpen());

		// Leaving Main stops the engine, and the screen coming on does not restart it
		controller.pause().stop();
		assertFalse(micOpen());
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertFalse(micOpen());
	}
}
