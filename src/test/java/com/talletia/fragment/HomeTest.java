/*
 * Robolectric tests of the home screen against ServerRule's local server: each test seeds users
 * and rides through the rule, opens MainActivity, waits with ServerRule.await until the shown
 * record fragment has a list, then checks ordering, paging, city filtering, the hot tab's banner
 * pager, the favorites login gate and the side menu. Helpers locate the record fragment, join its
 * titles into one string, take started activities off the application shadow's queue in start
 * order, and fake horizontal swipes.
 */
package com.talletia.fragment;

import static com.talletia.Talletia_i.Screens.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talletia.ServerRule;
import com.talletia.Talletia_i.CitySelectActivity;
import com.talletia.Talletia_i.CyclingActivity;
import com.talletia.Talletia_i.CyclingRecordDetailActivity;
import com.talletia.Talletia_i.FeedbackActivity;
import com.talletia.Talletia_i.LoginActivity;
import com.talletia.Talletia_i.MainActivity;
import com.talletia.Talletia_i.R;
import com.talletia.Talletia_i.SettingsActivity;
import com.talletia.Talletia_i.TopicActivity;
import com.talletia.Talletia_i.UserProfileActivity;
import com.talletia.model.LoginModel;
import com.talletia.model.RecordModel;
import com.talletia.model.UserInfoModel;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Rule
	public ServerRule rule = new ServerRule();

	/**
	 * setup() takes the activity to resumed and visible() attaches its window, so views are laid
	 * out and take clicks and touches.
	 */
	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	/**
	 * Returns whichever record fragment the current tab put in fragment_main_real_content, or null
	 * before one is attached; callers test instanceof first because each tab uses its own
	 * subclass.
	 */
	private static BaseRecordFragment list(Activity main) {
		return (BaseRecordFragment) main.getFragmentManager().findFragmentById(R.id.fragment_main_real_content);
	}

	/**
	 * Joins titles with single spaces so an order is compared as one string, e.g. "ride12 ride11";
	 * a still-null mRecordList throws, which is why the awaits check it first.
	 */
	private static String titles(BaseRecordFragment fragment) {
		StringBuilder titles = new StringBuilder();
		for (RecordModel record : fragment.mRecordList) {
			titles.append(record.title).append(' ');
		}
		return titles.toString().trim();
	}

	private static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Drags 200 px right at height y: down at x 20, five moves 40 px and 10 ms apart, then up at x
	 * 220 at 60 ms, with no vertical motion.
	 */
	private static void swipe(View view, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 40, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 220, y, 0));
	}

	@Test
	public void latestListsNewestFirstPagesOnPullUpAndShowsEmptyMessage() {
		MainActivity main = open();
		// Waits for the default city tab's first load; with no records yet the empty layout is
		// shown.
		ServerRule.await(() -> list(main) instanceof CityFragment && list(main).mRecordList != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_record_list_empty_layout).getVisibility());

		LoginModel ann = rule.register("13800000001", "Ann");
		// The last argument grows with i, from 1000 to 12000, and the expected order runs from the
		// largest down, ride12 first.
		for (int i = 1; i <= 12; i++) {
			ServerRule.upload(ann, "ride" + i, "Xiamen", 1000 * i);
		}
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.fragment_record_list_pull_to_refresh);
		// A pull-down refresh loads the first page only: 10 of the 12 rides, ride12 to ride3.
		pull(ptr, 100, 400);
		ServerRule.await(() -> list(main).mRecordList.size() == 10);
		assertEquals("ride12 ride11 ride10 ride9 ride8 ride7 ride6 ride5 ride4 ride3", titles(list(main)));
		assertEquals(View.GONE, main.findViewById(R.id.fragment_record_list_empty_layout).getVisibility());

		// The pull-up handler is called directly; it appends the next page, the last two rides, so
		// ride1 ends the list.
		list(main).onPullUpToRefresh(ptr);
		ServerRule.await(() -> list(main).mRecordList.size() == 12);
		assertTrue(titles(list(main)).endsWith("ride3 ride2 ride1"));

		ListView listView = ptr.getRefreshableView();
		shadowOf(listView).performItemClick(0);
		Intent detail = nextActivity();
		assertEquals(CyclingRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("ride12", ((RecordModel) detail.getParcelableExtra("data")).title);

		main.findViewById(R.id.fragment_main_ride).performClick();
		assertEquals(CyclingActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void aChosenCityFiltersTheLatestListAndAllCitiesClearsIt() {
		LoginModel ann = rule.register("13800000001", "Ann");
		LoginModel bob = rule.register("13800000002", "Bob");
		ServerRule.upload(ann, "coast", "Xiamen", 1000);
		ServerRule.upload(bob, "hills", "Beijing", 2000);
		MainActivity main = open();
		ServerRule.await(() -> list(main) instanceof CityFragment && list(main).mRecordList != null);
		assertEquals("hills coast", titles(list(main)));

		main.findViewById(R.id.fragment_main_select_city).performClick();
		Intent select = nextActivity();
		assertEquals(CitySelectActivity.class.getName(), select.getComponent().getClassName());
		// Two rounds on the same picker intent: "Xiamen" is searched for by row text, while the
		// empty string skips the search and clicks row 0, which is expected to mean all cities.
		for (String city : new String[] { "Xiamen", "" }) {
			CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class, select).setup().get();
			ListView rows = (ListView) cities.findViewById(R.id.activity_city_select_list);
			int position = 0;
			// The scan has no end check, so the city must be in the list.
			while (city.length() > 0 && !((TextView) rows.getAdapter().getView(position, null, rows)
					.findViewById(R.id.item_select_city_name)).getText().toString().equals(city)) {
				position++;
			}
			shadowOf(rows).performItemClick(position);
			assertTrue(cities.isFinishing());
			// The picker's result is handed to MainActivity's onActivityResult by hand, because
			// Robolectric does not route it between the two activities by itself.
			shadowOf(main).receiveResult(select, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
			// Xiamen leaves only Ann's "coast"; all cities restores "hills coast", Bob's ride
			// carrying the larger value 2000 and coming first.
			ServerRule.await(() -> titles(list(main)).equals(city.length() > 0 ? "coast" : "hills coast"));
			assertEquals(city.length() > 0 ? city : main.getString(R.string.city),
					((TextView) main.findViewById(R.id.fragment_main_select_city)).getText().toString());
		}
	}

	@Test
	public void hotListShowsTopicsOnItsFirstPageThenPagesByNumber() {
		LoginModel ann = rule.register("13800000001", "Ann");
		for (int i = 1; i <= 11; i++) {
			ServerRule.upload(ann, "ride" + i, "Xiamen", 1000);
		}
		MainActivity main = open();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("hot");
		ServerRule.await(() -> list(main) instanceof HotFragment && list(main).mRecordList != null);
		HotFragment hot = (HotFragment) list(main);
		assertEquals(10, hot.mRecordList.size());
		ListView listView = hot.getPullToRefreshListView().getRefreshableView();
		assertEquals(1, listView.getHeaderViewsCount());

		View pager = main.findViewById(R.id.layout_fragment_hot_topic_pager);
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		// A drag over the banner pager must not open the sliding menu; the same drag 40 px below
		// the pager's bottom edge must.
		swipe(main.getSlidingMenu(), at[1] + pager.getHeight() / 2);
		assertTrue("a swipe on the banners leaves the menu closed", !main.getSlidingMenu().isMenuShowing());
		swipe(main.getSlidingMenu(), at[1] + pager.getHeight() + 40);
		assertTrue("a swipe elsewhere opens the menu", main.getSlidingMenu().isMenuShowing());
		main.getSlidingMenu().showContent();
		((android.support.v4.view.ViewPager) pager).getChildAt(0).performClick();
		Intent topic = nextActivity();
		assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("Ride the coast", topic.getStringExtra("title"));
		assertTrue(topic.getStringExtra("url").endsWith("/data/topic-ride-the-coast.html"));

		// Page two brings the 11th ride; a third pull finds no more, shows the no_more_message
		// toast and leaves the list at 11.
		hot.onPullUpToRefresh(hot.getPullToRefreshListView());
		ServerRule.await(() -> hot.mRecordList.size() == 11);
		hot.onPullUpToRefresh(hot.getPullToRefreshListView());
		ServerRule.await(() -> main.getString(R.string.no_more_message).equals(
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertEquals(11, hot.mRecordList.size());
	}

	@Test
	public void favoritesAskForALoginThenListTheUsersFavorites() {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().visible();
		MainActivity main = home.get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("favorite");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
		// Stopping here lets restart().resume() below run the start-up callbacks again after the
		// login is saved.
		home.pause().stop();

		LoginModel ann = rule.register("13800000001", "Ann");
		long id = ServerRule.upload(ann, "coast", "Xiamen", 1000);
		// ServerRule.call sends a favorite request for the ride, signed with Ann's token.
		ServerRule.call(client -> {
			com.talletia.network.json.FavoriteTrackRequest request = new com.talletia.network.json.FavoriteTrackRequest(client, 0);
			request.setToken(ann.token, null);
			request.setData(id, 1);
			return request;
		});
		SharedPreferencesTools.saveLoginInfo(main, ann);
		main.sendBroadcast(new Intent("Talletia_i.Action.Login"));
		home.restart().resume();
		ServerRule.await(() -> list(main) instanceof FavoriteFragment && list(main).mRecordList != null);
		assertEquals("coast", titles(list(main)));
	}

	@Test
	public void menuEntriesOpenTheirScreensAndShowTheUser() {
		MainActivity main = open();
		TextView username = (TextView) main.findViewById(R.id.activity_main_menu_username);
		assertEquals(main.getString(R.string.login), username.getText().toString());
		main.showMenu();
		assertTrue(main.getSlidingMenu().isMenuShowing());
		main.findViewById(R.id.activity_main_menu_user).performClick();
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

		// Each entry must put its paired fragment class in activity_main_content and close the
		// menu; idle() first runs the fragment transaction the click posted.
		int[] entries = { R.id.activity_main_menu_record, R.id.activity_main_menu_message, R.id.activity_main_menu_home };
		Class<?>[] fragments = { MyRecordFragment.class, MessageFragment.class, MainFragment.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Fragment content = main.getFragmentManager().findFragmentById(R.id.activity_main_content);
			assertEquals(fragments[i], content.getClass());
			assertTrue(!main.getSlidingMenu().isMenuShowing());
		}
		main.findViewById(R.id.activity_main_menu_feedback).performClick();
		assertEquals(FeedbackActivity.class.getName(), nextActivity().getComponent().getClassName());
		// Settings is started for a result, so it sits on the for-result queue, not the one
		// nextActivity() reads.
		main.findViewById(R.id.activity_main_menu_settings).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		LoginModel ann = rule.register("13800000001", "Ann");
		LoginModel bob = rule.register("13800000002", "Bob");
		long id = ServerRule.upload(ann, "coast", "Xiamen", 1000);
		// Bob's like on Ann's ride should show as a message count of 1 once Ann logs in through
		// the saved login and the login broadcast.
		ServerRule.like(bob, id);
		SharedPreferencesTools.saveLoginInfo(main, ann);
		main.sendBroadcast(new Intent("Talletia_i.Action.Login"));
		TextView count = (TextView) main.findViewById(R.id.activity_main_menu_message_count);
		ServerRule.await(() -> count.getVisibility() == View.VISIBLE);
		assertEquals("1", count.getText().toString());
		// Idling lets the badge be laid out, so it has a width and is not only visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(count.getWidth() > 0);
		assertEquals("Ann", username.getText().toString());
		main.findViewById(R.id.activity_main_menu_user).performClick();
		Intent profile = nextActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ann.userinfo.uid, ((UserInfoModel) profile.getParcelableExtra("userinfo")).uid);
	}
}
