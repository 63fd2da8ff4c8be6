package com.brivatro.crouchingpanda;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void startsWithThePanda() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertNotNull(main.findViewById(R.id.baby));
	}
}
