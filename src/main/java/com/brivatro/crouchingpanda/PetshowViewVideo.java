/*
 * Shows one video item with its comments, lets the user post a comment, and downloads then plays
 * the video. The item comes from App.curDownloadItem, or else from the intent extras. Once it is
 * set, onGotItem fills the labels, reports a hit and fetches comments, each through its own
 * PetshowService. play uses a file on external storage named after the item id if one exists;
 * otherwise it downloads on a worker thread under a progress dialog, checks the byte count against
 * fsize, and posts MSG_DOWNLOAD_OK so doPlay runs on the UI thread. MyXmlHandler turns item
 * elements inside a comments element into Comment objects.
 */
package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;

public class PetshowViewVideo extends Activity {
	/**
	 * Filled by MyXmlHandler from item attributes, then from child elements.
	 */
	static class Comment {
		long	id;
		String	user;
		String	date;
		String	comment;
	}

	static final int	MSG_DOWNLOAD_OK	= 1;

	PetshowHallBase.Item mItem;

	protected ArrayList<Comment>		mCmtListItems	= new ArrayList<Comment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.petshow_viewvideo);
		findViewById(R.id.cancel).setOnClickListener(mOnClickListener);
		findViewById(R.id.ok).setOnClickListener(mOnClickListener);
		findViewById(R.id.play).setOnClickListener(mOnClickListener);
		// A shared current item takes precedence over the intent.
		mItem = App.curDownloadItem;
		if (mItem != null) {
			onGotItem();
		} else {
			Intent i = getIntent();
			if (i != null) {
				parseIntent(i);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	void parseIntent(Intent i) {
		long id = i.getLongExtra("id", 0);
		// 0 is the default of getLongExtra, so an intent without an id loads nothing and leaves
		// the screen unfilled.
		if (id != 0) {
			PetshowHallBase.Item x = new PetshowHallBase.Item();
			x.id = id;
			x.desc = i.getStringExtra("desc");
			x.cmtcnt = i.getIntExtra("cmtcnt", 0);
			x.date = i.getStringExtra("date");
			x.fsize = i.getIntExtra("fsize", 0);
			x.url = i.getStringExtra("url");
			x.user = i.getStringExtra("user");
			mItem = x;
			onGotItem();
		}
	}

	void onGotItem() {
		updateUI();
		addHitCnt();
		loadComments();
	}

	void updateUI() {
		PetshowHallBase.Item x = mItem;
		TextView tvDesc = (TextView) findViewById(R.id.desc);
		TextView tvUser = (TextView) findViewById(R.id.user);
		TextView tvDate = (TextView) findViewById(R.id.date);
		TextView tvHitCnt = (TextView) findViewById(R.id.hitcnt);
		tvDesc.setText(x.desc);
		tvUser.setText(x.user);
		tvDate.setText(x.date);
		// The label joins size, prefix and hits/comments. For example, hitcnt 12 and cmtcnt 3 end
		// in "12/3".
		tvHitCnt.setText(Utils.formatBytes(x.fsize) + ", "
				+ getResources().getString(R.string.hotcmtcnt) + x.hitcnt + "/"
				+ x.cmtcnt);
	}

	void addHitCnt() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("vid", String.valueOf(mItem.id)));
		// No onResult override, so the reply is parsed and then ignored.
		new PetshowService(this).post(
				"http://www.petshow.example/petshow/service/?act=HITVIDEO", params,
				new MyXmlHandler());
	}

	void loadComments() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("vid", String.valueOf(mItem.id)));
		new PetshowService(this) {
			public void onResult(PetshowXmlHandler xmlHandler) {
				if (xmlHandler.isStatOK()) {
					// The list is replaced only on a stat="ok" reply. On failure the old comments
					// stay on screen.
					mCmtListItems = ((MyXmlHandler) xmlHandler).mCmtListItems;
					refreshCommentsUI();
				}
			};
		}.post("http://www.petshow.example/petshow/service/?act=COMMENTS", params,
				new MyXmlHandler());
	}

	void refreshCommentsUI() {
		TextView tv = (TextView) findViewById(R.id.comment_list);
		StringBuilder sb = new StringBuilder();
		// At most 50 comments are shown. With 73, the header uses topcomments_n with %n set to 50,
		// the first 50 follow, then "(...)". An empty list clears the text.
		if (mCmtListItems.size() > 0) {
			if (mCmtListItems.size() > 50) {
				sb.append("<b>" + getResources().getString(R.string.topcomments_n).replace("%n", "50") + "</b>");
			} else {
				sb.append("<b>" + getResources().getString(R.string.topcomments) + "</b>");
			}
			for (int i = 0; i < 50 && i < mCmtListItems.size(); ++i) {
				Comment x = mCmtListItems.get(i);
				// User, date and comment text are HTML-escaped before being joined with markup, so
				// their contents show as text in Html.fromHtml.
				sb.append("<br><br><font color=\"#FF8000\">" + htmlText(x.user)
						+ "</font> <font color=\"#CCCCCC\">" + htmlText(x.date) + "</font><br>"
						+ htmlText(x.comment));
			}
			if (mCmtListItems.size() > 50) {
				sb.append("<br><br>(...)");
			}
		}
		tv.setText(Html.fromHtml(sb.toString()));
	}

	private static String htmlText(String s) {
		// String.valueOf turns a missing field into the text "null" instead of throwing.
		return TextUtils.htmlEncode(String.valueOf(s));
	}
	
	void submit() {
		Petshow.UserInfo user = Petshow.loadUserInfo();
		if (user == null) {
			startActivity(new Intent(PetshowViewVideo.this, PetshowLogin.class));
		} else {
			EditText tv = (EditText) findViewById(R.id.comment);
			String comment = tv.getText().toString().trim();
			// A blank or whitespace-only comment sends nothing and returns focus to the field.
			if (comment.length() == 0) {
				tv.requestFocus();
			} else {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("vid", String
						.valueOf(mItem.id)));
				params.add(new BasicNameValuePair("comment", comment));
				new PetshowService(this) {
					// Runs on the worker thread, so the dialog has to be posted to the UI thread.
					public void before() {
						postShowProgressDialog(true, mActivity.getResources()
								.getString(R.string.posting));
					}

					public void onResult(PetshowXmlHandler xmlHandler) {
						if (xmlHandler.isStatOK()) {
							EditText et = (EditText) findViewById(R.id.comment);
							// On success the field is cleared and the list is fetched again, which
							// brings the new comment in.
							et.setText("");
							loadComments();
						} else {
							postShowMessageBox(mActivity.getResources()
									.getString(R.string.posting_fail)
									+ xmlHandler.getErrorMsg());
						}
					}

					public void after() {
						postShowProgressDialog(false, null);
					}
				}.post("http://www.petshow.example/petshow/service/?act=CMTVIDEO",
						params, new PetshowXmlHandler());
			}
		}
	}

	View.OnClickListener	mOnClickListener	= new View.OnClickListener() {
											public void onClick(View v) {
												switch (v.getId()) {
												case R.id.cancel:
													finish();
													break;
												case R.id.ok:
													submit();
													break;
												case R.id.play:
													play();
													break;
												}
											}
										};

	String getDownloadedFilePath() {
		// The file also acts as a cache: id 42 maps to CrouchingPandaVideo_42.dat in external
		// storage, and play uses it directly the next time.
		return Environment.getExternalStorageDirectory()
				+ "/CrouchingPandaVideo_" + mItem.id + ".dat";
	}

	void play() {
		File file = new File(getDownloadedFilePath());
		if (file.exists()) {
			doPlay();
		} else {
			// wait for downloads
			final PetshowService service = new PetshowService(this);
			// Called directly because play runs on the UI thread. The worker hides the dialog by
			// posting from its finally block.
			service.showProgressDialog(true, getResources().getString(
					R.string.downloading));
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						doDownload(service);
					} catch (Exception e) {
						e.printStackTrace();
						// a part download is not kept for the next play
						new File(getDownloadedFilePath()).delete();
						service.postShowMessageBox(getResources().getString(
								R.string.downloading_fail));
					} finally {
						// Runs on every path, including the early returns in doDownload, so the
						// dialog is always hidden.
						service.postShowProgressDialog(false, null);
					}
				}
			});
			thread.start();
		}
	}

	void doPlay() {
		App.curDownloadTmpFile = getDownloadedFilePath();
		Intent i = new Intent(PetshowViewVideo.this, PlayVideo.class);
		startActivityForResult(i, 1);
	}

	void doDownload(PetshowService service) throws Exception {
		InputStream is;
		try {
			HttpGet httpRequest = new HttpGet(mItem.url);
			HttpResponse response = new DefaultHttpClient()
					.execute(httpRequest);
			int code = response.getStatusLine().getStatusCode();
			// A non-200 reply or a network error shows a message and returns normally, before any
			// file is created.
			if (code == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
			} else {
				service.postShowMessageBox("下载失败，服务器返回  HTTPCode=" + code);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			service.postShowMessageBox("访问网络失败");
			return;
		}
		File file = new File(getDownloadedFilePath());
		FileOutputStream os = new FileOutputStream(file);
		byte[] buf = new byte[1024];
		int totalBytes = 0;
		try {
			for (;;) {
				int len = is.read(buf);
				if (len == -1)
					break;
				os.write(buf, 0, len);
				os.flush();
				totalBytes += len;
			}
			os.flush();
		} finally {
			os.close();
			is.close();
		}
		// For example, with fsize 1000 and only 900 bytes read, the file is deleted so the next
		// play downloads again.
		if (totalBytes != mItem.fsize) {
			file.delete();
			service.postShowMessageBox("下载失败");
		} else {
			// Posted to the activity's own handler so doPlay starts the player from the UI thread.
			Message.obtain(mHandler, MSG_DOWNLOAD_OK).sendToTarget();
		}
	}

	/**
	 * Two flags track whether parsing is inside comments and inside an item. Child element text is
	 * taken from the inherited mBuilder.
	 */
	class MyXmlHandler extends PetshowXmlHandler {
		ArrayList<Comment>	mCmtListItems	= new ArrayList<Comment>();
		Comment				mItem;
		boolean				mCommentsStarted	= false;
		boolean				mItemStarted		= false;

		@Override
		public void onEndElement(String uri, String localName, String name) {
			// super is called so rsp status and error details are still recorded.
			super.onEndElement(uri, localName, name);
			if (localName.equals("comments")) {
				mCommentsStarted = false;
			}
			// The item's own end tag is handled before the field checks and clears mItem, so it
			// writes no field. Items with an id of 0 or less are dropped.
			if (mCommentsStarted && mItemStarted && localName.equals("item")) {
				mItemStarted = false;
				if (mItem != null) {
					if (mItem.id > 0)
						mCmtListItems.add(mItem);
					mItem = null;
				}
			}
			if (mItemStarted && mItem != null) {
				if (localName.equals("id")) {
					mItem.id = Long.parseLong(mBuilder.toString().trim());
				}
				else if (localName.equals("user")) {
					mItem.user = mBuilder.toString().trim();
				}
				else if (localName.equals("user")) {
					mItem.user = mBuilder.toString().trim();
				}
				else if (localName.equals("date")) {
					mItem.date = mBuilder.toString().trim();
				}
				else if (localName.equals("comment")) {
					mItem.comment = mBuilder.toString().trim();
				}
			}
		}

		@Override
		public void onStartElement(String uri, String localName, String name,
				Attributes attributes) {
			// super is called so stat="ok" on rsp still sets the status that onResult checks.
			super.onStartElement(uri, localName, name, attributes);
			if (localName.equals("comments")) {
				mCommentsStarted = true;
			}
			if (mCommentsStarted && localName.equals("item")) {
				mItemStarted = true;
				// Attribute values are only initial values. Child elements with the same name
				// overwrite them when they close.
				mItem = new Comment();
				String val;
				val = attributes.getValue("id");
				if (val != null)
					mItem.id = Long.parseLong(val.trim());
				val = attributes.getValue("user");
				if (val != null)
					mItem.user = val.trim();
				val = attributes.getValue("date");
				if (val != null)
					mItem.date = val.trim();
				val = attributes.getValue("comment");
				if (val != null)
					mItem.comment = val.trim();
			}
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_OK:
				doPlay();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
