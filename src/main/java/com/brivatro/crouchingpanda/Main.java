/*
 * Runs the pet's single screen. Taps and strokes on the body parts and buttons become calls on the
 * shared static Engine, and other code changes the UI by posting numbered messages to mHandler
 * through the post methods. The handler applies those messages to views and dialogs, and it drops
 * most of them while mActivityStopped is set. The lifecycle and screen on/off broadcasts stop and
 * restart the engine, and a recording that is still running at pause is ended and its stopped
 * state is restored on resume. When a recording or a playback ends, a command list offers viewing,
 * uploading or emailing the video, and the settings and the background choice are kept through
 * Setting.
 */
package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Other classes reach the live activity through the static mThis and share one Engine through
 * mEngine, which exists before any activity is created.
 */
public class Main extends Activity {
	/**
	 * Message codes for mHandler's what field; 3 is not used, and each post method below fills in
	 * the matching code and its obj or arg1.
	 */
	public static final int MESSAGE_RESTORE = 0;
	public static final int MESSAGE_DRAWBITMAP = 1;
	public static final int MESSAGE_DRAWFILE = 2;
	public static final int MESSAGE_SHOWMESSAGE = 4;
	public static final int MESSAGE_SHOW_PROGRESSDIALOG = 5;
	public static final int MESSAGE_HIDE_PROGRESSDIALOG = 6;
	public static final int MESSAGE_SHOW_RECTIMELEFT = 7;
	public static final int MESSAGE_HIDE_RECTIMELEFT = 8;
	public static final int MESSAGE_CHANGE_RECORDING_STAT = 9;
	public static final int MESSAGE_CHANGE_PLAYINGREC_STAT = 10;
	public static final int MESSAGE_CHANGE_BACKGROUND = 11;
	public static final int MESSAGE_SHARE_VIDEO_PETSHOW = 12;
	public static final int MESSAGE_SEND_VIDEO_VIA_EMAIL = 13;
	public static final int MESSAGE_HIDE_REC_TIP = 14;
	
	/**
	 * Set in onCreate, so it stays null until the first activity is created, and a later onCreate
	 * replaces it.
	 */
	public static Main mThis;
	public static Engine mEngine = new Engine();
	
	Animation mPushUpAnimation;
	Animation mPushDownAnimation;
	
	ProgressDialog mProgressDialog;
	ProgressDialog mCreatingVideoFileProgressDialog;
	
    ImageView mBaby;
    AnimationDrawable mRec1AnimationDrawable;
	
	/**
	 * True from onPause until onResume; mHandler and the screen-on receiver read it to tell
	 * whether the activity is in front.
	 */
	boolean mActivityStopped = false;
	KeyguardManager.KeyguardLock mKeyguardLock;
	/**
	 * Set when onPause had to end a recording, so onResume can restore the stopped recording UI
	 * whose messages were dropped while paused.
	 */
	boolean mRecVideoStoppedOnPause = false;
	/**
	 * Set when an email request arrives while paused; onResume posts the request again.
	 */
	boolean mSendVideoOnResume = false;
	
	/**
	 * Background choices, indexed by Setting.mBackgroundIndex; the chgbg button steps through them
	 * and wraps to 0.
	 */
	public static int[] mBackgroundIDs = {
		R.drawable.bg, 
		R.drawable.bg1, 
		R.drawable.bg2
	};
	
