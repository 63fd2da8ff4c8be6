/*
 * Lets the user sign in or register with an email and a password, switching between two layouts on
 * one screen. mSignin records which layout is shown; each layout's signin and register buttons
 * either submit the form or switch to the other layout. submit checks the fields locally, then
 * posts the email with an MD5 hash of the password. On a good status it keeps the account through
 * Petshow.saveUserInfo and closes the screen; server error codes 1 to 5 map to their own messages.
 */
package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PetshowLogin extends Activity {
	/* the server's error codes 1..5 */
	static final int[]	NETERRS	= { R.string.neterr_invliad_user,
			R.string.neterr_invliad_pwd, R.string.neterr_notfound_user,
			R.string.neterr_exist_user, R.string.neterr_wrong_pwd };

	/**
	 * True while the sign-in layout is shown; it decides what each button does and which request
	 * submit sends.
	 */
	boolean				mSignin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showSignin(true);
	}

	/* the sign in screen, or the register one */
	void showSignin(boolean signin) {
		mSignin = signin;
		setContentView(signin ? R.layout.petshow_login
				: R.layout.petshow_register);
		setTitle(signin ? R.string.signin_title : R.string.register_title);
		// setContentView replaced the views, so the listeners must be set again after each switch.
		findViewById(R.id.signin).setOnClickListener(mOnClickListener);
		findViewById(R.id.register).setOnClickListener(mOnClickListener);
	}

	/**
	 * Each button submits when its own layout is current, and switches to its layout otherwise.
	 */
	View.OnClickListener	mOnClickListener	= new View.OnClickListener() {
											public void onClick(View v) {
												switch (v.getId()) {
												case R.id.signin:
													if (mSignin) {
														submit();
													} else {
														showSignin(true);
													}
													break;
												case R.id.register:
													if (mSignin) {
														showSignin(false);
													} else {
														submit();
													}
													break;
												}
											}
										};

	void submit() {
		final Petshow.UserInfo user = new Petshow.UserInfo();
		user.email = ((EditText) findViewById(R.id.email)).getText()
				.toString().trim();
		user.password = ((EditText) findViewById(R.id.password)).getText()
				.toString();
		int err = 0;
		// The checks run in order and only the first failure is reported: empty email, empty
		// password, an email without one at sign and a dot after it, then a password outside 6 to
		// 16 characters.
		if (user.email.length() == 0) {
			err = R.string.plz_email;
		} else if (user.password.length() == 0) {
			err = R.string.plz_pwd;
		} else if (!user.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			err = R.string.invalid_email;
		} else if (user.password.length() < 6 || user.password.length() > 16) {
			err = R.string.invalid_pwd;
		}
		PetshowService service = new PetshowService(this) {
			public void before() {
				postShowProgressDialog(true, mActivity.getResources().getString(
						mSignin ? R.string.signining : R.string.registering));
			}

			public void onResult(PetshowXmlHandler xmlHandler) {
				int code = xmlHandler.getErrorCode();
				if (xmlHandler.isStatOK()) {
					Petshow.saveUserInfo(user);
					finish();
				} else if (code >= 1 && code <= NETERRS.length) {
					showMessageBox(mActivity.getResources().getString(
							NETERRS[code - 1]));
				} else {
					showMessageBox(mActivity.getResources().getString(
							mSignin ? R.string.signining_fail
									: R.string.registering_fail)
							+ " " + xmlHandler.getErrorMsg());
				}
			}

			public void after() {
				postShowProgressDialog(false, null);
			}
		};
		// A local error stops before any request is made; the service object is used only for its
		// message box.
		if (err != 0) {
			service.showMessageBox(getResources().getString(err));
			return;
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", user.email));
		params.add(new BasicNameValuePair("md5pwd", Utils.MD5(user.password
				.getBytes())));
		service.post(mSignin ? "http://www.petshow.example/petshow/service/?act=SIGNIN"
				: "http://www.petshow.example/petshow/service/?act=REGISTER",
				params, new PetshowXmlHandler());
	}
}
