package com.brivatro.crouchingpanda;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON so the tree compiles: to be written for real.
public class PetshowUploading extends Service {
	@Override public IBinder onBind(Intent intent) { return null; }
}
