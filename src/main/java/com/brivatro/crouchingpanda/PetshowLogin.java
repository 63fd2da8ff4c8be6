package com.brivatro.crouchingpanda;

import android.app.Activity;

// SKELETON so the tree compiles: to be written for real.
public class PetshowLogin extends Activity {
}
