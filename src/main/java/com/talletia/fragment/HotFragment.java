/*
 * Shows the hot record list from BaseRecordFragment, with a carousel of topic covers added as a
 * list header above it. A network result of type TrackListModel is split in postResult: its topics
 * feed the carousel through updateTopicPager, and its tracks go on to the base class. An empty
 * message 0 on mHandler moves the pager one page forward about every 5 seconds. That message is
 * scheduled from onPageSelected, onResume and updateTopicPager, only while mPause is false, and
 * removed on pause, on detach and when there are no topics. The radio group mirrors the current
 * page because each button's id equals its page index.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talletia.Talletia_i.MainActivity;
import com.talletia.Talletia_i.R;
import com.talletia.Talletia_i.TopicActivity;
import com.talletia.db.Constants;
import com.talletia.model.TopicModel;
import com.talletia.model.TrackListModel;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

import java.util.ArrayList;

public class HotFragment extends BaseRecordFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, Handler.Callback{
	
	/**
	 * Page number for the next request: it is reset to 1 on pull-down and incremented on pull-up,
	 * so after two pull-ups the request asks for page 3.
	 */
	private int mPage = 1;
	/**
	 * True between onPause and onResume; while it is set, a page change or a new topic list
	 * schedules no auto-advance.
	 */
	private boolean mPause;
	
	/**
	 * Message 0 is the only message sent; it is delivered to handleMessage on the thread that
	 * created this handler.
	 */
	private final Handler mHandler = new Handler(this);
	
	private View mHeaderView;
	private ViewPager mViewPager;
	private RadioGroup mPagerRadio;
	private ArrayList<TopicModel> mTopicList;
	private PagerAdapter mPagerAdapter;
	/**
	 * Index of the page on screen; onClick uses it to pick the topic, and handleMessage uses it to
	 * pick the next page.
	 */
	private int mTopicIndex = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ListView listView = getPullToRefreshListView().getRefreshableView();
		// Inflated against the list for its layout params but not attached; it becomes a header
		// only once updateTopicPager gets topics.
		mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.layout_fragment_hot_topic , listView, false);
		mPagerAdapter = new TopicAdapter();
		mViewPager = (ViewPager) mHeaderView.findViewById(R.id.layout_fragment_hot_topic_pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		mPagerRadio = (RadioGroup) mHeaderView.findViewById(R.id.layout_fragment_hot_topic_pager_radio);
		
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the list and other parents from taking horizontal drags as their own
				// scroll; returning false still lets the pager handle the event.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		MainActivity mainActivity = (MainActivity) getActivity();
		// Swipes on the pager are kept from opening the sliding menu; onDestroyView clears this
		// again.
		mainActivity.getSlidingMenu().addIgnoredView(mViewPager);
		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_HOT, mPage, 0, mCity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_record_list_hot, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		MainActivity mainActivity = (MainActivity) getActivity();
		if(mainActivity != null){
			mainActivity.getSlidingMenu().clearIgnoredViews();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removes any pending advance so no message arrives after the fragment has left its
		// activity.
		mHandler.removeMessages(0);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		mTopicIndex = position;
		// This works because updateTopicPager gives each radio button an id equal to its page
		// index.
		mPagerRadio.check(position);
		if(mTopicList != null && mTopicList.size() > 1 && mPause == false){
			// Removing first keeps at most one advance pending, so a manual swipe also restarts
			// the 5-second countdown.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(0);
		mPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mPause = false;
		if(mTopicList != null && mTopicList.size() > 1){
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}

	@Override
	public void onClick(View v) {
		// The bounds check covers a topic list that was replaced by a shorter one.
		if(mTopicList != null && mTopicIndex < mTopicList.size()){
			TopicModel topic = mTopicList.get(mTopicIndex);
			Intent intent = new Intent(v.getContext(),TopicActivity.class);
			intent.putExtra("url", topic.url);
			intent.putExtra("title", topic.title);
			startActivity(intent);
		}
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		mPage = 1;
		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_HOT, mPage, 0, mCity);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		mPage++;
		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_HOT, mPage, 0, mCity);
	}
	
	@Override
	protected int getEmptyMessage() {
		return R.string.message_hot_list_empty;
	}

	@Override
	public void postResult(int requestCode,int responseCode, Object data) {
		if(responseCode == 0){
			switch (requestCode) {
			case NETWORK_REQUEST_CODE_UPDATE:
				if(data instanceof TrackListModel){
					TrackListModel trackListModel = (TrackListModel) data;
					// An update response carries both topics and tracks; only the tracks reach the
					// base class, which handles the list itself.
					mTopicList = trackListModel.topics;
					updateTopicPager();
					super.postResult(requestCode, responseCode, trackListModel.tracks);
				}
				else{
					// Any other payload clears the carousel and is passed on unchanged.
					mTopicList = null;
					updateTopicPager();
					super.postResult(requestCode, responseCode, data);
				}
				break;
			default:
				super.postResult(requestCode, responseCode, data);
			}
		}
		else{
			super.postResult(requestCode, responseCode, data);
		}
	}

	
	private void updateTopicPager(){
		if(mTopicList == null || mTopicList.size() <= 0){
			// With no topics the header is taken off the list and the auto-advance stops.
			getPullToRefreshListView().getRefreshableView().removeHeaderView(mHeaderView);
			mHandler.removeMessages(0);
		}
		else{
			int topicCount = mTopicList.size();
			ListView listView = getPullToRefreshListView().getRefreshableView();
			// Removing before adding keeps a single header when updates repeat.
			listView.removeHeaderView(mHeaderView);
			listView.addHeaderView(mHeaderView);
			mPagerAdapter.notifyDataSetChanged();	
			
			// The index restarts at 0 to match the radio check(0) below.
			mTopicIndex = 0;
			mHandler.removeMessages(0);
			if(topicCount > 1  &&  mPause == false){
				mHandler.sendEmptyMessageDelayed(0, 5000);
			}
	
			mPagerRadio.removeAllViews();
			Activity activity = getActivity();
			if(activity != null){
				for(int i = 0 ; i < topicCount ; i++){
					RadioButton btn = new RadioButton(activity);
					// Disabled buttons only show the position; the user cannot tap them.
					btn.setEnabled(false);
					btn.setButtonDrawable(R.drawable.btn_topic_radio);
					btn.setId(i);
					mPagerRadio.addView(btn);
				}
				mPagerRadio.check(0);
			}
		}
	}
	
	private class TopicAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// Gives 0 while mTopicList is null, so the pager shows nothing before the first
			// result.
			return mTopicList == null ? 0 : mTopicList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view itself, as returned by instantiateItem.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TopicModel topic = mTopicList.get(position);

			UrlImageView view = new UrlImageView(getActivity());
			// Every page shares the fragment's click listener, and onClick opens the topic at
			// mTopicIndex.
			view.setOnClickListener(HotFragment.this);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setImagePath(topic.cover, R.drawable.img_trip_default_2x, MAX_IMAGE_SIZE);
			container.addView(view);
			return view;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(mPagerAdapter != null && mPagerAdapter.getCount() > 1){
			// The index wraps around: with 3 topics, index 2 gives (2 + 1) % 3 = 0. The page
			// change calls onPageSelected, which schedules the next message and keeps the cycle
			// going.
			mViewPager.setCurrentItem((mTopicIndex + 1)% mPagerAdapter.getCount());
		}
		return false;
	}
}
