/*
 * A screen that shows the size of the pending upload file and, on OK, passes the file path and a
 * trimmed description to the PetshowUploading service, then closes. Login is checked both when the
 * screen opens and again on OK.
 */
package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PetshowUpload extends Activity {
	String	mFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.petshow_upload);
		findViewById(R.id.cancel).setOnClickListener(mOnClickListener);
		findViewById(R.id.ok).setOnClickListener(mOnClickListener);
		Petshow.UserInfo user = Petshow.loadUserInfo();
		// Login opens over this screen, but setup continues, so the screen is there when the user
		// returns.
		if (user == null) {
			startActivity(new Intent(this, PetshowLogin.class));
		}
		
		mFilePath = new String(Petshow.curUploadTmpFile);
		File file = new File(mFilePath);
		TextView tvFileSize = (TextView) findViewById(R.id.filesize);
		// File.length gives 0 for a missing file, so a missing temp file shows a size of zero
		// rather than failing.
		tvFileSize.setText(getResources().getString(R.string.fsize_prefix)
				+ " " + Utils.formatBytes(file.length()));
	}

	View.OnClickListener	mOnClickListener	= new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												switch (v.getId()) {
												case R.id.cancel:
													finish();
													break;
												case R.id.ok:
													// User info is loaded again because the user may
													// have logged in since onCreate.
													Petshow.UserInfo user = Petshow.loadUserInfo();
													if (user == null) {
														startActivity(new Intent(
																PetshowUpload.this,
																PetshowLogin.class));
													} else {
														upload();
													}
													break;
												}
											}
										};

	String	mDesc	= "";

	void upload() {
		Toast.makeText(this, "正在后台上传...", Toast.LENGTH_LONG).show();
		EditText tv = (EditText) findViewById(R.id.desc);
		mDesc = tv.getText().toString().trim();

		// start uploading service
		Intent service = new Intent(this, PetshowUploading.class);
		service.putExtra("file", mFilePath);
		service.putExtra("desc", mDesc);
		startService(service);
		
		// The screen closes at once. The upload goes on in the started service.
		finish();
	}
}
