/*
 * Base for pull-to-refresh lists of ride records. onActivityCreated wires the list, adapter and
 * empty-state views, and subclasses then call getRecordListByNetwork with their own uid, type and
 * city from their pull handlers. Each response arrives in postResult, which replaces the list on a
 * refresh or appends to it on a load-more; updateList then redraws and toggles the empty layout.
 * Tapping a row opens the detail screen, and onActivityResult copies the counts it returns into
 * the matching row. mRecordList is shared by the adapter, these callbacks and subclasses that read
 * its last element for paging.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.Talletia_i.CyclingRecordDetailActivity;
import com.talletia.Talletia_i.R;
import com.talletia.model.RecordModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetTrackListRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;

import java.util.ArrayList;

public abstract class BaseRecordFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, NetworkClient {

	/**
	 * Code 0 replaces the list and code 1 appends to it; getRecordListByNetwork picks the code
	 * from its paging arguments.
	 */
	protected static final int NETWORK_REQUEST_CODE_UPDATE = 0;
	protected static final int NETWORK_REQUEST_CODE_LOAD_MORE = 1;

	/**
	 * Request code for the detail screen, matched again in onActivityResult.
	 */
	private static final int REQUEST_VIEW_RECORD_DETAIL = 1000;

	/**
	 * Passed with each cover image path to setImagePath; the avatar passes 0 instead.
	 */
	protected static final int MAX_IMAGE_SIZE = 480000;

	private PullToRefreshListView mPullToRefreshListView;
	protected ArrayList<RecordModel> mRecordList;
	private RecordAdapter mRecordAdapter;
	/**
	 * City filter handed to requests by subclasses; nothing in this class assigns it.
	 */
	protected String mCity;
	private TextView mEmptyMessageView;
	private View mEmptyLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_record_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.fragment_record_list_pull_to_refresh);
		mPullToRefreshListView.setOnRefreshListener(this);

		mRecordAdapter = new RecordAdapter();
		ListView recordListView = mPullToRefreshListView.getRefreshableView();
		recordListView.setAdapter(mRecordAdapter);
		recordListView.setOnItemClickListener(this);

		mEmptyLayout = findViewById(R.id.fragment_record_list_empty_layout);
		mEmptyMessageView = (TextView) findViewById(R.id.fragment_record_list_empty_message);
		// getEmptyMessage is called here, so a subclass must prepare whatever the message depends
		// on before calling super.onActivityCreated.
		mEmptyMessageView.setText(getString(getEmptyMessage()));
	}

	protected abstract int getEmptyMessage();

	protected PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RecordModel record = (RecordModel) parent.getItemAtPosition(position);
		if (record != null) {
			Intent intent = new Intent(getActivity(), CyclingRecordDetailActivity.class);
			// The index within mRecordList, not the list-view position, goes to the detail screen
			// and comes back in its result so the row can be found again.
			intent.putExtra("position", mRecordList.indexOf(record));
			intent.putExtra("data", record);
			// Routing through startActivityFromFragment delivers the result to this fragment's
			// onActivityResult with code 1000.
			getActivity().startActivityFromFragment(BaseRecordFragment.this, intent, REQUEST_VIEW_RECORD_DETAIL);
		}
	}

	protected void getRecordListByNetwork(int uid, int type, int pageIndex, long lastId, String city) {
		ConnectivityManager connectionManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = Tools.getConnectNetState(connectionManager);
		if (connected) {
			int requestCode = NETWORK_REQUEST_CODE_UPDATE;
			// Example: lastId 0 with pageIndex 0 or 1 gives code 0 (replace); lastId 57 or
			// pageIndex 2 gives code 1 (append).
			if (lastId > 0 || pageIndex > 1) {
				requestCode = NETWORK_REQUEST_CODE_LOAD_MORE;
			}

			GetTrackListRequest request = new GetTrackListRequest(this, requestCode);
			request.setToken(SharedPreferencesTools.getToken(getActivity()), null);
			request.setData(uid, type, pageIndex, lastId, city);
			request.execute();
		} else {
			// When offline, the refresh indicator is stopped so the list does not stay in its
			// refreshing state.
			getPullToRefreshListView().onRefreshComplete();
			Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		PullToRefreshListView pullToRefreshListView = getPullToRefreshListView();
		// Every response, success or failure, ends the pull-to-refresh state.
		pullToRefreshListView.onRefreshComplete();
		if (resultCode == 0) {
			if (requestCode == NETWORK_REQUEST_CODE_UPDATE) {
				// A refresh replaces the list wholesale, even with null, in which case updateList
				// shows the empty layout.
				mRecordList = (ArrayList<RecordModel>) resultData;
				mRecordAdapter.notifyDataSetChanged();
			} else if (NETWORK_REQUEST_CODE_LOAD_MORE == requestCode) {
				ArrayList<RecordModel> recordList = (ArrayList<RecordModel>) resultData;
				// A null or empty page means there are no more records: the list is kept and a
				// toast says so. Otherwise the rows are appended in order at the end.
				if (recordList != null && recordList.size() > 0) {
					final int size = recordList.size();
					if (mRecordList == null) {
						mRecordList = recordList;
					} else {
						for (int i = 0; i < size; i++) {
							mRecordList.add(recordList.get(i));
						}
					}
				} else {
					showToast(R.string.no_more_message);
				}
			}
			// Runs after any successful code, assigning the same list back and refreshing the
			// empty-state layout.
			updateList(mRecordList);
		} else if (resultData != null) {
			showError(resultCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_VIEW_RECORD_DETAIL && resultCode == Activity.RESULT_OK && data != null) {
			int position = data.getIntExtra("position", -1);
			RecordModel record = data.getParcelableExtra("data");
			// The index must be present and in range, and the row's id must match the returned
			// record's id, because the list may have been refreshed while the detail screen was
			// open. Only the visit, comment and like counts are copied back.
			if (mRecordList != null && position != -1 && record != null && position < mRecordList.size()) {
				RecordModel r = mRecordList.get(position);
				if (r.id == record.id) {
					r.visitCount = record.visitCount;
					r.commentCount = record.commentCount;
					r.likeCount = record.likeCount;
					mRecordAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	protected void updateList(ArrayList<RecordModel> recordList) {
		mRecordList = recordList;
		mRecordAdapter.notifyDataSetChanged();
		if (mRecordList == null || mRecordList.size() == 0) {
			mEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			mEmptyLayout.setVisibility(View.GONE);
		}
	}

	protected class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty, so the list view can draw before the first response.
			return mRecordList == null ? 0 : mRecordList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; BaseAdapter's default hasStableIds is false.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createAndSetupView(position, convertView, parent);
		}

	}

	/**
	 * Inflates item_record for a new row, or takes the ViewHolder from a recycled row's tag. Every
	 * field, including the cover visibility in both directions, is set again, so a recycled row
	 * shows no values from its previous record.
	 */
	protected View createAndSetupView(int position, View convertView, ViewGroup parent) {
		final RecordModel record = mRecordList.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = getActivity().getLayoutInflater().inflate(R.layout.item_record, parent, false);
			viewHolder = new ViewHolder(convertView, position);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.position = position;
		}

		// When the user has no custom avatar, the placeholder is chosen by the user's gender.
		viewHolder.photo.setImagePath(record.user.avatar_url, Tools.getDefaultUserAvatar(record.user.gender), 0);
		// A null or empty cover hides the whole cover area.
		if (record.cover == null || record.cover.length() <= 0) {
			viewHolder.coverLayout.setVisibility(View.GONE);
		} else {
			viewHolder.coverLayout.setVisibility(View.VISIBLE);
			viewHolder.cover.setImagePath(record.cover, R.drawable.img_trip_default_2x, MAX_IMAGE_SIZE);
		}

		viewHolder.username.setText(record.user.name);
		viewHolder.title.setText(record.title);
		viewHolder.city.setText(record.city);
		// Divides distance by 1000 as a float, e.g. 12345 becomes 12.345, and formats it with
		// distance_value.
		viewHolder.distance.setText(getString(R.string.distance_value, (float) record.distance / 1000));
		// Under 60 uses the seconds plural; under 3600 uses whole minutes, e.g. 150 gives 2;
		// otherwise uses fractional hours, e.g. 5400 gives 1.5.
		if (record.duration < 60) {
			String durationStr = getResources().getQuantityString(R.plurals.duration_second_value, record.duration, record.duration);
			viewHolder.duration.setText(durationStr);
		} else if (record.duration < 3600) {
			String durationStr = getResources().getQuantityString(R.plurals.duration_minute_value, record.duration / 60, record.duration / 60);
			viewHolder.duration.setText(durationStr);
		} else {
			viewHolder.duration.setText(getString(R.string.duration_hour_value, (float) record.duration / 3600));
		}
		viewHolder.visitCount.setText(String.valueOf(record.visitCount));
		viewHolder.likeCount.setText(String.valueOf(record.likeCount));
		viewHolder.commentCount.setText(String.valueOf(record.commentCount));
		return convertView;
	}

	/**
	 * Caches a row's child views. The constructor tags the row with itself, and createAndSetupView
	 * reads that tag back on reuse and updates position.
	 */
	protected static class ViewHolder {
		protected int position;

		protected final View coverLayout;
		protected final View userinfoLayout;
		protected final UrlImageView photo;
		protected final UrlImageView cover;
		protected final TextView username;
		protected final TextView title;
		protected final TextView city;
		protected final TextView distance;
		protected final TextView duration;
		protected final TextView visitCount;
		protected final TextView likeCount;
		protected final TextView commentCount;

		protected final View optionLayout;
		protected final ImageButton sync;
		protected final ImageButton edit;
		protected final ImageButton delete;

		protected ViewHolder(View view, int position) {
			userinfoLayout = view.findViewById(R.id.item_user_record_userinfo_layout);
			photo = (UrlImageView) view.findViewById(R.id.item_user_record_user_photo);
			cover = (UrlImageView) view.findViewById(R.id.item_user_record_cover);
			username = (TextView) view.findViewById(R.id.item_user_record_username);
			title = (TextView) view.findViewById(R.id.item_user_record_title);
			city = (TextView) view.findViewById(R.id.item_user_record_city);
			distance = (TextView) view.findViewById(R.id.item_user_record_distance);
			duration = (TextView) view.findViewById(R.id.item_user_record_duration);
			visitCount = (TextView) view.findViewById(R.id.item_user_record_visit_count);
			likeCount = (TextView) view.findViewById(R.id.item_user_record_like_count);
			commentCount = (TextView) view.findViewById(R.id.item_user_record_comment_count);

			optionLayout = view.findViewById(R.id.item_user_record_option_layout);
			sync = (ImageButton) view.findViewById(R.id.item_user_record_option_sync);
			edit = (ImageButton) view.findViewById(R.id.item_user_record_option_edit);
			delete = (ImageButton) view.findViewById(R.id.item_user_record_option_delete);

			coverLayout = view.findViewById(R.id.item_user_record_cover_layout);

			this.position = position;
			view.setTag(this);
		}
	}

	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
