/*
 * Lists favorite ride records, either the signed-in user's (when a "myself" argument exists) or
 * those of the uid in the arguments. The uid is set before super.onActivityCreated because the
 * base class calls getEmptyMessage there, and that method compares it with the own uid to choose
 * the message. A uid of -1 opens the login screen instead of loading.
 */
package com.talletia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.talletia.Talletia_i.LoginActivity;
import com.talletia.Talletia_i.R;
import com.talletia.db.Constants;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

public class FavoriteFragment extends BaseRecordFragment {

	private int mUid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// Only the presence of the "myself" key counts, not its value.
		if (arguments.containsKey("myself")) {
			mUid = SharedPreferencesTools.getMyUid(getActivity());
		} else {
			mUid = arguments.getInt("uid");
		}

		super.onActivityCreated(savedInstanceState);

		if (mUid == -1) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		} else {
			getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_FAVORITE, 0, 0, "");
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_FAVORITE, 0, 0, "");
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		long lastId = 0;
		if (mRecordList != null && mRecordList.size() > 0) {
			// Paging works as in CityFragment: the last row's displayOrder becomes lastId, and an
			// empty list leaves it 0, which makes the request a refresh.
			lastId = mRecordList.get(mRecordList.size() - 1).displayOrder;
		}
		getRecordListByNetwork(mUid, Constants.TALLETIA_TYPE_FAVORITE, 0, lastId, "");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected int getEmptyMessage() {
		int myUid = SharedPreferencesTools.getMyUid(getActivity());
		return myUid == mUid ? R.string.message_my_favorite_list_empty : R.string.message_favorite_list_empty;
	}
}
