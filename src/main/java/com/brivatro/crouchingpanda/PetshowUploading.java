/*
 * Runs each upload handed to this service on a thread of its own. The thread posts the file with
 * the account and description to the service, then deletes the local file whether or not the
 * upload worked. It reports through mHandler, which shows the result as a toast and calls stopSelf
 * with that start's id.
 */
package com.brivatro.crouchingpanda;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/* uploads the file of the intent (extras file and desc) in the background */
public class PetshowUploading extends Service {
	static final int	MSG_UPLOAD_RESULT	= 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String file = intent.getStringExtra("file");
		final String desc = intent.getStringExtra("desc");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Any exception, such as a failed connection or a parse error, counts as a
				// failure.
				boolean ok = false;
				try {
					ok = upload(file, desc);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The delete sits in finally, so the file is removed after success, failure or
					// an exception alike.
					new File(file).delete();
				}
				// arg1 carries the result as 1 or 0 and arg2 the start id; both go to mHandler.
				Message.obtain(mHandler, MSG_UPLOAD_RESULT, ok ? 1 : 0, startId)
						.sendToTarget();
			}
		});
		t.start();
		// Not sticky: after the process is killed, the service is not restarted to redeliver this
		// intent.
		return START_NOT_STICKY;
	}

	/* posts the file itself, the other params in the query string */
	boolean upload(String file, String desc) throws Exception {
		// The kept account is read when the upload runs; its email and hashed password go in the
		// query string along with desc, lang and ver.
		Petshow.UserInfo user = Petshow.loadUserInfo();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", user.email));
		params.add(new BasicNameValuePair("md5pwd", Utils.MD5(user.password
				.getBytes())));
		params.add(new BasicNameValuePair("desc", desc));
		params.add(new BasicNameValuePair("lang", Petshow.loadLangFilter()));
		params.add(new BasicNameValuePair("ver", "1"));
		HttpPost httpRequest = new HttpPost(
				"http://www.petshow.example/petshow/service/?act=UPLOAD&"
						+ URLEncodedUtils.format(params, "UTF-8"));
		// The file is the whole request body, sent as raw bytes.
		httpRequest.setEntity(new FileEntity(new File(file),
				ContentType.APPLICATION_OCTET_STREAM));
		HttpResponse response = new DefaultHttpClient().execute(httpRequest);
		// A status other than 200 fails without reading the reply; otherwise the status in the
		// reply's XML decides.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return false;
		}
		PetshowXmlHandler xmlHandler = new PetshowXmlHandler();
		Xml.parse(response.getEntity().getContent(), Xml.Encoding.UTF_8,
				xmlHandler);
		return xmlHandler.isStatOK();
	}

	Handler	mHandler	= new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case MSG_UPLOAD_RESULT:
									Toast.makeText(PetshowUploading.this,
											msg.arg1 == 1 ? "上传成功" : "上传失败",
											Toast.LENGTH_LONG).show();
									// stopSelf with a start id ends the service only when no later
									// start has arrived, so other uploads still running are not
									// cut off.
									stopSelf(msg.arg2);
									break;
								}
								super.handleMessage(msg);
							}
						};
}
