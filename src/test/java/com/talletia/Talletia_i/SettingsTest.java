/*
 * Robolectric tests of the settings, about, feedback and lease screens against the server held by
 * ServerRule. Each test instance copies the server's data files into a fresh temporary directory
 * and keeps it in sData. A test can then rewrite a file there to change what the server answers,
 * as the update test does with the latest-version file.
 */
package com.talletia.Talletia_i;

import static com.talletia.Talletia_i.Screens.pull;
import static com.talletia.Talletia_i.Screens.text;
import static com.talletia.Talletia_i.Screens.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.ServerRule;
import com.talletia.model.LoginModel;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Static so a test can reach the directory that data() makes while the rule field is
	 * initialized; it is set again for each test instance.
	 */
	public static File sData;
	@Rule
	public ServerRule rule = new ServerRule(data());

	/** A copy of the operator's data files, to set another latest version in. */
	private static File data() {
		try {
			sData = Files.createTempDirectory("talletia-data").toFile();
			for (File file : new File("stubs/server/data").listFiles()) {
				Files.copy(file.toPath(), new File(sData, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return sData;
		} catch (java.io.IOException e) {
			// A field initializer cannot throw the checked IOException, so it is rethrown as an
			// AssertionError that fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void cacheIsShownAndCleared() throws Exception {
		// Mode 0 writes a private file of 3000 bytes into the files directory; the screen is
		// expected to show it as 2k, about 2.93 KiB, and after clearing the directory must be
		// empty.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("f1-cover.jpg", 0)) {
			out.write(new byte[3000]);
		}
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ServerRule.await(() -> "2k".equals(text(settings, R.id.activity_settings_cache_size)));
		// Clicking clear opens a confirmation, and its positive button starts the clearing.
		settings.findViewById(R.id.activity_settings_clear_cache).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast(settings, R.string.done_clear_cache);
		assertEquals(settings.getString(R.string.cache_empty), text(settings, R.id.activity_settings_cache_size));
		assertEquals(0, settings.getFilesDir().list().length);
	}

	@Test
	public void aNewerVersionDownloadsButAFileNotSignedLikeTheAppFailsWhileTheSameVersionIsLatest() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.activity_settings_check_update).performClick();
		// The instanceof check keeps the cast from failing while there is no dialog yet, or the
		// latest one is of another kind.
		ServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "Version 2.0: faster lists."
				.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast(settings, R.string.update_failed);
		// The failed download starts no further activity.
		assertEquals(null, shadowOf(settings).getNextStartedActivity());

		// The served file now carries version_code 1, so the next check is expected to report the
		// app as already on the latest version.
		Files.write(new File(sData, "app-version.json").toPath(),
				"{\"version_code\": 1, \"message\": \"same\", \"file\": \"talletia-2.apk\"}".getBytes());
		settings.findViewById(R.id.activity_settings_check_update).performClick();
		awaitToast(settings, R.string.already_latest_version);
	}

	@Test
	public void aboutShowsTheAppsVersion() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.activity_settings_about).performClick();
		Intent about = shadowOf(settings).getNextStartedActivity();
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about screen formats the version name, here 1.0, into current_version_value.
		assertEquals(aboutScreen.getString(R.string.current_version_value, "1.0"), text(aboutScreen, R.id.activity_about_version));
	}

	@Test
	public void feedbackRepliesShowInTheConversationAndAPullStopsItsSpinner() {
		// visible() attaches the window so the synthetic touches from pull reach the list.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().visible().get();
		EditText content = (EditText) feedback.findViewById(R.id.activity_feedback_content);
		// The send button starts disabled while the content is empty.
		assertTrue(!feedback.findViewById(R.id.activity_feedback_send_btn).isEnabled());
		for (String reply : new String[] { "The map is slow", "Thanks!" }) {
			content.setText(reply);
			feedback.findViewById(R.id.activity_feedback_send_btn).performClick();
		}
		PullToRefreshListView list = (PullToRefreshListView) feedback.findViewById(R.id.activity_feedback_list);
		pull(list, 300, 50);
		// The child at index 2 of the pull-to-refresh view is expected to be its spinner: showing
		// right after the pull, and gone once the main looper runs what the refresh posted.
		View loading = list.getChildAt(2);
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, loading.getVisibility());
		ListView rows = list.getRefreshableView();
		// Measuring and laying out the list is what makes it build row views; without it
		// getChildAt returns null.
		rows.measure(0, 0);
		rows.layout(0, 0, 320, 2000);
		assertEquals(2, rows.getCount());
		// text() finds the first matching view, which is in the first row, so replies are listed
		// in the order they were sent.
		assertEquals("The map is slow", text(feedback, R.id.item_feedback_reply_content));
		assertEquals(feedback.getString(R.string.format_time_friendly_right_now),
				((TextView) rows.getChildAt(0).findViewById(R.id.item_feedback_reply_ctime)).getText().toString());

		// A fresh activity still shows both replies, so they outlive the screen that sent them.
		FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals(2, ((PullToRefreshListView) again.findViewById(R.id.activity_feedback_list)).getRefreshableView().getCount());
	}

	@Test
	public void leaseShowsTheDockAndUnlocksThroughTheDockSystem() {
		LoginModel ann = rule.register("13800000001", "Ann");
		// The code [12-3] is split at the dash into box 12 and pillar 3.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeaseActivity.class).putExtra("code", "[12-3]");
		LeaseActivity lease = Robolectric.buildActivity(LeaseActivity.class, intent).setup().get();
		assertEquals("12", text(lease, R.id.activity_lease_mar_box_no));
		assertEquals("3", text(lease, R.id.activity_lease_mar_pillar));
		((EditText) lease.findViewById(R.id.activity_lease_phone)).setText("1380000000");
		// Ten digits, one short of the registered 11-digit number, are refused with the toast
		// checked below.
		lease.findViewById(R.id.unlock).performClick();
		assertEquals("手机号格式不对", ShadowToast.getTextOfLatestToast());
		((EditText) lease.findViewById(R.id.activity_lease_phone)).setText("13800000001");
		// With the phone right, an empty password is what is refused next, so the phone is checked
		// first.
		lease.findViewById(R.id.unlock).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) lease.findViewById(R.id.activity_lease_password)).setText("secret");
		lease.findViewById(R.id.unlock).performClick();
		// The server logs the lease it received, with box, pillar and phone, ending in 0.
		ServerRule.await(() -> rule.server.log().contains("lease box 12 pillar 3 for 13800000001: 0"));
		ServerRule.await(() -> !ShadowDialog.getLatestDialog().isShowing());

		LeaseActivity none = Robolectric.buildActivity(LeaseActivity.class).setup().get();
		// Without a code extra the screen toasts parameter_error and finishes at once.
		assertEquals(none.getString(R.string.parameter_error), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
		// A code with no dash, [123], is refused the same way; the copied intent changes only the
		// code.
		LeaseActivity dashless = Robolectric.buildActivity(LeaseActivity.class, new Intent(intent).putExtra("code", "[123]")).setup().get();
		assertTrue(dashless.isFinishing());
	}
}
