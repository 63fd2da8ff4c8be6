package com.brivatro.crouchingpanda;

import android.app.Activity;

// SKELETON so the tree compiles: to be written for real.
public class PetshowHallBase extends Activity {
	public static class Item { long id; String desc; String user; String date; int cmtcnt; int hitcnt; int fsize; String url; }
}
