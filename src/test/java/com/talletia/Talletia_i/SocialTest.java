/*
 * Robolectric tests of a track's social side: its detail screen, likes, favorites, comments,
 * likers, profiles and messages. Before each test two users are registered, and the first uploads
 * a track and a photo for it through ServerRule. latest() fetches the newest track as a given
 * viewer, and detail() logs that viewer in and opens the detail screen on it. model() reads the
 * screen's record through reflection, and comment() drives the comment screen the detail opened
 * and feeds its result back.
 */
package com.talletia.Talletia_i;

import static com.talletia.Talletia_i.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.talletia.ServerRule;
import com.talletia.model.CommentModel;
import com.talletia.model.LoginModel;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.json.GetTrackListRequest;
import com.talletia.network.json.UploadPhotoRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.RoundPhotoView;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	@Rule
	public ServerRule rule = new ServerRule();
	/**
	 * Set again before every test, with ann's track as trackId.
	 */
	private LoginModel ann, bob;
	private long trackId;

	@Before
	public void annUploadsARideWithAPhoto() throws Exception {
		ann = rule.register("13800000001", "Ann");
		bob = rule.register("13800000002", "Bob");
		trackId = ServerRule.upload(ann, "coast", "Xiamen", 12000);
		// A 16 by 8 PNG in the cache directory; the avatar test later reads the same sea.png path,
		// so it relies on this step.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PhotoModel photo = new PhotoModel();
		photo.path = picture.getPath();
		photo.recordId = trackId;
		photo.description = "the sea";
		photo.timestamp = System.currentTimeMillis();
		photo.status = 1;
		ServerRule.call(client -> {
			UploadPhotoRequest request = new UploadPhotoRequest(client, 0);
			request.setToken(ann.token, null);
			request.setData(photo);
			return request;
		});
	}

	private static RecordModel latest(LoginModel viewer) {
		@SuppressWarnings("unchecked")
		ArrayList<RecordModel> tracks = (ArrayList<RecordModel>) ServerRule.call(client -> {
			GetTrackListRequest request = new GetTrackListRequest(client, 0);
			request.setToken(viewer.token, null);
			request.setData(0, 2, 0, 0, "");
			return request;
		})[1];
		return tracks.get(0);
	}

	private CyclingRecordDetailActivity detail(LoginModel viewer) {
		// The login is saved before the activity is built so it loads the track as this viewer;
		// likeState and isFavorite differ per viewer.
		SharedPreferencesTools.saveLoginInfo(RuntimeEnvironment.getApplication(), viewer);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyclingRecordDetailActivity.class);
		intent.putExtra("position", 0).putExtra("data", latest(viewer));
		CyclingRecordDetailActivity activity = Robolectric.buildActivity(CyclingRecordDetailActivity.class, intent).setup().get();
		// Either a comment list or a photo shows that the screen's own load from the server has
		// come back.
		ServerRule.await(() -> model(activity).commentList != null || model(activity).photoList.size() > 0);
		return activity;
	}

	private static RecordModel model(CyclingRecordDetailActivity activity) {
		try {
			// Reads the private mRecordModel; if that field is renamed, every test here fails with
			// an AssertionError.
			java.lang.reflect.Field field = CyclingRecordDetailActivity.class.getDeclaredField("mRecordModel");
			field.setAccessible(true);
			return (RecordModel) field.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Writes a comment on the comment screen the detail opened, and hands its result back. */
	private static void comment(CyclingRecordDetailActivity detail, String content) {
		// Takes the pending start-for-result and so consumes it; the caller must first have
		// clicked something that opens the comment screen, or reading intent fails on null.
		Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		((EditText) comment.findViewById(R.id.activity_add_comment_content)).setText(content);
		click(comment, R.id.activity_add_comment_commit_btn);
		ServerRule.await(comment::isFinishing);
		// Robolectric does not route results between activities built separately, so the comment
		// screen's result code and intent are handed to the detail by hand.
		shadowOf(detail).receiveResult(intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
	}

	private static ListView rows(Activity activity, int id) {
		// The counts and item clicks the tests use go to the ListView inside the pull-to-refresh
		// wrapper.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	@Test
	public void detailShowsStatsRoutePhotosAndHandsItsCountsBack() {
		SharedPreferencesTools.saveLoginInfo(RuntimeEnvironment.getApplication(), bob);
		// Logged in as bob, the record list is expected to hold ann's one track.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = rows(main, R.id.fragment_record_list_pull_to_refresh);
		ServerRule.await(() -> list.getCount() == 1);
		shadowOf(list).performItemClick(0);
		// Opened for a result, so the detail's result can later be handed back to main.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		CyclingRecordDetailActivity detail = Robolectric.buildActivity(CyclingRecordDetailActivity.class, open).setup().get();
		ServerRule.await(() -> model(detail).photoList.size() > 0);
		assertEquals("coast", ((TextView) detail.findViewById(R.id.layout_cycling_record_detail_header_title)).getText().toString());
		assertEquals("Ann", ((TextView) detail.findViewById(R.id.layout_cycling_record_detail_header_username)).getText().toString());
		assertEquals(1, model(detail).photoList.size());
		// After the upload, the photo's path is a URL on the local server, not the cached file.
		assertTrue(model(detail).photoList.get(0).path.startsWith("http://127.0.0.1"));
		// Three route points and two markers are expected from the route ServerRule.upload stores.
		assertEquals(3, detail.mGoogleMap.getPolylines().get(0).getPoints().size());
		assertEquals(2, detail.mGoogleMap.getMarkers().size());

		click(detail, R.id.layout_cycling_record_detail_map_clicker);
		Intent route = shadowOf(detail).getNextStartedActivity();
		assertEquals(RecordMapActivity.class.getName(), route.getComponent().getClassName());
		RecordMapActivity map = Robolectric.buildActivity(RecordMapActivity.class, route).setup().get();
		ArrayList<LatLng> points = new ArrayList<LatLng>(map.mGoogleMap.getPolylines().get(0).getPoints());
		assertEquals(24.47, points.get(2).latitude, 1e-9);
		assertEquals(24.46, map.mGoogleMap.getCameraPosition().target.latitude, 1e-6);

		detail.finish();
		// Finishing the detail and handing back its result is what updates main's row; the visit
		// count reads 1 after bob's one view.
		shadowOf(main).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		list.measure(0, 0);
		list.layout(0, 0, 320, 2000);
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.item_user_record_visit_count)).getText().toString());
	}

	@Test
	public void aReusedAvatarKeepsItsNewPictureWhenTheOldOneComesLate() throws Exception {
		File hill = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hill.png");
		try (FileOutputStream out = new FileOutputStream(hill)) {
			Bitmap.createBitmap(8, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String sea = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.png").getPath();
		RoundPhotoView row = new RoundPhotoView(RuntimeEnvironment.getApplication());
		RoundPhotoView other = new RoundPhotoView(RuntimeEnvironment.getApplication());
		// First load of sea.png; waiting for it puts the picture in the cache before the reuse
		// below.
		row.setImagePath(sea, 0, 100);
		ServerRule.await(() -> row.getDrawable() != null);
		// The row is reused for the hill, then at once for the sea again, which the cache holds.
		row.setImagePath(hill.getPath(), 0, 100);
		row.setImagePath(sea, 0, 100);
		Drawable shown = row.getDrawable();
		// A second view loading the hill gives the hill load started for row time to finish; row
		// must still show the sea drawable it took from the cache.
		other.setImagePath(hill.getPath(), 0, 100);
		ServerRule.await(() -> other.getDrawable() != null);
		assertSame(shown, row.getDrawable());
	}

	@Test
	public void likeAndFavoriteWhenLoggedInElseLogin() {
		SharedPreferencesTools.saveLoginInfo(RuntimeEnvironment.getApplication(), bob);
		CyclingRecordDetailActivity detail = detail(bob);
		// Clearing the login after the screen is open makes a like send the user to the login
		// screen for a result.
		SharedPreferencesTools.clearUserInfo(detail);
		click(detail, R.id.activity_cycling_record_detail_option_like);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// With the login back: like, unlike, then like again. The icon's drawable level follows
		// likeState, and likeCount reads 0 after the unlike and 1 after the second like.
		SharedPreferencesTools.saveLoginInfo(detail, bob);

		TextView like = (TextView) detail.findViewById(R.id.activity_cycling_record_detail_option_like);
		click(detail, R.id.activity_cycling_record_detail_option_like);
		ServerRule.await(() -> model(detail).likeState == 1);
		assertEquals(1, like.getCompoundDrawables()[0].getLevel());
		click(detail, R.id.activity_cycling_record_detail_option_like);
		ServerRule.await(() -> model(detail).likeState != 1);
		assertEquals(0, model(detail).likeCount);
		click(detail, R.id.activity_cycling_record_detail_option_like);
		ServerRule.await(() -> model(detail).likeCount == 1);

		click(detail, R.id.activity_cycling_record_detail_option_favorite);
		ServerRule.await(() -> detail.getString(R.string.do_favorite).equals(
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// The favorite is kept per viewer: bob's view of the track has it, ann's does not.
		assertEquals(1, latest(bob).isFavorite);
		assertEquals(0, latest(ann).isFavorite);
	}

	@Test
	public void commentReplyAndDeleteOnesOwnComment() {
		CyclingRecordDetailActivity bobs = detail(bob);
		click(bobs, R.id.activity_cycling_record_detail_option_comment);
		comment(bobs, "Nice ride");
		// Handing back the comment screen's result adds bob's comment to the detail's list.
		assertEquals(1, model(bobs).commentList.size());

		CyclingRecordDetailActivity anns = detail(ann);
		ListView rows = rows(anns, R.id.activity_cycling_record_detail_photo_pull_to_refresh_list);
		// The list mixes comment rows with other items, so the first CommentModel is searched for;
		// if none exists the loop runs past the end and getItemAtPosition fails.
		int position = 0;
		while (!(rows.getItemAtPosition(position) instanceof CommentModel)) {
			position++;
		}
		shadowOf(rows).performItemClick(position);
		// peek leaves the start pending for comment() to take; the reply carries the uid of the
		// comment's author.
		Intent reply = shadowOf(anns).peekNextStartedActivityForResult().intent;
		assertEquals(bob.userinfo.uid, reply.getIntExtra("reply_uid", 0));
		comment(anns, "Thanks");
		// The reply is first in the list, newest first, and the count covers both comments: 2.
		assertEquals("Bob", model(anns).commentList.get(0).replyUsername);
		assertEquals(2, model(anns).commentCount);

		bobs = detail(bob);
		rows = rows(bobs, R.id.activity_cycling_record_detail_photo_pull_to_refresh_list);
		// Finds bob's own comment; if none is found, position ends at getCount().
		for (position = 0; position < rows.getCount(); position++) {
			if (rows.getItemAtPosition(position) instanceof CommentModel
					&& ((CommentModel) rows.getItemAtPosition(position)).uid == bob.userinfo.uid) {
				break;
			}
		}
		// Clicking one's own comment opens a confirmation whose positive button deletes it.
		shadowOf(rows).performItemClick(position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// bobs is reassigned above, so the lambda needs this effectively final copy.
		CyclingRecordDetailActivity deleting = bobs;
		ServerRule.await(() -> model(deleting).commentList.size() == 1);
		// A fresh detail confirms the server kept only ann's reply.
		assertEquals("Thanks", model(detail(bob)).commentList.get(0).content);
	}

	@Test
	public void whoLikedLeadsToAProfileWithRecordsFavoritesAndAchievements() {
		// Eight likes: bob first, then ann, then six riders registered with numbers ending 3 to 8.
		ServerRule.like(bob, trackId);
		ServerRule.like(ann, trackId);
		for (int i = 3; i <= 8; i++) {
			ServerRule.like(rule.register("1380000000" + i, "Rider" + i), trackId);
		}
		CyclingRecordDetailActivity detail = detail(bob);
		assertEquals("8", ((TextView) detail.findViewById(R.id.layout_cycling_record_detail_header_liked_count)).getText().toString());
		click(detail, R.id.layout_cycling_record_detail_header_liked_more);
		Intent likers = shadowOf(detail).getNextStartedActivity();
		TrackLikeActivity likes = Robolectric.buildActivity(TrackLikeActivity.class, likers).setup().get();
		android.widget.GridView list = (android.widget.GridView) likes.findViewById(R.id.activity_track_like_list);
		ServerRule.await(() -> list.getCount() == 8);
		// Item 0 is expected to be bob, who liked first.
		shadowOf(list).performItemClick(0);
		Intent profile = shadowOf(likes).getNextStartedActivity();
		assertEquals("Bob", ((UserInfoModel) profile.getParcelableExtra("userinfo")).name);

		Intent annsProfile = new Intent(detail, UserProfileActivity.class).putExtra("userinfo", latest(ann).user);
		UserProfileActivity anns = Robolectric.buildActivity(UserProfileActivity.class, annsProfile).setup().get();
		// findViewById returns null until the profile's record list has built a row, so the wait
		// is on the view itself.
		ServerRule.await(() -> ((TextView) anns.findViewById(R.id.item_user_record_title)) != null);
		assertEquals("coast", ((TextView) anns.findViewById(R.id.item_user_record_title)).getText().toString());
		android.widget.TabHost tabs = (android.widget.TabHost) anns.findViewById(R.id.activity_user_profile_tabhost);
		// Tab 2 holds the achievement views read below; idling lets the tab switch run before the
		// wait.
		tabs.setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		TextView distance = (TextView) anns.findViewById(R.id.fragment_achievement_distance_value);
		// The 12000 given to the upload is shown as 12.0.
		ServerRule.await(() -> "12.0".equals(distance.getText().toString()));
		assertEquals("38", ((TextView) anns.findViewById(R.id.fragment_achievement_distance_milestone_value)).getText().toString());
		assertEquals("72.0", ((TextView) anns.findViewById(R.id.fragment_achievement_average_speed_value)).getText().toString());
	}

	@Test
	public void messagesListCommentsAndLikesNewestFirstAndOpenTheTrack() {
		CyclingRecordDetailActivity detail = detail(bob);
		// Bob's like and then his comment give ann two messages; the comment, made last, is
		// expected first.
		click(detail, R.id.activity_cycling_record_detail_option_like);
		ServerRule.await(() -> model(detail).likeState == 1);
		click(detail, R.id.activity_cycling_record_detail_option_comment);
		comment(detail, "Nice ride");

		// Saved through the detail's context; main then opens as ann, the track's owner.
		SharedPreferencesTools.saveLoginInfo(detail, ann);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.activity_main_menu_message);
		ListView rows = rows(main, R.id.fragment_message_pull_to_refresh);
		ServerRule.await(() -> rows.getCount() == 2);
		rows.measure(0, 0);
		rows.layout(0, 0, 320, 2000);
		TextView first = (TextView) rows.getChildAt(0).findViewById(R.id.item_message_content);
		assertEquals("Nice ride", first.getText().toString());
		TextView second = (TextView) rows.getChildAt(1).findViewById(R.id.item_message_content);
		assertEquals(main.getString(R.string.like_value, "Bob"), second.getText().toString());

		shadowOf(rows).performItemClick(0);
		Intent open = shadowOf(main).getNextStartedActivity();
		// The track id travels as a String extra, so it is compared as a String.
		assertEquals(String.valueOf(trackId), open.getStringExtra("trackId"));
		CyclingRecordDetailActivity opened = Robolectric.buildActivity(CyclingRecordDetailActivity.class, open).setup().get();
		ServerRule.await(() -> "coast".equals(model(opened).title));
	}
}
