/*
 * Runs rides end to end against the test server. It covers a live recording driven by simulated
 * GPS positions, the editor that saves and uploads an ended ride, the sync service retrying and
 * ordering uploads, and the record list that opens, edits, syncs and deletes rides. Helpers feed
 * positions, write an ended ride straight into the location table, read tracks back through
 * ServerRule.call, and read titles off the list. Off-thread results are polled with
 * ServerRule.await, and queued service work is run through host.runStartedServices.
 */
package com.talletia.Talletia_i;

import static com.talletia.Talletia_i.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talletia.Host;
import com.talletia.ServerRule;
import com.talletia.db.Constants;
import com.talletia.model.LoginModel;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.json.GetTrackListRequest;
import com.talletia.service.TalletiaCyclingService;
import com.talletia.service.TalletiaSyncService;
import com.talletia.tools.SharedPreferencesTools;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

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
public class RideTest {
	@Rule
	public ServerRule rule = new ServerRule();
	/**
	 * The locale test builds a second Host to start the sync service afresh.
	 */
	private final Host host = new Host();
	private final LocationManager mLocationManager = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(android.content.Context.LOCATION_SERVICE);
	/**
	 * This is the clock for simulated positions; each fix call moves it 6 s on, so no two
	 * positions share a timestamp.
	 */
	private long mFixTime = System.currentTimeMillis();

