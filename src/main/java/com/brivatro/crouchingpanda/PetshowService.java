/*
 * Sends a form-encoded POST on a worker thread, parses the XML reply into a handler the caller
 * supplies, and moves UI work back through mHandler. post fills in default credential, ver and
 * lang parameters, then starts a thread that runs before(), doPost() and after() in that order.
 * doPost shows failures as message boxes; on success it calls onThreadResult on the worker thread,
 * then posts MSG_ON_RESULT so onResult runs on the thread that built the service. mUrl, mParams
 * and mXmlHandler hold the current request, and a second post on the same instance replaces them.
 */
package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class PetshowService {
	PetshowXmlHandler	mXmlHandler;
	static final int	MSG_SHOW_PROGRESS	= 1;
	static final int	MSG_SHOW_MESSAGE	= 2;
	static final int	MSG_ON_RESULT		= 3;
	ProgressDialog		mProgressDialog;
	Activity			mActivity;
	String				mUrl;
	ArrayList<NameValuePair> mParams;

	public PetshowService(Activity activity) {
		mActivity = activity;
	}

	public void post(final String url, ArrayList<NameValuePair> params,
			PetshowXmlHandler xmlHandler) {
		mUrl = url;
		mParams = params;
		mXmlHandler = xmlHandler;
		// Credentials are added only when the caller gave no email and stored user info exists.
		// The password goes out as Utils.MD5 of its default-charset bytes, never as typed.
		if (!hasParam("email")) {
			Petshow.UserInfo x = Petshow.loadUserInfo();
			if (x != null) {
				// The pairs are appended to the caller's own list, so the caller sees them after
				// post returns.
				mParams.add(new BasicNameValuePair("email", x.email));
				mParams.add(new BasicNameValuePair("md5pwd", Utils
						.MD5(x.password.getBytes())));
			}
		}
		if (!hasParam("ver")) {
			mParams.add(new BasicNameValuePair("ver", "1"));
		}
		if (!hasParam("lang")) {
			mParams.add(new BasicNameValuePair("lang", Petshow
					.loadLangFilter()));
		}
		// after() sits in finally, so it runs even when doPost throws. Subclasses rely on this to
		// hide a progress dialog that before() showed.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				before();
				try {
					doPost();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					after();
				}
			}
		});
		t.start();
	}

	/* true if a parameter with this name is already present */
	boolean hasParam(String name) {
		for (NameValuePair p : mParams) {
			if (name.equals(p.getName())) {
				return true;
			}
		}
		return false;
	}

	public void doPost() {
		HttpPost httpRequest = null;
		InputStream is = null;
		try {
			httpRequest = new HttpPost(mUrl);
			// Parameters are form-encoded as UTF-8, so non-ASCII comments and descriptions are
			// sent intact.
			httpRequest.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(httpRequest);
			// Only status 200 counts as success. Any other status, such as 404, shows net_fail and
			// posts no result, so onResult never runs.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
			} else {
				postShowMessageBox(mActivity.getResources().getString(
						R.string.net_fail));
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			postShowMessageBox(mActivity.getResources().getString(
					R.string.net_fail));
			return;
		}
		try {
			// Parsing, then onThreadResult, then the message are done in that order, so
			// worker-side work ends before onResult starts. A parse exception skips both and shows
			// net_recvfail.
			Xml.parse(is, Xml.Encoding.UTF_8, mXmlHandler);
			onThreadResult(mXmlHandler);
			Message.obtain(mHandler, MSG_ON_RESULT).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			postShowMessageBox(mActivity.getResources().getString(
					R.string.net_recvfail));
		} finally {
			// releases the connection
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Hooks for subclasses: before, after and onThreadResult run on the
	// worker thread, onResult on the UI thread.
	public void before() {
	}

	public void after() {
	}

	public void onThreadResult(PetshowXmlHandler xmlHandler) {
	}

	public void onResult(PetshowXmlHandler xmlHandler) {
	}

	/**
	 * Created with the service, so it is bound to the constructing thread's Looper. That thread
	 * must be the UI thread for the dialogs to work.
	 */
	Handler	mHandler	= new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case MSG_SHOW_PROGRESS:
									// arg1 1 shows the dialog with the text carried in obj. Any
									// other value hides it.
									if (msg.arg1 == 1) {
										showProgressDialog(true,
												(String) msg.obj);
									} else {
										showProgressDialog(false, null);
									}
									break;
								case MSG_SHOW_MESSAGE:
									showMessageBox((String) msg.obj);
									break;
								case MSG_ON_RESULT:
									onResult(mXmlHandler);
									break;
								}
								super.handleMessage(msg);
							}
						};

	void showProgressDialog(boolean bshow, String text) {
		if (bshow) {
			// The dialog spins without a set length and can be cancelled with Back. Its reference
			// is kept so a later hide can dismiss it.
			mProgressDialog = ProgressDialog.show(mActivity, null, // title
					text, // message
					true);
			mProgressDialog.setCancelable(true);
		} else {
			// Hiding when no dialog is shown does nothing.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	public void showMessageBox(String str) {
		new AlertDialog.Builder(mActivity).setMessage(str).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int n) {
						dlg.dismiss();
					}
				}).create().show();
	}

	/* called at worker thread to show messagebox at UI thread */
	void postShowMessageBox(String str) {
		Message.obtain(mHandler, MSG_SHOW_MESSAGE, str).sendToTarget();
	}

	void postShowProgressDialog(boolean bshow, String text) {
		if (bshow) {
			Message.obtain(mHandler, MSG_SHOW_PROGRESS, 1, 0, text)
					.sendToTarget();
		} else {
			// This overload puts 0 into obj and leaves arg1 at 0, so handleMessage takes the hide
			// branch.
			Message.obtain(mHandler, MSG_SHOW_PROGRESS, 0).sendToTarget();
		}
	}
}
