/*
 * Shows the home screen: a title bar with a menu icon, a city picker and a ride button above three
 * tabs, with the visible page being a fragment swapped in on each tab change. onActivityCreated
 * builds the tabs and selects the city tab, which runs onTabChanged and places the first content
 * fragment. A city picked in CitySelectActivity comes back through onActivityResult and is stored
 * in mCurrentCity. It is then pushed to the CityFragment that onTabChanged registered as listener,
 * but only while that tab is showing.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talletia.Talletia_i.CitySelectActivity;
import com.talletia.Talletia_i.CyclingActivity;
import com.talletia.Talletia_i.MainActivity;
import com.talletia.Talletia_i.R;
import com.talletia.view.DummyTabFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 主页面（热门，城市，收藏）
 */
public class MainFragment extends BaseFragment
      implements View.OnClickListener, TabHost.OnTabChangeListener {

   private static final String TAB_HOT = "hot";
   private static final String TAB_CITY = "city";
   private static final String TAB_FAVORITE = "favorite";

   private OnCityChangeListener mOnCityChangeListener;
   /**
    * Maps each tab tag to the class name that onTabChanged instantiates; filled in
    * onActivityCreated before any tab exists.
    */
   HashMap<String, String> mTabMap;
   private TabHost mTabHost;
   /**
    * Starts empty, so the first non-empty pick always counts as a change in onActivityResult; it
    * is also handed to each new CityFragment.
    */
   private String mCurrentCity = "";
   private TextView mCityText;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      Activity activity = getActivity();

      // map fragments
      mTabMap = new HashMap<String, String>();
      mTabMap.put(TAB_HOT, HotFragment.class.getName());
      mTabMap.put(TAB_CITY, CityFragment.class.getName());
      mTabMap.put(TAB_FAVORITE, FavoriteFragment.class.getName());

      findViewById(R.id.fragment_main_menu_icon).setOnClickListener(this);
      mCityText = (TextView)findViewById(R.id.fragment_main_select_city);
      mCityText.setOnClickListener(this);

      // initialize tab button
      mTabHost = (TabHost)activity.findViewById(android.R.id.tabhost);
      // setup() has to run before addTab because the TabHost is looked up by id.
      mTabHost.setup();
      LayoutInflater inflater = getActivity().getLayoutInflater();

      TextView leftTab = (TextView)inflater.inflate(R.layout.layout_fragment_main_tab,
            mTabHost.getTabWidget(), false);
      leftTab.setText(R.string.fragment_main_tab_topic);
      leftTab.setBackgroundResource(R.drawable.bg_main_tab_left);
      // Tab content is a placeholder view from DummyTabFactory; the page the user sees is the
      // fragment placed by onTabChanged.
      mTabHost.addTab(mTabHost.newTabSpec(TAB_HOT).setIndicator(leftTab)
            .setContent(new DummyTabFactory(activity)));

      TextView middleTab = (TextView)inflater.inflate(R.layout.layout_fragment_main_tab,
            mTabHost.getTabWidget(), false);
      middleTab.setText(R.string.fragment_main_tab_latest);
      middleTab.setBackgroundResource(R.drawable.bg_main_tab_middle);
      mTabHost.addTab(mTabHost.newTabSpec(TAB_CITY).setIndicator(middleTab)
            .setContent(new DummyTabFactory(activity)));

      TextView rightTab = (TextView)inflater.inflate(R.layout.layout_fragment_main_tab,
            mTabHost.getTabWidget(), false);
      rightTab.setText(R.string.fragment_main_tab_favorite);
      rightTab.setBackgroundResource(R.drawable.bg_main_tab_right);
      mTabHost.addTab(mTabHost.newTabSpec(TAB_FAVORITE).setIndicator(rightTab)
            .setContent(new DummyTabFactory(activity)));

      // The listener is registered only after all tabs are added, so the automatic selection of
      // the first tab during addTab fires no callback; the switch to the city tab below is what
      // loads the first content fragment.
      mTabHost.setOnTabChangedListener(this);
      mTabHost.setCurrentTabByTag(TAB_CITY);

      activity.findViewById(R.id.fragment_main_ride)
            .setOnClickListener(this);
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
         ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_main,
            container, false);
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.fragment_main_menu_icon:
         MainActivity activity = (MainActivity)getActivity();
         activity.showMenu();
         break;
      case R.id.fragment_main_select_city: {
         Intent intent = new Intent(getActivity(),
               CitySelectActivity.class);
         // Request code 0 is not checked on return; onActivityResult looks only at the result
         // code.
         startActivityForResult(intent, 0);

         break;
      }
      case R.id.fragment_main_ride:
         MobclickAgent.onEvent(getActivity(), "ride on list");
         Intent intent = new Intent(getActivity(),
               CyclingActivity.class);
         // The trip id travels as the string "-1", not as a number.
         intent.putExtra("trip_id", "-1");
         getActivity().startActivity(intent);
         break;
      default:
         break;
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (resultCode == Activity.RESULT_OK) {
         String newCity = data.getStringExtra("city");
         // Choosing the current city again does nothing: with "A" current, picking "A" leaves
         // label and listener untouched, while picking "B" updates both.
         if (!mCurrentCity.equals(newCity)) {
            mCurrentCity = newCity;
            // An empty city falls back to the generic city label.
            if (mCurrentCity.length() != 0) {
               mCityText.setText(mCurrentCity);
            } else {
               mCityText.setText(R.string.city);
            }
            if (mOnCityChangeListener != null)
               mOnCityChangeListener.onCityChange(mCurrentCity);
         }
      }
   }

   protected String getCurrentCity() {
      return mCurrentCity;
   }

   protected void setOnCityChangeListener(OnCityChangeListener listener) {
      this.mOnCityChangeListener = listener;
   }

   @Override
   public void onTabChanged(String tabId) {
      // A fresh fragment is created on every switch, so tab pages keep no state between visits.
      Fragment fragment = Fragment.instantiate(getActivity(),
            mTabMap.get(tabId));

      // Only the favorite tab gets the "myself" flag, set to true.
      if (TAB_FAVORITE.equals(tabId)) {
         Bundle args = new Bundle();
         args.putBoolean("myself", true);
         fragment.setArguments(args);
      }
      // The latest tab lists the chosen city and hears when another is chosen.
      if (fragment instanceof CityFragment) {
         ((CityFragment) fragment).mCity = mCurrentCity;
      }
      // Any other tab clears the listener, so city changes made meanwhile reach no fragment; the
      // next CityFragment picks up mCurrentCity instead.
      setOnCityChangeListener(fragment instanceof CityFragment ? (CityFragment) fragment : null);
      // replace drops whatever fragment the previous tab put in the content container, and the
      // transaction is not added to the back stack.
      getFragmentManager().beginTransaction()
            .replace(R.id.fragment_main_real_content, fragment)
            .commit();
   }

   protected interface OnCityChangeListener {
      void onCityChange(String city);
   }
}