	/**
	 * Feeds one GPS position with 5 m accuracy, then idles the main looper so listeners run before
	 * the caller asserts. Time is in milliseconds and elapsed realtime in nanoseconds, so 6000 ms
	 * becomes 6,000,000,000 ns.
	 */
	private void fix(double lat, double lon, float metresPerSecond) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(metresPerSecond);
		location.setAccuracy(5);
		location.setTime(mFixTime += 6000);
		location.setElapsedRealtimeNanos(mFixTime * 1000000L);
		shadowOf(mLocationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the location rows stored for one track id, showing which positions were recorded.
	 */
	private static int locationRows(long trackId) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Constants.Location.URI, null,
				"track_id=?", new String[] { String.valueOf(trackId) }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Clicks a button of the newest AlertDialog, then idles so the click's handlers run.
	 */
	private static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a 16×12 JPEG into the cache directory. A file of the same name is overwritten, which
	 * the locale test uses to recreate a deleted photo.
	 */
	private static File picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void rideRecordsFixesPausesTakesAPhotoSurvivesLeavingAndEndsInTheEditor() throws Exception {
		// The camera flow writes under external storage, so storage is reported as mounted before
		// the ride starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.mediaStore();
		// GPS starts disabled, so the first start press must bring up the enable-GPS dialog.
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TalletiaCyclingService service = host.service(TalletiaCyclingService.class);
		CyclingActivity ride = Robolectric.buildActivity(CyclingActivity.class).setup().visible().get();

		// Before a ride is running, the camera button only shows a toast.
		ride.findViewById(R.id.activity_cycling_camera_btn).performClick();
		assertEquals(ride.getString(R.string.start_riding_first), ShadowToast.getTextOfLatestToast());
		ride.findViewById(R.id.activity_cycling_start_riding_btn).performClick();
		assertEquals(ride.getString(R.string.message_enable_gps),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

		// With GPS on, a position at the start point is known before the start press.
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(24.4500, 118.0800, 5);
		ride.findViewById(R.id.activity_cycling_start_riding_btn).performClick();
		// Starting shows a countdown from 5. Six seconds of looper time run it out, and the
		// service must then show a foreground notification that leads back to CyclingActivity.
		assertEquals("5", text(ride, R.id.activity_cycling_count_down_view));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(CyclingActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Four positions, each 0.001° of latitude further north, at 5 m/s. A thousandth of a
		// degree of latitude is about 111 m, so the distance is about 445 m from the start point
		// or 333 m from the first new position; both display as 0.4.
		for (int i = 1; i <= 4; i++) {
			fix(24.4500 + i * 0.001, 118.0800, 5);
		}
		assertEquals("0.4", text(ride, R.id.layout_cycling_data_panel_normal_distance_value));
		assertEquals(View.GONE, ride.findViewById(R.id.layout_cycling_data_panel_normal_pause).getVisibility());
		// The earliest stored location gives the id of the track being recorded.
		Cursor cursor = ride.getContentResolver().query(Constants.Location.URI, null, null, null, "timestamp asc");
		cursor.moveToFirst();
		long trackId = cursor.getLong(cursor.getColumnIndex("track_id"));
		cursor.close();
		int rows = locationRows(trackId);

		// At 0.5 m/s the pause marker appears. The two slow positions add only one row between
		// them, and going back to 5 m/s hides the marker again.
		fix(24.4545, 118.0800, 0.5f);
		assertEquals(View.VISIBLE, ride.findViewById(R.id.layout_cycling_data_panel_normal_pause).getVisibility());
		fix(24.4550, 118.0800, 0.5f);
		assertEquals(rows + 1, locationRows(trackId));
		fix(24.4560, 118.0800, 5);
		assertEquals(View.GONE, ride.findViewById(R.id.layout_cycling_data_panel_normal_pause).getVisibility());
		// Polls until the elapsed-time panel leaves 00:00:00 instead of reading it once.
		ServerRule.await(() -> !"00:00:00".equals(text(ride, R.id.layout_cycling_data_panel_normal_time_value)));

		// Once the ride is running, the camera button starts an image capture for result.
		ride.findViewById(R.id.activity_cycling_camera_btn).performClick();
		Intent camera = shadowOf(ride).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// No camera writes the shot, so a real JPEG replaces the single entry the activity put in
		// the Talletia directory; list()[0] relies on that entry being there.
		File shot = new File(Environment.getExternalStorageDirectory(), "Talletia");
		picture("x.jpg").renameTo(new File(shot, shot.list()[0]));
		// Results are handed between separately built activities by hand. The capture result opens
		// the photo add screen, whose saved result goes back to the ride.
		shadowOf(ride).receiveResult(camera, Activity.RESULT_OK, null);
		Intent add = shadowOf(ride).getNextStartedActivityForResult().intent;
		CyclingPhotoAddActivity adding = Robolectric.buildActivity(CyclingPhotoAddActivity.class, add).setup().get();
		((EditText) adding.findViewById(R.id.activity_cycling_photo_add_description)).setText("the bridge");
		adding.findViewById(R.id.activity_cycling_photo_add_save).performClick();
		shadowOf(ride).receiveResult(add, shadowOf(adding).getResultCode(), shadowOf(adding).getResultIntent());

		Robolectric.buildActivity(CyclingActivity.class).get();
		// Finishing the ride screen and building a fresh one shows the ride carries on: the start
		// button stays hidden, the map polyline holds one point per stored location, and the
		// distance is unchanged.
		ride.finish();
		CyclingActivity back = Robolectric.buildActivity(CyclingActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, back.findViewById(R.id.activity_cycling_start_riding_btn).getVisibility());
		assertEquals(locationRows(trackId), back.mGoogleMap.getPolylines().get(0).getPoints().size());
		assertEquals("0.4", text(back, R.id.layout_cycling_data_panel_normal_distance_value));

		// Back on a running ride asks for confirmation; the positive button ends the ride and
		// opens the editor with the record in the data extra.
		back.onBackPressed();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent edit = shadowOf(back).getNextStartedActivity();
		assertEquals(CyclingRecordEditActivity.class.getName(), edit.getComponent().getClassName());
		RecordModel record = edit.getParcelableExtra("data");
		assertEquals(trackId, record.id);
		// Over 300 m fits the 333 to 445 m above. The panel must equal distance/1000 to one
		// decimal; for example, 445 becomes 0.4.
		assertTrue(record.distance > 300);
		assertEquals(text(back, R.id.layout_cycling_data_panel_normal_distance_value),
				String.format(java.util.Locale.getDefault(), "%.1f", record.distance / 1000f));
		assertEquals(1, record.photoList.size());
		assertTrue(new File(record.photoList.get(0).path).exists());
	}

	/** Ends a ride of three fixes with a photo, as CyclingActivity hands it to the editor. */
	private Intent endedRide() throws Exception {
		// Timestamps start ten minutes ago: three positions 6 s and 0.001° apart, an end 600000 ms
		// (600 s) later to match duration 600, and a photo one minute in.
		long id = System.currentTimeMillis() - 600000;
		for (int i = 0; i < 3; i++) {
			ContentValues values = new ContentValues();
			values.put("lat", 24.45 + i * 0.001);
			values.put("lon", 118.08);
			values.put("track_id", id);
			values.put("timestamp", id + i * 6000);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Constants.Location.URI, values);
		}
		RecordModel record = new RecordModel();
		record.id = record.timestamp = id;
		record.timestamp2 = id + 600000;
		record.distance = 222;
		record.duration = 600;
		record.maxSpeed = 18;
		record.from = 1;
		record.user = new UserInfoModel();
		record.photoList = new ArrayList<PhotoModel>();
		PhotoModel photo = new PhotoModel();
		photo.path = picture("bridge.jpg").getPath();
		photo.timestamp = id + 60000;
		photo.description = "the bridge";
		record.photoList.add(photo);
		return new Intent(RuntimeEnvironment.getApplication(), CyclingRecordEditActivity.class)
				.setAction("Talletia_i.Action.Track.Create").putExtra("data", record);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<RecordModel> tracksOf(LoginModel user) {
		// Asks the server for this user's tracks with the user's token; element 1 of the call's
		// result is read as the track list.
		return (ArrayList<RecordModel>) ServerRule.call(client -> {
			GetTrackListRequest request = new GetTrackListRequest(client, 0);
			request.setToken(user.token, null);
			request.setData(user.userinfo.uid, 0, 0, 0, "");
			return request;
		})[1];
	}

	private static RecordModel detailOf(long id) {
		// Asks for one track's detail without a token; element 1 is read as the record with its
		// photo list.
		return (RecordModel) ServerRule.call(client -> {
			com.talletia.network.json.GetTrackDetailRequest request = new com.talletia.network.json.GetTrackDetailRequest(client, 0);
			request.setData(id);
			return request;
		})[1];
	}

	@Test
	public void savedRideAsksForALoginThenUploadsWithItsPhotoOnWifi() throws Exception {
		CyclingRecordEditActivity editor = Robolectric.buildActivity(CyclingRecordEditActivity.class, endedRide()).setup().visible().get();
		android.widget.ListView rows = (android.widget.ListView) editor.findViewById(R.id.activity_cycling_record_edit_photo_list);
		// The list is measured and laid out by hand, 4000 px tall so every row is created; row 2
		// holds the photo controls clicked here.
		rows.measure(0, 0);
		rows.layout(0, 0, 320, 4000);
		rows.getChildAt(2).findViewById(R.id.item_cycling_record_edit_photo).performClick();
		// Item 1 of the photo dialog opens the gallery, and its result is a file URI to a new
		// JPEG.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("sea.jpg"))));
		// A height one pixel different from the last layout changes the bounds, so the list lays
		// out its rows again.
		rows.layout(0, 0, 320, 4001);
		rows.getChildAt(2).findViewById(R.id.item_cycling_record_edit_photo_timestamp).performClick();
		AlertDialog wheel = (AlertDialog) ShadowDialog.getLatestDialog();
		com.talletia.view.wheel.DateTimeWheelView time = (com.talletia.view.wheel.DateTimeWheelView) shadowOf(wheel).getView();
		// The wheel is set to a fixed instant. After confirming, the row must show that instant as
		// yyyy-MM-dd HH:mm in the default locale and time zone.
		time.setTime(1700000000000L);
		wheel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		rows.measure(0, 0);
		rows.layout(0, 0, 320, 4000);
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(1700000000000L),
				((TextView) rows.getChildAt(2).findViewById(R.id.item_cycling_record_edit_photo_timestamp)).getText().toString());
		// Saving with an empty title only shows a toast. With a title but no stored login, saving
		// asks for a login tagged as coming from the editor.
		editor.findViewById(R.id.content_title_right_btn).performClick();
		assertEquals(editor.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.layout_cycling_record_edit_header_title)).setText("Bridge loop");
		editor.findViewById(R.id.content_title_right_btn).performClick();
		Intent login = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("edit", login.getStringExtra("from"));

		// The login screen is not run. The registered user is stored directly and RESULT_OK is
		// handed back, which finishes the editor and queues the upload.
		LoginModel ann = rule.register("13800000001", "Ann");
		SharedPreferencesTools.saveLoginInfo(editor, ann);
		shadowOf(editor).receiveResult(login, Activity.RESULT_OK, null);
		assertTrue(editor.isFinishing());
		host.runStartedServices();
		// Without Wi-Fi the upload waits: a toast says so, and the server has no track yet.
		assertEquals(editor.getString(R.string.sync_when_wifi_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(0, tracksOf(ann).size());

		host.connectWifi();
		// On Wi-Fi the track appears with an http cover and two photos, the first still described.
		// Its title and distance are the ones that were saved.
		ServerRule.await(() -> tracksOf(ann).size() == 1 && tracksOf(ann).get(0).cover.startsWith("http"));
		ServerRule.await(() -> detailOf(tracksOf(ann).get(0).id).photoList.size() == 2);
		assertEquals("the bridge", detailOf(tracksOf(ann).get(0).id).photoList.get(0).description);
		RecordModel uploaded = tracksOf(ann).get(0);
		assertEquals("Bridge loop", uploaded.title);
		assertEquals(222, uploaded.distance);
		Cursor left = editor.getContentResolver().query(Constants.Track.URI, null, null, null, null);
		// The local Track table must empty after the upload; the same cursor is requeried on every
		// poll.
		ServerRule.await(() -> { left.requery(); return left.getCount() == 0; });
		left.close();
	}

	@Test
	public void aFailedUploadKeepsTheRecordForTheNextTry() throws Exception {
		LoginModel ann = rule.register("13800000001", "Ann");
		String token = ann.token;
		// The stored token is swapped so the first upload is refused; the real token is kept for
		// later.
		ann.token = "expired";
		SharedPreferencesTools.saveLoginInfo(RuntimeEnvironment.getApplication(), ann);
		// Service and Wi-Fi are up before saving, so the save goes straight to an upload attempt.
		host.service(TalletiaSyncService.class);
		host.connectWifi();
		CyclingRecordEditActivity editor = Robolectric.buildActivity(CyclingRecordEditActivity.class, endedRide()).setup().get();
		((EditText) editor.findViewById(R.id.layout_cycling_record_edit_header_title)).setText("Bridge loop");
		editor.findViewById(R.id.content_title_right_btn).performClick();
		host.runStartedServices();
		ServerRule.await(() -> editor.getString(R.string.login_expired).equals(ShadowToast.getTextOfLatestToast()));
		// The refused record stays as a type 4 row with status 1.
		Cursor kept = editor.getContentResolver().query(Constants.Track.URI, null, "type=4", null, null);
		assertEquals(1, kept.getCount());
		kept.moveToFirst();
		assertEquals(1, kept.getInt(kept.getColumnIndex("status")));
		kept.close();

		// With its login back the ride goes up but its photo, whose file has gone, doesn't: my
		// records still list the ride.
		ann.token = token;
		SharedPreferencesTools.saveLoginInfo(editor, ann);
		// The photo file is removed so only the ride can go up on the retry.
		new File(editor.getCacheDir(), "bridge.jpg").delete();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		android.widget.ListView rows = myRecords(main);
		ServerRule.await(() -> "Bridge loop".equals(titles(rows)));
		rows.measure(0, 0);
		rows.layout(0, 0, 320, 4000);
		// The row's sync option starts the upload again.
		rows.getChildAt(0).findViewById(R.id.item_user_record_option_sync).performClick();
		host.runStartedServices();
		Cursor uploaded = editor.getContentResolver().query(Constants.Track.URI, null, "status=0", null, null);
		// The awaited state is one local row with status 0 alongside one track on the server.
		ServerRule.await(() -> { uploaded.requery(); return uploaded.getCount() == 1 && tracksOf(ann).size() == 1; });
		uploaded.close();
		android.widget.ListView again = myRecords(main);
		ServerRule.await(() -> "Bridge loop".equals(titles(again)));

		// Started again in a language with other digits, the service takes the photo up too.
		picture("bridge.jpg");
		java.util.Locale language = java.util.Locale.getDefault();
		// ar-EG formats numbers with Arabic-Indic digits. The default locale is restored in
		// finally so later tests keep theirs.
		java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG"));
		try {
			// The old service is destroyed and one from a new Host is started with Wi-Fi up, so
			// the sync runs afresh.
			host.service(TalletiaSyncService.class).onDestroy();
			Host restarted = new Host();
			restarted.service(TalletiaSyncService.class);
			restarted.connectWifi();
			ServerRule.await(() -> detailOf(tracksOf(ann).get(0).id).photoList.size() == 1);
		} finally {
			java.util.Locale.setDefault(language);
		}
	}

	@Test
	public void anEditQueuedWhileARideGoesUpWaitsItsTurn() throws Exception {
		LoginModel ann = rule.register("13800000001", "Ann");
		SharedPreferencesTools.saveLoginInfo(RuntimeEnvironment.getApplication(), ann);
		// Puts a track titled coast on the server before the app starts, as the target of the edit
		// below.
		ServerRule.upload(ann, "coast", "Xiamen", 12000);
		host.service(TalletiaSyncService.class);
		host.connectWifi();
		CyclingRecordEditActivity ride = Robolectric.buildActivity(CyclingRecordEditActivity.class, endedRide()).setup().get();
		((EditText) ride.findViewById(R.id.layout_cycling_record_edit_header_title)).setText("Bridge loop");
		ride.findViewById(R.id.content_title_right_btn).performClick();
		// The edit carries the server's first listed track; renameCoast waits until the editor
		// shows coast.
		Intent edit = new Intent(ride, CyclingRecordEditActivity.class).setAction("Talletia_i.Action.Track.Edit")
				.putExtra("data", tracksOf(ann).get(0));
		renameCoast(edit);
		// The edit's lower id reaches the service while the ride is on its way up.
		host.runStartedServices();
		// Titles are sorted before joining, so upload order doesn't matter; in String order the
		// capital B of Bridge sorts before the lowercase c.
		ServerRule.await(() -> tracksOf(ann).stream().map(t -> t.title).sorted().collect(java.util.stream.Collectors.joining(","))
				.equals("Bridge loop,coast road"));
	}

	/** The editor opened on the "coast" track: its title becomes "coast road", then save. */
	private static void renameCoast(Intent edit) {
		CyclingRecordEditActivity editing = Robolectric.buildActivity(CyclingRecordEditActivity.class, edit).setup().get();
		EditText title = (EditText) editing.findViewById(R.id.layout_cycling_record_edit_header_title);
		// Waits until the editor shows the loaded title before typing, so the new title replaces
		// it.
		ServerRule.await(() -> "coast".equals(title.getText().toString()));
		title.setText("coast road");
		editing.findViewById(R.id.content_title_right_btn).performClick();
	}

	private static android.widget.ListView myRecords(MainActivity main) {
		// Clicks the records menu and idles the main looper, then returns the ListView inside the
		// pull-to-refresh view. Tests call this again after changes to get the list shown anew.
		main.findViewById(R.id.activity_main_menu_record).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ((com.talletia.view.pullToRefresh.PullToRefreshListView) main
				.findViewById(R.id.fragment_record_list_pull_to_refresh)).getRefreshableView();
	}

	private static String titles(android.widget.ListView rows) {
		StringBuilder titles = new StringBuilder();
		// Only RecordModel items count, so other items are skipped. Titles are space-joined and
		// trimmed, which gives an empty string when there are no rides.
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItemAtPosition(i);
			if (item instanceof RecordModel) {
				titles.append(((RecordModel) item).title).append(' ');
			}
		}
		return titles.toString().trim();
	}

	@Test
	public void myRecordsListLocalAndUploadedRidesToOpenEditAndDelete() throws Exception {
		LoginModel ann = rule.register("13800000001", "Ann");
		SharedPreferencesTools.saveLoginInfo(RuntimeEnvironment.getApplication(), ann);
		ServerRule.upload(ann, "coast", "Xiamen", 12000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		android.widget.ListView rows = myRecords(main);
		ServerRule.await(() -> "coast".equals(titles(rows)));
		// Clicking a row opens that ride's detail screen.
		shadowOf(rows).performItemClick(0);
		assertEquals(CyclingRecordDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		rows.measure(0, 0);
		rows.layout(0, 0, 320, 4000);
		// The row's edit option starts the editor for result with the Edit action.
		rows.getChildAt(0).findViewById(R.id.item_user_record_option_edit).performClick();
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("Talletia_i.Action.Track.Edit", edit.getAction());
		renameCoast(edit);
		host.runStartedServices();
		host.connectWifi();
		ServerRule.await(() -> "coast road".equals(tracksOf(ann).get(0).title));

		// With the login cleared, saving a new ride asks for a login. Cancelling it leaves the
		// ride only in the local table.
		SharedPreferencesTools.clearUserInfo(main);
		CyclingRecordEditActivity editor = Robolectric.buildActivity(CyclingRecordEditActivity.class, endedRide()).setup().get();
		((EditText) editor.findViewById(R.id.layout_cycling_record_edit_header_title)).setText("Bridge loop");
		editor.findViewById(R.id.content_title_right_btn).performClick();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		SharedPreferencesTools.saveLoginInfo(main, ann);
		android.widget.ListView saved = myRecords(main);
		// The uploaded ride lists first and the local one second.
		ServerRule.await(() -> "coast road Bridge loop".equals(titles(saved)));
		saved.measure(0, 0);
		saved.layout(0, 0, 320, 4000);
		// Its editor gets the record as Android hands it on, through a parcel, and edits its row.
		saved.getChildAt(1).findViewById(R.id.item_user_record_option_edit).performClick();
		// The intent is written to a Parcel and read back, so the editor gets a RecordModel
		// rebuilt from the parcel rather than the list's own object.
		android.os.Parcel parcel = android.os.Parcel.obtain();
		shadowOf(main).getNextStartedActivityForResult().intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Robolectric.buildActivity(CyclingRecordEditActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get()
				.findViewById(R.id.content_title_right_btn).performClick();
		// Saving the local ride again updates its row, so there is still exactly one type 4 row.
		Cursor edited = main.getContentResolver().query(Constants.Track.URI, null, "type=4", null, null);
		assertEquals(1, edited.getCount());
		edited.close();
		// Syncing row 1 uploads that ride; afterwards the server holds both rides and no local
		// rows remain.
		saved.getChildAt(1).findViewById(R.id.item_user_record_option_sync).performClick();
		host.runStartedServices();
		ServerRule.await(() -> tracksOf(ann).size() == 2);
		Cursor left = main.getContentResolver().query(Constants.Track.URI, null, null, null, null);
		ServerRule.await(() -> { left.requery(); return left.getCount() == 0; });
		left.close();

		android.widget.ListView mine = myRecords(main);
		ServerRule.await(() -> "Bridge loop coast road".equals(titles(mine)));
		// Rows are deleted from last to first, so the index of the row still to delete never
		// shifts. remaining copies row because the lambda needs an effectively final value.
		for (int row = 1; row >= 0; row--) {
			mine.measure(0, 0);
			mine.layout(0, 0, 320, 4000);
			mine.getChildAt(row).findViewById(R.id.item_user_record_option_delete).performClick();
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			int remaining = row;
			ServerRule.await(() -> mine.getCount() == remaining);
		}
		// Both deletes must reach the server as well as the local table.
		assertEquals(0, tracksOf(ann).size());
		Cursor local = main.getContentResolver().query(Constants.Track.URI, null, null, null, null);
		assertEquals(0, local.getCount());
		local.close();
	}
}
