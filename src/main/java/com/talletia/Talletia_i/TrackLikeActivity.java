/*
 * Lists the users who liked a track in a grid. onCreate reads the track id and like count from the
 * intent, builds the grid and sends GetTrackLikeRequest for page 1. postResult replaces the list
 * and refreshes the adapter, and tapping a cell opens that user's profile. The adapter and the
 * click handler both read mLikeList directly.
 */
package com.talletia.Talletia_i;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetTrackLikeRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;

import java.util.ArrayList;

public class TrackLikeActivity extends BaseActivity 
		implements AdapterView.OnItemClickListener, NetworkClient, View.OnClickListener {
	
	private static final int NETWORK_REQUEST_CODE_UPDATE = 0;
	private static final int NETWORK_REQUEST_CODE_LOAD_MORE = 1;
	
	private GridView mLikeView;
	private BaseAdapter mLikeAdapter;
	private ArrayList<UserInfoModel> mLikeList;
	/**
	 * Defaults to 0 when the intent has no "trackId" extra.
	 */
	private long mTrackId;
	private int mCount;
	/**
	 * Stays at 1 here, so only the first page is requested.
	 */
	private int mPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_like);
		
		mTrackId = getIntent().getLongExtra("trackId", 0L);
		mCount = getIntent().getIntExtra("count", 0);
		initView();
		GetTrackLikeRequest request = new GetTrackLikeRequest(this, NETWORK_REQUEST_CODE_UPDATE);
		// Sends the stored token, with null as the second argument.
		request.setToken(SharedPreferencesTools.getToken(this), null);
		request.setData(mTrackId, mPage);
		request.execute();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void postResult(int requestcode, int resultcode, Object resultData) {
        if (requestcode == NETWORK_REQUEST_CODE_UPDATE) {
        	// Only a successful update replaces the list; a failure leaves the grid as it was.
        	if(resultcode == 0) {
        		mLikeList = (ArrayList<UserInfoModel>) resultData;
        		mLikeAdapter.notifyDataSetChanged();
        	}
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions come from the adapter, whose count is the size of mLikeList, so the index is
		// in range.
		UserInfoModel info = mLikeList.get(position);
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("userinfo", info);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}
	
	private void initView() {
		TextView title = (TextView) findViewById(R.id.content_title);
		// The title shows the count passed in the intent, not the number of users loaded.
		title.setText(getString(R.string.like_count_value, mCount));
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		
		mLikeView = (GridView) findViewById(R.id.activity_track_like_list);
		mLikeAdapter = new LikeAdapter();
		mLikeView.setAdapter(mLikeAdapter);
		mLikeView.setOnItemClickListener(this);
	}
	
    private class LikeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero until a result arrives, so getView is never asked for rows before mLikeList is
			// set.
			return (mLikeList == null)?0:mLikeList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values; click handling reads mLikeList by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserInfoModel info = mLikeList.get(position);
			ViewHolder holder;
			// A recycled cell reuses the ViewHolder stored as its tag, which avoids repeated
			// findViewById calls.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_track_like, parent, false);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.photo.setImagePath(info.avatar_url, 
					Tools.getDefaultUserAvatar(info.gender),
					40000);
			holder.username.setText(info.name);
			return convertView;
		}
    }
    
    private static class ViewHolder {
    	private final TextView username;
    	private final UrlImageView photo;
    	
    	private ViewHolder(View root) {
    		username = (TextView) root.findViewById(R.id.item_track_like_username);
    		photo = (UrlImageView) root.findViewById(R.id.item_track_like_photo);
    		// Storing the holder as the tag is what lets getView recover it from convertView.
    		root.setTag(this);
    	}
    }

}
