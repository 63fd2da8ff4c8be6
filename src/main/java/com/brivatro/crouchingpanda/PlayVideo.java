/*
 * Full-screen playback of a video through the shared Main.mEngine. It reuses the main layout, with
 * the other controls hidden and the record button turned into a stop button. onStart loads
 * App.curDownloadTmpFile into a VideoFile when one is set, then starts playback; onStop stops it.
 * mHandler draws bitmaps, changes the background and finishes on request, and drops every message
 * while the activity is stopped. mThis exposes the live instance to outside code.
 */
package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class PlayVideo extends Activity
{
	public static PlayVideo mThis = null;
	public static final int MESSAGE_DRAWBITMAP = 1;
	public static final int MESSAGE_DRAWFILE = 2;
	public static final int MESSAGE_CHANGE_BACKGROUND = 3;
	public static final int MESSAGE_PLAY_FINISHED = 4;
	
	ImageView mBaby;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mThis = this;
		// Set before any way out, as finish() hands the result on
		setResult(Activity.RESULT_OK, null);

		// Set View
		setContentView(R.layout.main);

		// Hide the controls not used during playback
		int[] ids = new int[] { 
				R.id.head,
				R.id.breast,
				R.id.leftfoot,
				R.id.rightfoot,
				R.id.ball,
				R.id.drink,
				R.id.about,
				R.id.yuan,
				R.id.chgbg,
				R.id.recvideo_timeleft,
				R.id.rec_tip
		};
		for (int id : ids) { 
			View vv = findViewById(id);
			// Views missing from the layout are skipped.
			if (vv != null)
				vv.setVisibility(View.GONE);
		}
	
		mBaby = (ImageView) findViewById(R.id.baby);
		
		ImageButton startbtn = (ImageButton) findViewById(R.id.recvideo);
		startbtn.setBackgroundResource(R.drawable.btn_stop);
		startbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
	
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		mActivityStopped = false;
		
		if (App.curDownloadTmpFile != null && App.curDownloadTmpFile.length() > 0) {
			VideoFile vfile = new VideoFile();
			try {
				File file = new File(App.curDownloadTmpFile);
				// The path is cleared before loading, so a later onStart replays the current video
				// and a failed file is not tried again.
				App.curDownloadTmpFile = null;
				vfile.loadUploadFile(file);
				Main.mEngine.mVideoFile = vfile; 
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.loading_fail, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		// When no file is pending, playback restarts with whatever video the engine already holds.
		Main.mEngine.startPlayRecVideoFile();
	}
	
	@Override
	protected void onStop()
	{
		mActivityStopped = true;

		// No video at all when the first one, a download, could not be loaded
		if (Main.mEngine.mVideoFile != null)
			Main.mEngine.stopPlayRecVideoFile();
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = false;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			bRet = true;
			finish();
			break;
		}

		// Back is consumed and closes the player. Other keys get the default handling.
		return bRet ? bRet : super.onKeyDown(keyCode, event);
	}

	public void drawBitmap(Bitmap bitmap)
	{
		synchronized (this)
		{
			// Create drawable to show it
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			mBaby.setBackgroundDrawable(drawable);
		}
	}

	boolean mActivityStopped = false;
	
	public void postDrawBitmap(Bitmap bmp)
	{
		Message msg = new Message();
		msg.what = MESSAGE_DRAWBITMAP;
		msg.obj = bmp;
		mHandler.sendMessage(msg);
	}

	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
	
			// While stopped, every message is ignored, MESSAGE_PLAY_FINISHED included.
			if (mActivityStopped)
				return;
			
			Bitmap bmp;
			switch (msg.what) {
			case MESSAGE_DRAWBITMAP:
				bmp = (Bitmap) msg.obj;
				drawBitmap(bmp);
				break;
			case MESSAGE_CHANGE_BACKGROUND:
				ViewGroup rl = (ViewGroup) findViewById(R.id.babylayout);
				if (rl != null) {
					// arg1 carries the drawable resource id for the new background.
					rl.setBackgroundResource(msg.arg1);
				}
				break;
			case MESSAGE_PLAY_FINISHED:
				finish();
				break;
			}
		}
	};
}
