/*
 * Robolectric tests of Main's video recording, run through its views and the engine. A tap on the
 * record view starts recording and a second tap stops it. After the stop, the after_recvideo_cmds
 * list appears: item 0 replays the take in PlayVideo, and item 2 writes an AVI file and sends it
 * with ACTION_SEND. The AVI tests read the file's RIFF chunks by their fourcc tags and check the
 * header fields against the frames and sound found in the movi list. Several tests skip the UI:
 * they place a made-up VideoFile in Main.mEngine and call makeRecVideoFile directly.
 */
package com.brivatro.crouchingpanda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends PandaBase {
	View rec() {
		return main.findViewById(R.id.recvideo);
	}

	String timeLeft() {
		return ((TextView)main.findViewById(R.id.recvideo_timeleft)).getText().toString();
	}

	/**
	 * The state is read from the views alone. While recording, the record view's background is an
	 * AnimationDrawable, the about and yuan views are invisible and the time-left text shows. When
	 * not recording, each of these is reversed.
	 */
	void assertRecording(boolean recording) {
		int shown = recording ? View.INVISIBLE : View.VISIBLE;
		assertEquals(recording, rec().getBackground() instanceof AnimationDrawable);
		assertEquals(shown, main.findViewById(R.id.about).getVisibility());
		assertEquals(shown, main.findViewById(R.id.yuan).getVisibility());
		assertEquals(recording ? View.VISIBLE : View.INVISIBLE, main.findViewById(R.id.recvideo_timeleft).getVisibility());
	}

	/** Records a tap on the head and a drink; returns the list shown when it stops. */
	AlertDialog recordTapAndDrink() {
		rec().performClick();
		idle();
		assertRecording(true);
		assertEquals("30s", timeLeft());
		tap(main.findViewById(R.id.head));
		watchReaction(main);
		main.findViewById(R.id.drink).performClick();
		watchReaction(main);
		rec().performClick();
		idle();
		assertRecording(false);
		// The latest alert dialog is the command list that opens when recording stops, so callers
		// can tap its items.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void assertList(AlertDialog list) {
		assertTrue(list.isShowing());
		assertArrayEquals(main.getResources().getStringArray(R.array.after_recvideo_cmds), shadowOf(list).getItems());
	}

	@Test
	public void recordingATapAndADrinkEndsWithTheList() {
		assertList(recordTapAndDrink());
	}

	@Test
	public void viewPlaysTheRecordedFramesAndSoundsThenTheListComesBack() throws Exception {
		// Item 0 starts an activity for result. Its intent is then used to build a real PlayVideo,
		// because Robolectric only records the start.
		shadowOf(recordTapAndDrink()).clickOnItem(0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Main leaves the screen as it would on a real launch. Clearing tracks under its lock
		// means the played() checks below see only the sounds from playback.
		controller.pause().stop();
		synchronized (tracks) {
			tracks.clear();
		}
		ActivityController<PlayVideo> play = Robolectric.buildActivity(PlayVideo.class, intent).setup();
		Set<Integer> seen = watch(play.get(), () -> !play.get().isFinishing(), 10000);
		assertTrue("finished", play.get().isFinishing());
		assertTrue(seen.contains(colourOf("Head")));
		assertTrue(seen.contains(colourOf("Drink")));
		assertTrue(played(pcm("head")));
		assertTrue(played(pcm("drink")));
		play.pause().stop().destroy();
		// Handing back RESULT_OK and restarting Main must bring the command list back.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		controller.restart().resume();
		assertList(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * This is a linear search that returns the first offset where part occurs in data, or -1. For
	 * example, find({1,2,3}, {2,3}) gives 1.
	 */
	static int find(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++)
			if (ByteBuffer.wrap(data, i, part.length).equals(ByteBuffer.wrap(part)))
				return i;
		return -1;
	}

	@Test
	public void sendByEmailWritesAnAviOfTheRecordingAndSendsIt() throws Exception {
		// RECORD_SAVE_FILEPATH is fixed when the class loads, so the parent folder is created
		// before the file is written.
		File avi = new File(VideoFile.RECORD_SAVE_FILEPATH);
		// The path was fixed when the class loaded, in an earlier test's folder
		avi.getParentFile().mkdirs();
		shadowOf(recordTapAndDrink()).clickOnItem(2);
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// A one-element array lets the lambda store the intent it finds.
		Intent[] send = new Intent[1];
		assertTrue(waitFor(() -> (send[0] = shadowOf(main).getNextStartedActivity()) != null, 10000));
		assertFalse(progress.isShowing());
		assertEquals(Intent.ACTION_SEND, send[0].getAction());
		assertEquals(Uri.fromFile(avi), send[0].getParcelableExtra(Intent.EXTRA_STREAM));

		byte[] file = Files.readAllBytes(avi.toPath());
		ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(file, 0, 4));
		// The RIFF size counts everything after the "RIFF" tag and the size field itself, which is
		// why 8 is subtracted.
		assertEquals(file.length - 8, b.getInt(4));
		assertEquals("AVI ", new String(file, 8, 4));
		int avih = find(file, "avih".getBytes()), vids = find(file, "vids".getBytes()), auds = find(file, "auds".getBytes());
		// In the avih header, offset 40 from the tag is the frame width and offset 44 is the
		// height.
		assertEquals(213, b.getInt(avih + 40));
		assertEquals(319, b.getInt(avih + 44));
		assertEquals("MJPG", new String(file, vids + 4, 4));
		// In the strh header tagged vids, the rate at +24 divided by the scale at +20 gives frames
		// per second, here 12.
		assertEquals(12.0, b.getInt(vids + 24) / (double)b.getInt(vids + 20), 0.001);
		// The chunks of the movi list: JPEG frames and PCM sound
		int movi = find(file, "movi".getBytes()), frames = 0;
		ByteArrayOutputStream sound = new ByteArrayOutputStream();
		// The loop walks the chunks that follow the "movi" tag. Its bound comes from the LIST size
		// stored 4 bytes before that tag.
		for (int p = movi + 4; p < movi - 4 + b.getInt(movi - 4); ) {
			String id = new String(file, p, 4);
			int size = b.getInt(p + 4);
			if (id.equals("00dc")) {
				frames++;
				// Every 00dc chunk must begin with the JPEG start-of-image marker, FF D8.
				assertEquals((byte)0xFF, file[p + 8]);
				assertEquals((byte)0xD8, file[p + 9]);
			} else
				sound.write(file, p + 8, size);
			// RIFF chunks are padded to an even length. A chunk of size 3 therefore moves p on by
			// 8 + 3 + 1 = 12.
			p += 8 + size + (size & 1);
		}
		// Offset 24 in avih is the total frame count, and offset 32 in the video strh is that
		// stream's length. Both must equal the number of frames found.
		assertEquals(frames, b.getInt(avih + 24));
		assertEquals(frames, b.getInt(vids + 32));
		// The audio stream's length is counted in two-byte samples.
		assertEquals(sound.size() / 2, b.getInt(auds + 32));
		assertTrue(find(file, "idx1".getBytes()) > movi);

		VideoFile video = Main.mEngine.mVideoFile;
		// Frames at 12 per second over the recorded span set the upper bound. For example, 2000 ms
		// allows at most 2000 * 12 / 1000 + 1 = 25 frames.
		double msec = video.mLastFrameTick - video.mFirstFrameTick;
		// Each drawn frame, plus blink frames for the gaps VideoFile fills (over two frames long)
		assertTrue(frames >= video.mFrames.size() && frames <= msec * 12 / 1000 + 1);
		// 22050 bytes of sound make one second, so the sound's length must match the span within
		// 10 %.
		assertEquals(msec, sound.size() * 1000 / 22050.0, msec * 0.1);
		assertTrue(find(sound.toByteArray(), pcm("head")) >= 0);
		assertTrue(find(sound.toByteArray(), pcm("drink")) >= 0);
	}

	/** A recording as the engine makes it: a frame every 83 ms (the head's, in turn), and sound throughout. */
	static VideoFile recording(int seconds) {
		VideoFile video = new VideoFile(VideoFile.VIDEO_WIDTH, VideoFile.VIDEO_HEIGHT, 12, 11025, 1, 16);
		// Frames come every 83 ms and cycle through head images 001 to 004. Tick 0 gives 001, tick
		// 249 gives 004 and tick 332 gives 001 again.
		for (int tick = 0; tick < seconds * 1000; tick += 83)
			video.addFrame(R.drawable.bg, "Panda/Head/00" + (tick / 83 % 4 + 1) + ".png", tick);
		// This is one second of silence for every 22050 bytes, that is 11025 two-byte samples, the
		// rate checked at 315.
		video.addAudio(new byte[22050 * seconds], 0, 22050 * seconds, 0);
		// The last frame tick stays below seconds * 1000, so the end of the recording is set by
		// hand to span the whole sound.
		video.mLastFrameTick = seconds * 1000;
		return video;
	}

	@Test
	public void aConversionThatEndsWhileMainIsAwayHidesItsProgressAndSendsOnReturn() {
		new File(VideoFile.RECORD_SAVE_FILEPATH).getParentFile().mkdirs();
		Main.mEngine.mVideoFile = recording(30);
		Main.mEngine.makeRecVideoFile(Main.MESSAGE_SEND_VIDEO_VIA_EMAIL);
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Main pauses while the conversion runs. The progress dialog must close, but the send must
		// wait until Main resumes.
		controller.pause();
		assertTrue("hidden", waitFor(() -> !progress.isShowing(), 20000));
		assertNull(shadowOf(main).getNextStartedActivity());
		controller.resume();
		idle();
		assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void aRecordingOverAMinuteLongIsMailedWhole() throws Exception {
		File avi = new File(VideoFile.RECORD_SAVE_FILEPATH);
		avi.getParentFile().mkdirs();
		// At 61 s, the whole recording must reach the file: 11025 * 61 audio samples.
		Main.mEngine.mVideoFile = recording(61);
		Main.mEngine.makeRecVideoFile(Main.MESSAGE_SEND_VIDEO_VIA_EMAIL);
		assertTrue(waitFor(() -> shadowOf(main).getNextStartedActivity() != null, 30000));
		byte[] file = Files.readAllBytes(avi.toPath());
		int auds = find(file, "auds".getBytes());
		assertEquals(11025 * 61, ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(auds + 32));
	}

	@Test
	public void leavingMainWhileRecordingShowsTheStoppedStateOnReturn() {
		rec().performClick();
		idle();
		// Stopping Main in the middle of a recording stops the engine's recording too.
		controller.pause().stop();
		idle();
		assertFalse(Main.mEngine.isRecordingVideo());
		controller.restart().resume();
		idle();
		assertRecording(false);
		assertList(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void recordingStopsByItselfAfter30s() {
		rec().performClick();
		idle();
		assertEquals("30s", timeLeft());
		// Idling the main looper for 29 s leaves 1 or 2 s shown. Two more seconds pass the 30 s
		// limit, and the recording must then have stopped on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertTrue(Main.mEngine.isRecordingVideo());
		assertTrue(timeLeft().matches("[12]s"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(Main.mEngine.isRecordingVideo());
		assertRecording(false);
		assertList(ShadowAlertDialog.getLatestAlertDialog());
	}
}
