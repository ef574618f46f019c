/*
 * Robolectric tests of the app's Bluetooth LE link to a watch, run against the StandInWatch built
 * before each test with the BLE feature and adapter turned on. connect() saves the watch as bound,
 * starts the connecting service, runs the started services through host, waits for a connected
 * broadcast and returns the service's binder; most tests start from it. broadcastConnected() reads
 * the newest connect-state broadcast, which is how every test tells the link's state. The tests
 * cover binding, settings, ride sync, user data, notifications, riding and firmware updates.
 */
package com.talletia.Talletia_i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talletia.Host;
import com.talletia.ServerRule;
import com.talletia.service.TalletiaNotificationListenerService;
import com.talletia.service.TalletiaWatchConnectingService;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.watch.StandInWatch;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	@Rule
	public ServerRule rule = new ServerRule();
	private final Host host = new Host();
	private StandInWatch watch;

	@Before
	public void aPhoneWithBluetoothLeAndAWatchNearby() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Version 1 and name 1.0: the settings screen shows 1.0, a finished update leaves
		// versionCode 2, and a cancelled one keeps 1.
		watch = new StandInWatch("C0:FF:EE:00:00:01", "Talletia Watch", 1, "1.0");
	}

	/**
	 * Walks the broadcasts from the newest back, so only the latest connect-state change counts:
	 * after connected then disconnected, it answers true for false and false for true. The default
	 * !connected makes a broadcast without the extra never match, and no such broadcast at all
	 * gives false.
	 */
	private static boolean broadcastConnected(boolean connected) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("Talletia_i.Action.Ble.Connect.State.Change".equals(sent.get(i).getAction())) {
				return sent.get(i).getBooleanExtra("connect", !connected) == connected;
			}
		}
		return false;
	}

	/** The watch is bound and its service connected, as after binding it in the app. */
	private TalletiaWatchConnectingService.WatchConnectingBinder connect() throws Exception {
		// Saved before the start request, which names the same address.
		SharedPreferencesTools.saveBoundDevice(RuntimeEnvironment.getApplication(), watch.getDevice().getAddress());
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), TalletiaWatchConnectingService.class)
				.setAction("Talletia_i.Action.Ble.Connect").putExtra(TalletiaWatchConnectingService.EXTRA_DEVICE_ADDRESS, watch.getDevice().getAddress()));
		// Services started above are run here, before the connected broadcast is awaited.
		host.runStartedServices();
		ServerRule.await(() -> broadcastConnected(true));
		// The binder comes from the service that host.service returns, bound with an empty intent.
		return (TalletiaWatchConnectingService.WatchConnectingBinder) host.service(TalletiaWatchConnectingService.class)
				.onBind(new Intent());
	}

	private static void awaitCommand(StandInWatch watch, int cmd) {
		ServerRule.await(() -> watch.commands().stream().anyMatch(c -> c.cmd == cmd));
	}

	@Test
	public void bindFromSettingsThenReconnectWhenBluetoothComesBack() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Clicking the watch entry starts the connecting screen, which is built here from that
		// intent.
		settings.findViewById(R.id.activity_settings_talletia_watch).performClick();
		WatchConnectingActivity connecting = Robolectric.buildActivity(WatchConnectingActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		watch.advertise();
		ListView found = (ListView) connecting.findViewById(R.id.activity_watch_connecting_list);
		// Idling delivers the advertisement to the scan, after which exactly one device is listed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, found.getCount());
		assertTrue(found.getItemAtPosition(0).toString().startsWith("Talletia Watch"));
		// Choosing the device saves its address as bound and opens the watch settings; the
		// connection follows once the started services run.
		shadowOf(found).performItemClick(0);
		assertEquals(watch.getDevice().getAddress(), SharedPreferencesTools.getBoundDevice(connecting));
		assertEquals(WatchSettingActivity.class.getName(), shadowOf(connecting).getNextStartedActivity().getComponent().getClassName());
		host.runStartedServices();
		ServerRule.await(() -> broadcastConnected(true));
		// A clock value has reached the watch once it is connected.
		assertTrue(watch.clock != null);

		// The receiver is called directly with a Bluetooth off and then an on state change. Off
		// ends in a disconnected broadcast and on in a connected one, each after the started
		// services run.
		TalletiaWatchConnectingService.TalletiaReceiver receiver = new TalletiaWatchConnectingService.TalletiaReceiver();
		receiver.onReceive(connecting, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		host.runStartedServices();
		ServerRule.await(() -> broadcastConnected(false));
		receiver.onReceive(connecting, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		host.runStartedServices();
		ServerRule.await(() -> broadcastConnected(true));
	}

	@Test
	public void aWatchMadeWithoutTheUpdateServiceStillConnects() throws Exception {
		// A watch without the update service must still reach the connected broadcast inside
		// connect().
		watch.updatable = false;
		connect();
	}

	@Test
	public void settingsShowTheWatchAndSetItsStyleMessagesAndUnbind() throws Exception {
		connect();
		WatchSettingActivity setting = Robolectric.buildActivity(WatchSettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.0", ((TextView) setting.findViewById(R.id.activity_watch_setting_version)).getText().toString());
		((RadioButton) setting.findViewById(R.id.activity_watch_setting_style_2)).setChecked(true);
		// Checking style 2 only previews it on the watch; the apply button is what sets it.
		ServerRule.await(() -> watch.previewStyle == 2);
		setting.findViewById(R.id.activity_watch_setting_style_apply).performClick();
		ServerRule.await(() -> watch.style == 2);

		setting.findViewById(R.id.activity_watch_setting_message_qq).performClick();
		// The value getQQMessageEnable reads follows the box's checked state after the click.
		assertEquals(((android.widget.CheckBox) setting.findViewById(R.id.activity_watch_setting_message_qq)).isChecked(),
				SharedPreferencesTools.getQQMessageEnable(setting));

		// With the link dropped, apply opens the reconnect dialog; its button reconnects, and the
		// dialog closes once the link is up.
		watch.disconnect();
		ServerRule.await(() -> broadcastConnected(false));
		setting.findViewById(R.id.activity_watch_setting_style_apply).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog reconnect = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		reconnect.findViewById(R.id.fragment_watch_reconnect).performClick();
		host.runStartedServices();
		ServerRule.await(() -> broadcastConnected(true) && !reconnect.isShowing());

		// Unbinding clears the saved address to an empty string, and the link then goes down.
		setting.findViewById(R.id.activity_watch_setting_unbind).performClick();
		assertEquals("", SharedPreferencesTools.getBoundDevice(setting));
		host.runStartedServices();
		ServerRule.await(() -> broadcastConnected(false));
	}

	@Test
	public void syncListsTheWatchesRidesSavesAndUploadsThem() throws Exception {
		SharedPreferencesTools.saveLoginInfo(RuntimeEnvironment.getApplication(), rule.register("13800000001", "Ann"));
		// Two rides are stored on the watch before connecting, and the sync screen must list both.
		watch.storeRide(1700000000, 600, 3000, 28f, new float[][] { { 24.45f, 118.08f, 18f }, { 24.46f, 118.08f, 20f } });
		watch.storeRide(1700090000, 1200, 6000, 30f, new float[][] { { 24.47f, 118.09f, 18f } });
		connect();
		WatchSynchronizeActivity sync = Robolectric.buildActivity(WatchSynchronizeActivity.class).setup().get();
		ListView rides = (ListView) sync.findViewById(R.id.activity_watch_synchronize_list);
		ServerRule.await(() -> rides.getCount() == 2);
		// Listing the rides leaves none stored on the watch.
		assertEquals(0, watch.storedRides());
		// The title's right button closes the screen; the uploads are awaited only after the
		// services run and wifi is connected.
		sync.findViewById(R.id.content_title_right_btn).performClick();
		ServerRule.await(sync::isFinishing);
		host.runStartedServices();
		host.connectWifi();
		ServerRule.await(() -> uploaded() == 2);
	}

	private int uploaded() {
		// Counts the tracks, with no token set, from element 1 of the call's result.
		return ((java.util.ArrayList<?>) ServerRule.call(client -> {
			com.talletia.network.json.GetTrackListRequest request = new com.talletia.network.json.GetTrackListRequest(client, 0);
			request.setData(0, 2, 0, 0, "");
			return request;
		})[1]).size();
	}

	@Test
	public void userDataIsWrittenToTheWatch() throws Exception {
		connect();
		WatchUserInformationActivity info = Robolectric.buildActivity(WatchUserInformationActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		((RadioButton) info.findViewById(R.id.activity_watch_userinfo_radio_height)).setChecked(true);
		((com.talletia.view.MyScrollView) info.findViewById(R.id.activity_watch_user_info_scroll_layout)).scrollTo(1f);
		shadowOf(Looper.getMainLooper()).idle();
		// With the height chosen and the scroll at 1f, saving must send command 0x31; the watch
		// then holds height 210 and weight 65.
		info.findViewById(R.id.activity_watch_userinfo_save_btn).performClick();
		awaitCommand(watch, 0x31);
		assertEquals(210, watch.height);
		assertEquals(65, watch.weight);
	}

	/**
	 * The EndCallTelecom shadow records the end-call request that the watch's button leads to.
	 */
	@Test
	@Config(shadows = EndCallTelecom.class)
	public void notificationsReachTheWatchOnlyWhenTheirSwitchIsOn() throws Exception {
		connect();
		TalletiaNotificationListenerService listener = Robolectric.buildService(TalletiaNotificationListenerService.class).create().get();
		Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
				.setContentTitle("Bob: ride tonight?").setSmallIcon(R.drawable.ic_launcher).build();
		StatusBarNotification posted = new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null, 0, 0,
				notification, UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
		// Posted with the switch off it is dropped, and posted again with it on it is sent:
		// exactly one command 0x01 reaches the watch.
		SharedPreferencesTools.setWechatMessageEnable(RuntimeEnvironment.getApplication(), false);
		listener.onNotificationPosted(posted);
		SharedPreferencesTools.setWechatMessageEnable(RuntimeEnvironment.getApplication(), true);
		listener.onNotificationPosted(posted);
		awaitCommand(watch, 0x01);
		List<StandInWatch.Command> messages = watch.commands();
		messages.removeIf(c -> c.cmd != 0x01);
		assertEquals(1, messages.size());
		// The data is one leading byte, 2 for this notification, then the title encoded in GB2312.
		assertEquals(2, messages.get(0).data[0]);
		assertEquals("Bob: ride tonight?", new String(messages.get(0).data, 1, messages.get(0).data.length - 1, "GB2312"));

		// A ringing call with its switch on sends another 0x01 command, this one with first byte
		// 0.
		SharedPreferencesTools.setTelMessageEnable(RuntimeEnvironment.getApplication(), true);
		shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.TELEPHONY_SERVICE))
				.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING, "13800000002");
		ServerRule.await(() -> watch.commands().stream().anyMatch(c -> c.cmd == 0x01 && c.data[0] == 0));
		// The watch's end-call press must reach TelecomManager.endCall.
		watch.pressEndCall();
		ServerRule.await(() -> EndCallTelecom.ended);
	}

	/** The platform's Telecom, which answers the end of a call. */
	@Implements(android.telecom.TelecomManager.class)
	public static class EndCallTelecom extends org.robolectric.shadows.ShadowTelecomManager {
		/**
		 * Static because Robolectric makes the shadow instance, leaving the test no reference to
		 * it; volatile so the polling read sees the write.
		 */
		static volatile boolean ended;

		@Implementation
		@Override
		public boolean endCall() {
			ended = true;
			return true;
		}
	}

	@Test
	public void aRideReachesTheWatchAndItsPedalDataDrivesTheRideScreen() throws Exception {
		connect();
		// The cycling service is made through host before the ride starts.
		host.service(com.talletia.service.TalletiaCyclingService.class);
		android.location.LocationManager location = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		// GPS is enabled and one fix is simulated before the start button is pressed.
		shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		CyclingActivity ride = Robolectric.buildActivity(CyclingActivity.class).setup().visible().get();
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(24.45);
		fix.setLongitude(118.08);
		fix.setTime(System.currentTimeMillis());
		shadowOf(location).simulateLocation(fix);
		ride.findViewById(R.id.activity_cycling_start_riding_btn).performClick();
		// The main looper's clock is moved on 6 seconds so that work the start scheduled with
		// delays runs.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		ServerRule.await(() -> watch.riding);
		awaitCommand(watch, 0x23);

		watch.sendPedalState(true);
		// The 1500 and 22 sent here come back on the ride screen as a distance of 1.5 and a speed
		// of 22.0.
		watch.sendRideData(60, 1500f, 22f);
		TextView distance = (TextView) ride.findViewById(R.id.layout_cycling_data_panel_normal_distance_value);
		ServerRule.await(() -> "1.5".equals(distance.getText().toString()));
		assertEquals("22.0", ((TextView) ride.findViewById(R.id.layout_cycling_data_panel_normal_speed_value)).getText().toString());

		// Back asks for confirmation, and its positive button ends the ride on the watch too.
		ride.onBackPressed();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.await(() -> !watch.riding);
	}

	/** Opens the watch settings and asks the server for newer firmware. */
	private WatchSettingActivity checkFirmware() throws Exception {
		connect();
		WatchSettingActivity setting = Robolectric.buildActivity(WatchSettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		setting.findViewById(R.id.activity_watch_setting_firmware).performClick();
		// Both the firmware fragment and the download-success toast must appear before the
		// transfer is followed.
		ServerRule.await(() -> setting.getFragmentManager().findFragmentByTag("firmware") != null
				&& setting.getString(R.string.firmware_download_successed).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		return setting;
	}

	/** The update's dialog, once over a tenth of the image has gone to the watch. */
	private android.app.ProgressDialog sending(WatchSettingActivity setting) {
		android.app.DialogFragment update = (android.app.DialogFragment) setting.getFragmentManager().findFragmentByTag("firmware");
		android.app.ProgressDialog dialog = (android.app.ProgressDialog) update.getDialog();
		// Started services are run on each poll, so ones started after the wait began also run.
		ServerRule.await(() -> {
			runStartedServices();
			return dialog.getProgress() > 10;
		});
		return dialog;
	}

	@Test
	public void firmwareUpdatesThroughTheWatchsDfuTarget() throws Exception {
		checkFirmware();
		ServerRule.await(() -> {
			runStartedServices();
			// The update is done when the watch reports versionCode 2 and the link is back.
			return watch.versionCode == 2 && broadcastConnected(true);
		});
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.firmware_update_successed),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The firmware image sent is 4096 bytes, as the version name records.
		assertTrue(watch.versionName.endsWith("(4096 bytes)"));
	}

	@Test
	public void aCancelledUpdateLeavesTheOldFirmwareAndReconnects() throws Exception {
		WatchSettingActivity setting = checkFirmware();
		android.app.ProgressDialog dialog = sending(setting);
		host.service(TalletiaWatchConnectingService.class);
		dialog.cancel();
		// Android delivers the cancel's reconnect at once, while the update's writes are in flight
		// (its service made beforehand, so that nothing else runs before it).
		while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(setting.getString(R.string.firmware_update_has_been_cancel), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		ServerRule.await(() -> !watch.isUpdating());
		assertEquals(1, watch.versionCode);
		// The reconnect met the watch still resetting, or found it back.
		ServerRule.await(() -> broadcastConnected(true)
				|| setting.getString(R.string.ble_device_not_supported).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// Whatever the reconnect met, connect() must then bring the link up again.
		runStartedServices();
		connect();
		assertTrue(watch.isConnected());
	}

	@Test
	public void anUpdateWhoseLinkDropsSaysItFailed() throws Exception {
		WatchSettingActivity setting = checkFirmware();
		android.app.ProgressDialog dialog = sending(setting);
		// Dropping the link mid-transfer closes the dialog with an update_failed toast.
		watch.disconnect();
		ServerRule.await(() -> !dialog.isShowing());
		assertEquals(setting.getString(R.string.update_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/**
	 * ClassNotFoundException is checked, so it is rethrown as an AssertionError to let the await
	 * lambdas call this.
	 */
	private void runStartedServices() {
		try {
			host.runStartedServices();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
