/*
 * Tests of the account, sharing and video-hall screens against a local PetshowServer, started and
 * reset before each test. Helpers sign up or in, share a one-frame recording through PetshowUpload
 * and the PetshowUploading service, and build each next screen from the intent the last one
 * started. Answers arrive on worker threads, so waitFor runs the main looper until a condition
 * holds; errors are read from the latest AlertDialog's message and requests from
 * PetshowServer.lastParams.
 */
package com.brivatro.crouchingpanda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import petshowserver.PetshowServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class PetshowTest {
	Main main;

	@Before
	public void setUp() throws Exception {
		PetshowServer.start();
		PetshowServer.reset();
		// Main is only created, which is enough for it to start the hall and upload screens.
		main = Robolectric.buildActivity(Main.class).create().get();
	}

	@Test
	public void registerThenSignInAndAWrongPasswordIsShown() {
		signUp("panda@example.com", "bamboo1");
		// A successful registration leaves the user stored locally, read back through
		// Petshow.loadUserInfo.
		assertEquals("panda@example.com", Petshow.loadUserInfo().email);

		PetshowLogin login = signIn("panda@example.com", "bamboo2");
		// A wrong password keeps the login screen open with the wrong-password message; the right
		// one then finishes it.
		waitFor(() -> message().equals(login.getString(R.string.neterr_wrong_pwd)));
		assertFalse(login.isFinishing());
		fill(login, "panda@example.com", "bamboo1").findViewById(R.id.signin).performClick();
		waitFor(login::isFinishing);
	}

	@Test
	public void signInChecksNameWhatIsMissingOrInvalid() {
		// Each case breaks one local check: no email, no password, an email without @, and a
		// 4-character password.
		Object[][] cases = { { "", "bamboo1", R.string.plz_email },
				{ "panda@example.com", "", R.string.plz_pwd },
				{ "panda.example.com", "bamboo1", R.string.invalid_email },
				{ "panda@example.com", "bamb", R.string.invalid_pwd } };
		for (Object[] c : cases) {
			PetshowLogin login = signIn((String) c[0], (String) c[1]);
			assertEquals(login.getString((Integer) c[2]), message());
		}
		// A null lastParams shows none of the four cases reached the server, and the messages were
		// read right after each click with no waiting.
		assertNull(PetshowServer.lastParams);
	}

	@Test
	public void serverErrorsShowTheirMessages() {
		PetshowLogin login = signIn("nobody@example.com", "bamboo1");
		waitFor(() -> message().equals(login.getString(R.string.neterr_notfound_user)));
		signUp("panda@example.com", "bamboo1");
		PetshowLogin again = Robolectric.buildActivity(PetshowLogin.class).setup().get();
		// Register is clicked once before filling and once after, the same sequence signUp uses.
		again.findViewById(R.id.register).performClick();
		fill(again, "panda@example.com", "bamboo1").findViewById(R.id.register).performClick();
		waitFor(() -> message().equals(again.getString(R.string.neterr_exist_user)));
		assertFalse(again.isFinishing());
	}

	@Test
	public void aSharedRecordingIsListedInNewestAndMyPetShow() throws Exception {
		signUp("panda@example.com", "bamboo1");
		share("My panda drinks");
		PetshowHall hall = openHall();
		// On tab 1 the delete button stays hidden even on the user's own video; the TAB_MY row
		// shows it.
		View row = row(hall, 1);
		assertEquals("My panda drinks", text(row, R.id.desc));
		assertEquals("panda", text(row, R.id.user));
		assertEquals(View.GONE, row.findViewById(R.id.del).getVisibility());
		row = row(hall, PetshowHall.TAB_MY);
		assertEquals("My panda drinks", text(row, R.id.desc));
		assertEquals(View.VISIBLE, row.findViewById(R.id.del).getVisibility());
	}

	@Test
	public void theLanguageFilterIsSentAsLang() {
		PetshowHall hall = openHall();
		// The first load finishes before the filter is changed, so lastParams afterwards belongs
		// to the filtered reload.
		waitFor(() -> loaded(hall, 0));
		shadowOf(hall).clickMenuItem(PetshowHall.MENU_FILTER);
		// Item 1 of the filter dialog must send lang=en with act=HOTVIDEO.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> loaded(hall, 0));
		assertEquals("en", PetshowServer.lastParams.get("lang"));
		assertEquals("HOTVIDEO", PetshowServer.lastParams.get("act"));
	}

	@Test
	public void viewingAVideoCountsAHitAndListsAPostedComment() throws Exception {
		signUp("panda@example.com", "bamboo1");
		share("Ball game");
		PetshowHall hall = openHall();
		PetshowViewVideo view = openVideo(hall);
		EditText comment = (EditText) view.findViewById(R.id.comment);
		comment.setText("So cute!");
		view.findViewById(R.id.ok).performClick();
		waitFor(() -> text(view.getWindow().getDecorView(), R.id.comment_list).contains("So cute!"));
		assertEquals("", comment.getText().toString());

		// A blank comment sends nothing: lastParams must be the same map object after the click, a
		// 100 ms sleep and a looper run.
		Map<String, String> last = PetshowServer.lastParams;
		comment.setText("   ");
		view.findViewById(R.id.ok).performClick();
		Thread.sleep(100);
		idle();
		assertSame(last, PetshowServer.lastParams);

		// The refresh reloads tab 1 so its hit counter text, ending in 1/1, reflects the view
		// opened above.
		shadowOf(hall).clickMenuItem(PetshowHall.MENU_REFRESH);
		assertTrue(text(row(hall, 1), R.id.hitcnt).endsWith("1/1"));
	}

	@Test
	public void playDownloadsTheVideoAndPlaysIt() throws Exception {
		signUp("panda@example.com", "bamboo1");
		share("Yawn");
		PetshowViewVideo view = openVideo(openHall());
		view.findViewById(R.id.play).performClick();
		Intent[] started = new Intent[1];
		// The download runs off the main thread, so the started PlayVideo intent is polled for.
		waitFor(() -> (started[0] = shadowOf(view).getNextStartedActivity()) != null);
		assertEquals(PlayVideo.class.getName(), started[0].getComponent().getClassName());
		File file = new File(App.curDownloadTmpFile);
		// The temporary file must hold exactly the listed size and parse back as the one-frame
		// recording share built.
		assertEquals(App.curDownloadItem.fsize, file.length());
		VideoFile video = new VideoFile();
		video.loadUploadFile(file);
		assertEquals(1, video.mFrames.size());
	}

	@Test
	public void aDownloadCutShortIsNotKeptForTheNextPlay() throws Exception {
		signUp("panda@example.com", "bamboo1");
		share("Drink");
		PetshowViewVideo view = openVideo(openHall());
		// The network drops halfway through the video
		HttpServer cut = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// This server promises the full fsize in its header but sends half and closes, so the
		// download ends early.
		cut.createContext("/", ex -> {
			ex.sendResponseHeaders(200, view.mItem.fsize);
			ex.getResponseBody().write(new byte[view.mItem.fsize / 2]);
			ex.close();
		});
		cut.start();
		// The item's url is pointed at it, so the play button downloads from the cut server.
		view.mItem.url = "http://localhost:" + cut.getAddress().getPort() + "/";
		view.findViewById(R.id.play).performClick();
		waitFor(() -> message().equals(view.getString(R.string.downloading_fail)));
		cut.stop(0);
		// No partial file is left at the downloaded path, so a later play cannot reuse it.
		assertFalse(new File(view.getDownloadedFilePath()).exists());
	}

	@Test
	public void deleteInMyPetShowRemovesTheVideo() throws Exception {
		signUp("panda@example.com", "bamboo1");
		share("Sneeze");
		PetshowHall hall = openHall();
		row(hall, PetshowHall.TAB_MY).findViewById(R.id.del).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hall.getString(R.string.del_sure), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, TAB_MY empties, and tab 1 reloaded shows no rows either.
		waitFor(() -> list(hall, PetshowHall.TAB_MY).getAdapter().getCount() == 0);
		hall.mTabHost.setCurrentTab(1);
		waitFor(() -> loaded(hall, 1));
		assertEquals(0, list(hall, 1).getAdapter().getCount());
	}

	@Test
	public void myPetShowAsksToSignInFirst() {
		PetshowHall hall = openHall();
		hall.mTabHost.setCurrentTab(PetshowHall.TAB_MY);
		View tv = hall.mViews[PetshowHall.TAB_MY].findViewById(R.id.textview);
		// Signed out, TAB_MY's textview carries a sign-in prompt, and clicking it starts
		// PetshowLogin.
		assertEquals(hall.getString(R.string.plz_signin_first), text(hall.mViews[PetshowHall.TAB_MY], R.id.textview));
		tv.performClick();
		assertEquals(PetshowLogin.class.getName(),
				shadowOf(hall).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Success is the login screen finishing; the local user is then stored.
	 */
	void signUp(String email, String password) {
		PetshowLogin login = Robolectric.buildActivity(PetshowLogin.class).setup().get();
		login.findViewById(R.id.register).performClick();
		fill(login, email, password).findViewById(R.id.register).performClick();
		waitFor(login::isFinishing);
	}

	PetshowLogin signIn(String email, String password) {
		PetshowLogin login = Robolectric.buildActivity(PetshowLogin.class).setup().get();
		fill(login, email, password).findViewById(R.id.signin).performClick();
		return login;
	}

	PetshowLogin fill(PetshowLogin login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		return login;
	}

	/* shares a recording as Main does: saved, described in PetshowUpload, sent by the service */
	void share(String desc) throws Exception {
		// A one-frame recording on R.drawable.bg with 2000 zero audio bytes is set as the engine's
		// current video, as though just recorded.
		VideoFile video = new VideoFile();
		video.addFrame(R.drawable.bg, "Panda/Blink/001.png", 0);
		video.addAudio(new byte[2000], 0, 2000, 0);
		Main.mEngine.mVideoFile = video;
		// Main writes it to a file and starts PetshowUpload with the path in the file extra, which
		// must be deleted after a successful upload.
		main.showPetShow("upload");
		Intent intent = shadowOf(main).getNextStartedActivity();
		PetshowUpload upload = Robolectric.buildActivity(PetshowUpload.class, intent).setup().get();
		((EditText) upload.findViewById(R.id.desc)).setText(desc);
		upload.findViewById(R.id.ok).performClick();
		// Robolectric only records started services, so the test builds PetshowUploading and
		// delivers the command itself.
		Intent service = shadowOf(upload).getNextStartedService();
		Robolectric.buildService(PetshowUploading.class, service).create().startCommand(0, 1);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(intent.getStringExtra("file")).exists());
	}

	PetshowHall openHall() {
		main.findViewById(R.id.yuan).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PetshowHall.class, intent).setup().get();
	}

	PetshowViewVideo openVideo(PetshowHall hall) {
		ListView lv = list(hall, 1);
		// row waits until tab 1 has loaded, so clicking position 0 opens a real item.
		row(hall, 1);
		lv.performItemClick(null, 0, 0);
		Intent intent = shadowOf(hall).getNextStartedActivity();
		return Robolectric.buildActivity(PetshowViewVideo.class, intent).setup().get();
	}

	/* the first row of a tab, once its list has loaded */
	View row(PetshowHall hall, int tab) {
		hall.mTabHost.setCurrentTab(tab);
		waitFor(() -> loaded(hall, tab));
		ListView lv = list(hall, tab);
		// A fresh view for row 0 comes straight from the adapter, whatever the ListView has laid
		// out.
		return lv.getAdapter().getView(0, null, lv);
	}

	ListView list(PetshowHall hall, int tab) {
		return (ListView) hall.mViews[tab].findViewById(R.id.listview);
	}

	boolean loaded(PetshowHall hall, int tab) {
		return hall.mViews[tab].findViewById(R.id.textview).getVisibility() == View.GONE;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String message() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// An empty string when no dialog exists lets waitFor conditions compare without null
		// checks.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/* runs what the worker threads post until the condition holds */
	static void waitFor(BooleanSupplier condition) {
		// 250 rounds with 20 ms sleeps give about 5 s, plus looper work, before the test fails.
		for (int i = 0; i < 250; ++i) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}
}
