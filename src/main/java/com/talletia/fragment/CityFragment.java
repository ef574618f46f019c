/*
 * Lists city-type ride records filtered by mCity, which starts unset and changes through
 * onCityChange. The first load, pull-down and each city change all request from the start. Pull-up
 * passes the last row's displayOrder as lastId, which the base class treats as a load-more.
 */
package com.talletia.fragment;

import android.os.Bundle;
import android.widget.ListView;

import com.talletia.Talletia_i.R;
import com.talletia.db.Constants;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

public class CityFragment extends BaseRecordFragment implements MainFragment.OnCityChangeListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_CITY, 0, 0, mCity);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_CITY, 0, 0, mCity);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		long lastId = 0;
		if (mRecordList != null && mRecordList.size() > 0) {
			// With an empty list, lastId stays 0, so a pull-up acts as a full refresh.
			lastId = mRecordList.get(mRecordList.size() - 1).displayOrder;
		}
		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_CITY, 0, lastId, mCity);
	}

	@Override
	public void onCityChange(String city) {
		mCity = city;
		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_CITY, 0, 0, mCity);
	}

	@Override
	protected int getEmptyMessage() {
		return R.string.message_city_list_empty;
	}
}
