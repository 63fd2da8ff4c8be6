/*
 * Robolectric tests of how Main starts: from the launcher intent it greets with a stroke reaction,
 * settles to rest on the saved background and shows the record tip and every control; the tip
 * shows on the first start only; and switchLang rebuilds a static query string.
 */
package com.brivatro.crouchingpanda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalvedex.si.PapayaConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.Mic.class, HostShadows.ShortTrack.class })
public class MainTest {
	@After
	public void stopEngine() {
		// The engine is the process's and outlives the test
		Main.mEngine.stop();
	}

	@Test
	public void startsWithThePandaOnTheSavedBackground() {
		// A new process: the sandbox keeps static fields between tests.
		App.mShowRecTip = true;
		Context context = RuntimeEnvironment.getApplication();
		// Background index 2 is stored before the activity is built so its creation reads it; the
		// check below expects R.drawable.bg2 from it.
		context.getSharedPreferences("Main", Context.MODE_PRIVATE).edit().putInt("Background", 2).commit();

		// Started as the launcher starts it: the manifest's MAIN/LAUNCHER activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();

		// The panda greets with a stroke, then rests
		String greeting = Animating.getInstance().mAction.mFrames.get(0);
		// The first frame of the engine's current action names the chosen greeting; either stroke
		// folder is accepted.
		assertTrue(greeting, greeting.startsWith("Panda/TouchHead/") || greeting.startsWith("Panda/TouchBreast/"));
		View baby = main.findViewById(R.id.baby);
		// Rest is an idle engine with the baby view drawn from R.drawable.first; waitFor runs the
		// main looper for up to 5 s.
		assertTrue(PandaBase.waitFor(() -> Main.mEngine.isIdleTime()
				&& shadowOf(baby.getBackground()).getCreatedFromResId() == R.drawable.first, 5000));
		assertEquals(R.drawable.bg2, shadowOf(main.findViewById(R.id.babylayout).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rec_tip).getVisibility());
		int[] controls = { R.id.head, R.id.breast, R.id.leftfoot, R.id.rightfoot, R.id.recvideo,
				R.id.ball, R.id.drink, R.id.about, R.id.yuan, R.id.chgbg };
		for (int id : controls)
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
	}

	@Test
	public void recordTipShowsOnlyOnFirstStart() {
		App.mShowRecTip = true;
		Robolectric.buildActivity(Main.class).setup();
		// The first start uses up the tip, so a second Main in the same process must find it
		// hidden.
		Main second = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.INVISIBLE, second.findViewById(R.id.rec_tip).getVisibility());
	}

	@Test
	public void switchLangRebuildsTheQueryString() {
		PapayaConfig.switchLang("zh");
		assertEquals("__m=social&__v=160&__id=com.jalvedex.socialsdk.new.lite&__lang=zh", PapayaConfig.queryString);
	}
}