	/**
	 * Stops the engine while the screen is off and restarts it on screen on, but only if the
	 * activity has not been paused, so a screen turning on behind another activity does not start
	 * it.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				if (mActivityStopped == false)
					mEngine.start();
			}
			else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mEngine.stop();
			}
		}
	};
	
	TextView mRecTimeLeftTextView;

	/**
	 * Click handler for the buttons and the feet; the head and breast use the touch listener
	 * instead.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			boolean ignoreClick = false;
			// While a recorded video is playing, every control but the record button is ignored,
			// so that button can still stop playback.
			if (mEngine.mPlayingRecordedVideo.get()) { // Disable click button, except rec button
				if (view.getId() != R.id.recvideo) {
					ignoreClick = true;
				}
			}
			
			if (ignoreClick == false) {
				playAnimation(view.getId());
			}
			
			return ;
		}
	};
	
	/**
	 * Tells a stroke from a tap on the head and breast: moving far enough triggers a stroke
	 * reaction, and a release with no stroke counts as a click on the item.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		// View ids of the item pressed down and of the item stroked during this gesture, or -1
		// when there is none.
		int mDownItemId = -1;
		int mMoveItemId = -1;
		float x, y;
		
		@Override
		public boolean onTouch(View view, MotionEvent motionevent) {
			if (motionevent.getAction() == MotionEvent.ACTION_MOVE) {
				boolean sameItem = false;
				
				// A move of under 8 pixels on both axes since the last event is not a stroke. For
				// example, from (100,100) to (103,104) nothing happens, but to (115,100) the x
				// step of 15 counts as a stroke.
				if (Math.abs(motionevent.getX() - x) < 8.0 && Math.abs(motionevent.getY() - y) < 8.0) {
					sameItem = true;
				}
				
				x = motionevent.getX();
				y = motionevent.getY();
				
				// A stroke starts a reaction only while no animation or sound is already playing,
				// and returning true consumes that move event.
				if (sameItem == false && Animating.getInstance().isPlaying() == false && Sounding.getInstance().isPlaying() == false) {
					switch (view.getId()) {
					case R.id.head:
						mMoveItemId = view.getId();
						mEngine.onTouchHead();
						return true;
						
					case R.id.breast:
						mMoveItemId = view.getId();
						mEngine.onTouchBreast();
						return true;
					}
				}
			}
			else if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
				x = motionevent.getX();
				y = motionevent.getY();
				mDownItemId = view.getId();
			}
			else if (motionevent.getAction() == MotionEvent.ACTION_UP) {
				// A click is played only when the finger was released on the item it went down on
				// and no stroke fired on that item in between. After a stroke on the head,
				// mMoveItemId equals mDownItemId and the release does nothing.
				if (mMoveItemId != mDownItemId && mDownItemId == view.getId()) {
					playAnimation(mDownItemId);
				}
				
				mDownItemId = -1;
				mMoveItemId = -1;
			}
			
			// The gesture is not consumed, so events other than a triggering stroke still reach
			// the view's own handling.
			return false;
		}
	};
	
	/**
	 * Created as a field while the activity is built on the main thread, so it runs its messages
	 * on that thread, and worker threads can safely ask for UI changes through it.
	 */
	public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// Messages that arrive after onPause are dropped. This keeps posts from worker threads
        	// from touching views or opening dialogs while the activity is not in front. A finished
        	// conversion still hides its dialog, and its email is sent on return.
        	if (mActivityStopped == false || msg.what == MESSAGE_HIDE_PROGRESSDIALOG) {
	            switch (msg.what) {
	            case MESSAGE_RESTORE:
					synchronized(this) {
						mBaby.setBackgroundResource(R.drawable.first);
					}
	            	break;
	            case MESSAGE_DRAWBITMAP:
	  		    	Bitmap bmp = (Bitmap)msg.obj;
	            	drawBitmap(bmp);
	            	break;
	            // obj is a path inside the app's assets. If reading the asset fails or decoding
	            // runs out of memory, the error is printed and the pet's image stays as it was.
	            case MESSAGE_DRAWFILE:
	            	AssetManager am = getAssets();
	            	Bitmap b = null;
	            	try {
	            		InputStream is = am.open((String)msg.obj);
	            		b = BitmapFactory.decodeStream(is);
	            		is.close();
	            		drawBitmap(b);
	            	} catch (IOException e) {
	            		e.printStackTrace();
	            	} catch (OutOfMemoryError e) {
	            		e.printStackTrace();
	            	}
	            	break;
	            case MESSAGE_SHOWMESSAGE:
	            	showMessageBox((String)msg.obj);
	            	break;
	            case MESSAGE_SHOW_PROGRESSDIALOG:
	            	showCreatingVideoFileProgressDialog(true, (String)msg.obj);
	            	break;
	            case MESSAGE_HIDE_PROGRESSDIALOG:
	            	showCreatingVideoFileProgressDialog(false, "");
	            	break;
	            case MESSAGE_SHOW_RECTIMELEFT:
					mRecTimeLeftTextView.setVisibility(View.VISIBLE);
					mRecTimeLeftTextView.setText((String)msg.obj);
	            	break;
	            case MESSAGE_HIDE_RECTIMELEFT:
					mRecTimeLeftTextView.setVisibility(View.INVISIBLE);
	            	break;
	            case MESSAGE_CHANGE_RECORDING_STAT: {
					// arg1 is 1 while recording and 0 when it stops; during a recording the about
					// and yuan buttons are hidden.
					boolean isRecording = (msg.arg1 != 0);
					int visibility = isRecording ? View.INVISIBLE : View.VISIBLE;
					
					changeRecButtonBackground(isRecording);
					int ctrlIds[] = {
							R.id.about,
							R.id.yuan, 
					};
					
					for (int ctrlId : ctrlIds) {
						View v = Main.this.findViewById(ctrlId);
						v.setVisibility(visibility);
					}
					
					// When a recording ends, the user is offered what to do with the new video.
					if (isRecording == false)
						showAfterRecVideoCmdList();
					break;
	            }
	            case MESSAGE_CHANGE_PLAYINGREC_STAT: {
					boolean playingRecorder = msg.arg1 != 0;

					int visibility = playingRecorder ? View.INVISIBLE : View.VISIBLE;

					// When playback ends, a downloaded video goes on to the viewer activity. A
					// locally recorded one resets the pet to its first frame, restarts the engine
					// and offers the command list again.
					if (playingRecorder == false) {
						if (mEngine.mVideoFile.mIsDownloadFile) {
							Intent intent = new Intent(Main.this, PetshowViewVideo.class);
							startActivity(intent);
						}
						else {
							mThis.postRestoreToFirstBitmap();
							mEngine.start();
							showAfterRecVideoCmdList();
						}
					}
					else {
						// The engine is stopped for the length of playback, so pet reactions do
						// not run over the video.
						mEngine.stop();
					}

					// The record button stays visible during playback and becomes the stop button,
					// and it is the one control the click handler still accepts.
					ImageView view = (ImageView)findViewById(R.id.recvideo);
					int drawableResId = playingRecorder ? R.drawable.btn_stop : R.drawable.btn_rec0;
					view.setBackgroundResource(drawableResId);

					// All the other controls are hidden during playback and shown again
					// afterwards.
					int ctrlIds[] = {
							R.id.leftfoot,
							R.id.rightfoot,
							R.id.ball,
							R.id.drink,
							R.id.about,
							R.id.head,
							R.id.breast,
							R.id.yuan, 
							R.id.chgbg
					};

					for (int ctrlId : ctrlIds) {
						View v = Main.this.findViewById(ctrlId);
						v.setVisibility(visibility);
					}
					break;
				}
	            // arg1 carries a drawable resource id and is used as the layout background as it
	            // is.
	            case MESSAGE_CHANGE_BACKGROUND:
					ViewGroup view = (ViewGroup)findViewById(R.id.babylayout);
					
					if (view != null)
						view.setBackgroundResource(msg.arg1);
					
	            	break;
	            case MESSAGE_SHARE_VIDEO_PETSHOW:
	            	showPetShow("Upload");
	            	break;
	            case MESSAGE_SEND_VIDEO_VIA_EMAIL:
	            	sendRecordingVideoViaEmail();
	            	break;
	            case MESSAGE_HIDE_REC_TIP:
	            	showRecTip(false);
	            	break;
	            }
        	}
        	else if (msg.what == MESSAGE_SEND_VIDEO_VIA_EMAIL) {
        		// The email request is kept instead of dropped, and onResume sends it again once
        		// the activity is back in front.
        		mSendVideoOnResume = true;
        	}
        }
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Published before anything else so that code reaching Main.mThis, including the handler's
        // restore case, finds this instance.
        mThis = this;
		// Two frames of 500 ms each, looping, used as the record button's face while recording,
		// for a one-second blink cycle.
		mRec1AnimationDrawable = new AnimationDrawable();
		mRec1AnimationDrawable.setOneShot(false);
		mRec1AnimationDrawable.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.rec1)), 500);
		mRec1AnimationDrawable.addFrame(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.rec2)), 500);

		mPushUpAnimation = AnimationUtils.loadAnimation(this, R.anim.push_up);
		mPushDownAnimation = AnimationUtils.loadAnimation(this, R.anim.push_down);
		
        mBaby = (ImageView)findViewById(R.id.baby);
        
        mRecTimeLeftTextView = (TextView)findViewById(R.id.recvideo_timeleft);

        // These controls get the click listener, and a missing view is skipped. The head and
        // breast are left out because mOnTouchListener turns their taps into clicks.
        int ctrlIds[] = {
				R.id.leftfoot,
				R.id.rightfoot,
				R.id.recvideo,
				R.id.ball,
				R.id.drink,
				R.id.about,
				R.id.yuan, 
				R.id.chgbg,        	
        };
        
        for (int ctrlId : ctrlIds) {
        	View v = findViewById(ctrlId);
        	
        	if (v != null)
        		v.setOnClickListener(mOnClickListener);
        }
        
        TextView tv = (TextView)findViewById(R.id.rec_tip);
        tv.setText(Html.fromHtml(getResources().getString(R.string.rec_tip)));
        
        findViewById(R.id.recvideo).setVisibility(View.VISIBLE);
        findViewById(R.id.recvideo_timeleft).setVisibility(View.INVISIBLE);
        findViewById(R.id.rec_tip).setVisibility(View.INVISIBLE);
        
        // The head and breast take raw touches, so mOnTouchListener can tell a stroke from a tap.
        int touchCtrlIds[] = {
        		R.id.head,
        		R.id.breast,
        };
        
        for (int ctrlId : touchCtrlIds) {
        	ImageView iv = (ImageView)findViewById(ctrlId);
        	
        	if (iv != null)
        		iv.setOnTouchListener(mOnTouchListener);
        }
        
        // Settings are loaded before updateBackground, which reads and may correct the stored
        // background index.
        Setting.loadSetting();
        updateBackground();
        registerBroadcastReceiver();
    }
    
    /**
     * Shows or hides the recording hint. Once shown, it hides itself after 30 seconds through
     * MESSAGE_HIDE_REC_TIP, or when it is tapped.
     */
    void showRecTip(boolean show) {
    	View v = findViewById(R.id.rec_tip);
    	
    	if (v != null) {
    		v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    		
    		if (show) {
    			mHandler.sendEmptyMessageDelayed(Main.MESSAGE_HIDE_REC_TIP, 30 * 1000);
    			
    			v.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					view.setVisibility(View.INVISIBLE);
    				}
    			});
    		}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// Removes the receiver from both the screen-on and the screen-off registrations made in
    	// onCreate.
    	unregisterBroadcastReceiver();
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	try {
			// Errors from the analytics session are printed and ignored, so they cannot stop the
			// activity from starting.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	try {
    		FlurryAgent.onEndSession(this);
		} catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
    @Override
    protected void onPause() {
    	// Set first, so messages posted by the engine while it winds down below are already
    	// dropped by mHandler.
    	mActivityStopped = true;
    	
    	// A recording in progress is ended here and cannot resume. The flag lets onResume restore
    	// the record button and hide the time left.
    	if (mEngine.isRecordingVideo()) {
    		mEngine.stopRecVideo();
    		mRecVideoStoppedOnPause = true;
    	}
    	
    	mEngine.stop();
    	
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	mActivityStopped = false;
    	
    	// The stopped state that the ignored messages of a recording ended in onPause would have set.
    	if (mRecVideoStoppedOnPause) {
    		// Posted only now, because mActivityStopped has just been cleared and the handler will
    		// accept them.
    		mRecVideoStoppedOnPause = false;
    		postShowRecVideoTimeLeft(false, null);
    		postChangeRecordingState(false);
    	}
    	
    	if (mSendVideoOnResume) {
    		mSendVideoOnResume = false;
    		mHandler.sendEmptyMessage(MESSAGE_SEND_VIDEO_VIA_EMAIL);
    	}
    	
    	// App.mShowRecTip is a one-time request; it is cleared after the hint is shown once.
    	if (App.mShowRecTip) {
    		showRecTip(true);
    		App.mShowRecTip = false;
    	}
    	
        // The pet always comes back showing its first frame, whatever was drawn before the pause.
        mBaby.setBackgroundResource(R.drawable.first);
    	
    	mEngine.start();
    	
        // Math.random() is above 0.5 about half the time, so the pet greets the user with a head
        // or a breast reaction at random.
        if (Math.random() > 0.5)
        	mEngine.onTouchHead();
        else
        	mEngine.onTouchBreast();
    }
    
    /**
     * One receiver is registered under two filters; onReceive tells the two actions apart.
     */
    void registerBroadcastReceiver() {
    	registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    	registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }
    
    void unregisterBroadcastReceiver() {
    	unregisterReceiver(mBroadcastReceiver);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	final int groupId = 0;
    	final int orderId = Menu.NONE;
    	
    	// The string resource ids double as menu item ids, and onMenuItemSelected matches them the
    	// same way.
    	menu.add(groupId, R.string.setting, orderId, R.string.setting).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(groupId, R.string.about, orderId, R.string.about).setIcon(android.R.drawable.ic_menu_help);
    	
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	switch (item.getItemId()) {
    	case R.string.about:
    		showAboutDialog();
    		return true;
    	case R.string.setting:
    		showSettingDialog();
    		return true;
    	}
    	
		return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * An indeterminate dialog titled with the app name. Hiding it is safe to call repeatedly
     * because the field is cleared after dismiss.
     */
    void showProgressDialog(boolean show, String text) {
    	if (show) {
        	mProgressDialog = ProgressDialog.show(this, this.getResources().getString(R.string.app_name), text, true);
    	}
    	else {
    		if (mProgressDialog != null) {
    			mProgressDialog.dismiss();
    			mProgressDialog = null;
    		}
    	}
    }
    
    void showCreatingVideoFileProgressDialog(boolean show, String text) {
    	if (show) {
    		String title = getResources().getString(R.string.converting_video);
        	mCreatingVideoFileProgressDialog = ProgressDialog.show(this, title, text, true);
        	// Not cancelable, so the user cannot back out while the video is being converted; only
        	// MESSAGE_HIDE_PROGRESSDIALOG removes it.
        	mCreatingVideoFileProgressDialog.setCancelable(false);
    	}
    	else {
    		// A hide with no dialog showing does nothing, which covers a hide message that arrives
    		// twice or without an earlier show.
    		if (mCreatingVideoFileProgressDialog != null) {
    			mCreatingVideoFileProgressDialog.dismiss();
    			mCreatingVideoFileProgressDialog = null;
    		}
    	}
    }
    
    /**
     * Posts the conversion progress dialog; text becomes its message. The hide message is also
     * processed while paused.
     */
    public void postShowProgressDialog(String text) {
    	Message message = new Message();
    	message.what = MESSAGE_SHOW_PROGRESSDIALOG;
    	message.obj = text;
    	mHandler.sendMessage(message);
    }
    
    public void postHideProgressDialog() {
    	Message message = new Message();
    	message.what = MESSAGE_HIDE_PROGRESSDIALOG;
    	mHandler.sendMessage(message);
    }
    
    /**
     * Runs on the UI thread through MESSAGE_CHANGE_RECORDING_STAT. Recording shows the looping
     * two-frame blink, and stopping restores the plain record button.
     */
    public void changeRecButtonBackground(boolean isRecording) {
    	ImageView view = (ImageView)findViewById(R.id.recvideo);
    	
    	if (isRecording) {
    		view.setBackgroundDrawable(mRec1AnimationDrawable);
    		mRec1AnimationDrawable.start();
    	}
    	else {
			view.setBackgroundResource(R.drawable.btn_rec0);
			mRec1AnimationDrawable.stop();
    	}
    }
    
    public void drawBitmap(Bitmap bitmap) {
    	synchronized (this) {
	    	mBaby.setBackgroundDrawable(new BitmapDrawable(bitmap));
    	}
    }
    
    /**
     * Stops any animation still on the pet before replacing it, and forces the new one to play
     * once and stop on its last frame.
     */
    public void drawAnimationDrawable(AnimationDrawable ani) {
    	synchronized(this) {
	    	Drawable dr = mBaby.getBackground();
	    	
	    	if (dr instanceof AnimationDrawable) {
	    		AnimationDrawable oldAni = (AnimationDrawable)dr;
	    		oldAni.stop();
	    	}
	    	
	    	ani.setOneShot(true);
	    	mBaby.setBackgroundDrawable(ani);
	    	ani.start();
    	}
    }
    
    public void postDrawBitmap(Bitmap bmp) {
    	Message message = new Message();
    	message.what = MESSAGE_DRAWBITMAP;
    	message.obj = bmp;
    	mHandler.sendMessage(message);
    }
    
    /**
     * Takes an asset path, not a file system path; the handler opens it with the AssetManager.
     */
    public void postDrawBitmap(String bmpFile) {
    	Message message = new Message();
    	message.what = MESSAGE_DRAWFILE;
    	message.obj = bmpFile;
    	mHandler.sendMessage(message);
    }
    
    public void postRestoreToFirstBitmap() {
    	Message message = new Message();
    	message.what = MESSAGE_RESTORE;
    	mHandler.sendMessage(message);
    }
    
    void playAnimation(int ctrlId) {
    	switch (ctrlId) {
		case R.id.head:
			mEngine.onClickHead();
			break;
			
		case R.id.breast:
			mEngine.onClickBreast();
			break;
			
		case R.id.rightfoot:
			mEngine.onClickRightFoot();
			break;
			
		case R.id.leftfoot:
			mEngine.onClickLeftFoot();
			break;
			
		case R.id.recvideo:
			showRecTip(false);
			mEngine.onClickRecVideoButton();
			break;
			
		case R.id.about:
			showAboutDialog();
			break;
			
		case R.id.yuan:
			showPetShow("Hall");
			break;
			
		case R.id.drink:
			mEngine.onClickDrinkButton();
			break;
			
		case R.id.ball:
			mEngine.onClickBallButton();
			break;
			
		case R.id.chgbg:
			// Cycles through mBackgroundIDs. With three entries, index 2 steps to 3, wraps to 0,
			// and is saved before the view is updated.
			Setting.mBackgroundIndex++;
			
			if (Setting.mBackgroundIndex >= mBackgroundIDs.length)
				Setting.mBackgroundIndex = 0;
			
			Setting.saveSetting();
			
			updateBackground();
			break;
		}
    	
    	return ;
    }
    
    void updateBackground() {
    	// A stored index past the end of the list, for example one saved when there were more
    	// backgrounds, is reset to 0 and saved, so the array lookup below stays in range.
    	if (Setting.mBackgroundIndex >= mBackgroundIDs.length) {
    		Setting.mBackgroundIndex = 0;
			Setting.saveSetting();
    	}
    	
		ViewGroup view = (ViewGroup)findViewById(R.id.babylayout);
		
		if (view != null)
			view.setBackgroundResource(mBackgroundIDs[Setting.mBackgroundIndex]);
    }
    
    void postShowMessageBox(String str) {
    	Message message = new Message();
    	message.what = MESSAGE_SHOWMESSAGE;
    	// Copies the text into the message, so later changes to the caller's object cannot reach
    	// what the handler shows.
    	message.obj = new String(str);
    	mHandler.sendMessage(message);
    }
    
    public void postChangeRecordingState(boolean isRecording) {
    	Message message = new Message();
    	message.what = MESSAGE_CHANGE_RECORDING_STAT;
		message.arg1 = isRecording ? 1 : 0;
    	mHandler.sendMessage(message);
    }
    
    public void postChangePlayingRecState(boolean playingRecorder) {
    	Message message = new Message();
    	message.what = MESSAGE_CHANGE_PLAYINGREC_STAT;
		message.arg1 = playingRecorder ? 1 : 0;
    	mHandler.sendMessage(message);
    }

    /**
     * text is read only when showing; the hide case ignores it, so onResume passes null.
     */
    void postShowRecVideoTimeLeft(boolean showRecorder, String text) {
    	Message message = new Message();
    	message.what = showRecorder ? MESSAGE_SHOW_RECTIMELEFT : MESSAGE_HIDE_RECTIMELEFT;
    	
    	if (showRecorder)
    		message.obj = new String(text);
    	
    	mHandler.sendMessage(message);
    }
    
    /**
     * Hands the recorded video file at VideoFile.RECORD_SAVE_FILEPATH to any app that takes
     * ACTION_SEND, with the subject and body from resources. It is reached through
     * MESSAGE_SEND_VIDEO_VIA_EMAIL after makeRecVideoFile in the command list.
     */
    void sendRecordingVideoViaEmail() {
        Resources res = getResources();
        File file = new File(VideoFile.RECORD_SAVE_FILEPATH);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.email_title));
        intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.email_content));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // A generic binary type, so the receiving app does not have to know the video format.
        intent.setType("application/octet-stream");
        startActivity(intent);
    }
    
    void showPetShow(String action) {
    	// Matched without case, because the handler passes "Upload" and the command list passes
    	// "upload"; any other action opens the hall.
    	if (action.equalsIgnoreCase("upload")) {
    		// A new file in the external storage root named with the current time in milliseconds,
    		// so each upload gets its own name.
    		String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CrouchingPanda_" + System.currentTimeMillis() + ".upl";
            File f = new File(file);
    		
            try {
				mEngine.mVideoFile.saveUploadFile(f);
				
				Intent intent = new Intent(Main.this, PetshowUpload.class);
				intent.putExtra("file", file);
				// The same path is passed in the intent and kept in Petshow.curUploadTmpFile for
				// code outside this activity.
				Petshow.curUploadTmpFile = file;
				startActivity(intent);
            } catch (Exception e) {
				e.printStackTrace();
				showMessageBox(getResources().getString(R.string.access_storage_fail));
			}
    	}
    	else {
			Intent intent = new Intent(Main.this, PetshowHall.class);
			startActivity(intent);
    	}
    }
    
    /**
     * With lock true the keyguard is disabled, and with false it is enabled again; a null system
     * service leaves it untouched.
     */
    void lockKeyguardManager(boolean lock) {
    	KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
    	
    	if (keyguardManager != null) {
    		// One lock object, kept, so re-enabling undoes its own disabling.
    		if (mKeyguardLock == null)
    			mKeyguardLock = keyguardManager.newKeyguardLock("");
    		
    		if (mKeyguardLock != null) {
	    		if (lock)
	    			mKeyguardLock.disableKeyguard();
	    		else
	    			mKeyguardLock.reenableKeyguard();
    		}
    	}
    }
    
    void showMessageBox(String text) {
    	TextView tv = new TextView(this);
    	tv.setText(text);
    	tv.setTextSize(14);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Message").setView(tv).setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	}).create().show();
    }
    
    /**
     * Shows any layout as a dialog with the given title and an OK button that only closes it.
     */
    void showViewDialog(int titleId, int layoutResId) {
    	View view = getLayoutInflater().inflate(layoutResId, null);

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(titleId).setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	}).create().show();
    }
    
    /**
     * Fills the settings view from Setting. The sensitivity controls are shown only while speech
     * is enabled, and they follow the checkbox live.
     */
    void initSettingDialog(View dlg) {
    	final CheckBox chkBox = (CheckBox)dlg.findViewById(R.id.enable_speech);
    	final TextView label = (TextView)dlg.findViewById(R.id.mic_sensitivity_lbl);
    	final SeekBar seekBar = (SeekBar)dlg.findViewById(R.id.mic_sensitivity);
    	final TextView textView = (TextView)dlg.findViewById(R.id.mic_sensitivity_val);
    	
    	chkBox.setChecked(Setting.mEnableSpeech);

    	int visibility = Setting.mEnableSpeech ? View.VISIBLE : View.GONE;
    	
    	label.setVisibility(visibility);
    	seekBar.setVisibility(visibility);
    	textView.setVisibility(visibility);
    	
    	seekBar.setMax(100);
    	// Sensitivity range 10..90 mapped onto the 0..100 seek bar
      	int pos = (int)((Setting.mMICSensitivity - 10) / 80.0 * 100);
    	seekBar.setProgress(pos);
    	textView.setText(Setting.mMICSensitivity + "");
    	
    	chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean enableSpeech) {
				int visibility = enableSpeech ? View.VISIBLE : View.GONE;
				label.setVisibility(visibility);
				seekBar.setVisibility(visibility);
				textView.setVisibility(visibility);
			}
    	});
    	
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The inverse of the mapping above, with 10 + progress/100 × 80. For example,
				// progress 25 shows 10 + 0.25 × 80 = 30, and progress 100 shows 90.
				int value = (int)(10 + (progress / (double)seekBar.getMax()) * 80);
				textView.setText(value + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
    	});
    }
    
    void saveSettingValues(View view) {
    	CheckBox chkBox = (CheckBox)view.findViewById(R.id.enable_speech);
    	SeekBar seekBar = (SeekBar)view.findViewById(R.id.mic_sensitivity);
    	
    	Setting.mEnableSpeech = chkBox.isChecked();
    	// The same mapping as the live label, so the saved value is the number shown when OK was
    	// pressed.
    	Setting.mMICSensitivity = (int)(10 + ((double)seekBar.getProgress() / seekBar.getMax()) * 80);
    	Setting.saveSetting();
    	
    	// Speech listening is started or stopped at once to match the saved choice, without
    	// waiting for a restart.
    	if (Setting.mEnableSpeech)
    		Recording.getInstance().start();
    	else
    		Recording.getInstance().stop();
    }
    
    /**
     * The inflated view is both filled by initSettingDialog and read back by saveSettingValues
     * when OK is pressed; closing any other way saves nothing.
     */
    void showSettingDialog() {
    	View view = getLayoutInflater().inflate(R.layout.setting, null);
    	initSettingDialog(view);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle(R.string.setting).setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			saveSettingValues(view);
    			dialog.dismiss();
    		}
    	}).create().show();
    }
    
    void showAboutDialog() {
    	View view = getLayoutInflater().inflate(R.layout.about, null);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.about_title).setIcon(R.drawable.about).setView(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	}).create().show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.d("onActivityResult(req=" + requestCode + ", rsp=" + resultCode + ")");
    	
    	// Request 1 comes from viewing a video in the command list, so the list is offered again
    	// when the player returns.
    	switch (requestCode) {
    	case 1:
    		showAfterRecVideoCmdList();
    		break;
    	}
    }
    
    /**
     * The three choices follow the order of R.array.after_recvideo_cmds, and which picks the
     * branch by position.
     */
    void showAfterRecVideoCmdList() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setItems(R.array.after_recvideo_cmds, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			
    			switch (which) {
    			case 0: // view video
    				Intent intent = new Intent(Main.this, PlayVideo.class);
    				startActivityForResult(intent, 1);
    				break;
    				
    			case 1: // share in PetShow
    				showPetShow("upload");
    				break;
    				
    			case 2: // send video via email
    				// The email is not sent at once. The message code is handed to
    				// makeRecVideoFile, and mHandler sends the email when that message arrives, or
    				// on resume if it arrives while the activity is paused.
    				mEngine.makeRecVideoFile(Main.MESSAGE_SEND_VIDEO_VIA_EMAIL);
    				break;
    			}
    		}
    	});
    	builder.show();
    }
}
