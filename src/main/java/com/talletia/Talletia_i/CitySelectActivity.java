/*
 * Presents an alphabetical city picker read from a content provider, with a letter strip for
 * jumping to sections. initData builds the city list, with an all-cities entry fixed at index 0
 * under "#". It also builds a map from each initial to the index where that section starts; the
 * adapter and the letter handler both read these. Picking a row returns that city's name as the
 * activity result, or an empty string for row 0.
 */
package com.talletia.Talletia_i;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.db.Constants;
import com.talletia.view.LetterListView;

import java.util.ArrayList;
import java.util.HashMap;

public class CitySelectActivity extends BaseActivity implements Runnable,
		View.OnClickListener, LetterListView.OnTouchingLetterChangedListener,
		AdapterView.OnItemClickListener {
	private LetterListView mLetterListView;
	private ListView mCityListView;
	private TextView mLetterSelectedOverlay;

	/**
	 * Indices here match ListView positions, and row 0 is always the all-cities entry.
	 */
	private ArrayList<City> mCityList;
	private CityAdapter mCityAdapter;

	/**
	 * Maps an upper-case initial to the list index of the first city with that initial.
	 */
	private HashMap<String, Integer> mAlphaIndexer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_select);
		initData();
		initView();
	}

	private void initData() {
		mCityList = new ArrayList<City>();
		mAlphaIndexer = new HashMap<String, Integer>();

		City city = new City(getString(R.string.all_city), "#");
		mCityList.add(city);
		mAlphaIndexer.put(city.letter, 0);

		// Sorting by pinyin keeps cities with the same initial adjacent, which both the section
		// map and the header logic in getView rely on.
		Cursor cursor = getContentResolver().query(Constants.City.URI, null,
				null, null, "pinyin asc");
		if (cursor != null && cursor.moveToFirst()) {
			String preLetter = city.letter;
			do {
				String name = cursor.getString(Constants.City.CityColumns.NAME_INDEX);
				// The initial is the first character of the pinyin column, upper-cased, so every
				// row needs a non-empty pinyin value.
				String letter = cursor.getString(Constants.City.CityColumns.PINYIN_INDEX).substring(0, 1)
						.toUpperCase();
				city = new City(name, letter);
				mCityList.add(city);

				// Only the first row of each run of a letter is recorded. Trace for cities A1, A2,
				// B1: A1 lands at index 1 and differs from "#", so A→1; A2 is skipped; B1 lands at
				// index 3, so B→3.
				if (!letter.equals(preLetter)) {
					mAlphaIndexer.put(letter, mCityList.size() - 1);
				}
				preLetter = letter;
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(R.string.title_select_city);

		mLetterListView = (LetterListView) findViewById(R.id.activity_city_select_letter);
		mLetterListView.setOnTouchingLetterChangedListener(this);
		mLetterSelectedOverlay = (TextView) findViewById(R.id.activity_city_select_letter_overlay);

		mCityListView = (ListView) findViewById(R.id.activity_city_select_list);
		mCityAdapter = new CityAdapter();
		mCityListView.setAdapter(mCityAdapter);
		mCityListView.setOnItemClickListener(this);
	}

	@Override
	public void run() {
		mLetterSelectedOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		mLetterSelectedOverlay.setText(s);
		mLetterSelectedOverlay.setVisibility(View.VISIBLE);
		// Removing the pending hide before posting a new one restarts the 1.5 s timer on every
		// letter change, so the overlay hides 1.5 s after the last touch.
		mLetterSelectedOverlay.removeCallbacks(this);
		mLetterSelectedOverlay.postDelayed(this, 1500);

		Integer position = mAlphaIndexer.get(s);
		// Letters with no cities have no map entry, so the list stays where it is.
		if (position != null) {
			mCityListView.setSelection(position);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
		Intent intent = new Intent();
		// Row 0 holds a localized label rather than a city, so an empty string is returned in its
		// place.
		if (position != 0)
			intent.putExtra("city", mCityList.get(position).name);
		else
			intent.putExtra("city", "");
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	/**
	 * One list row: the display name and its upper-case initial.
	 */
	private static class City {
		private final String name;
		private final String letter;

		private City(String name, String letter) {
			this.name = name;
			this.letter = letter;
		}
	}

	private static class ViewHolder {
		private final TextView alpha;
		private final TextView name;

		private ViewHolder(View view) {
			alpha = (TextView) view.findViewById(R.id.item_select_city_alpha);
			name = (TextView) view.findViewById(R.id.item_select_city_name);
			// The holder stores itself as the view's tag, so recycled rows in getView reuse it
			// without calling findViewById again.
			view.setTag(this);
		}
	}

	private class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCityList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not derived from the data; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_select_city, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			City city = mCityList.get(position);
			String preLetter;
			// A header shows only when a row's initial differs from the previous row's. Position 0
			// is compared with " ", which never equals "#", so the all-cities row always shows its
			// header.
			if (position > 0)
				preLetter = mCityList.get(position - 1).letter;
			else
				preLetter = " ";

			viewHolder.name.setText(city.name);
			if (city.letter.equals(preLetter)) {
				// Visibility is set in both branches because a recycled row may still carry the
				// other state.
				viewHolder.alpha.setVisibility(View.GONE);
			} else {
				viewHolder.alpha.setVisibility(View.VISIBLE);
				viewHolder.alpha.setText(city.letter);
			}
			return convertView;
		}
	}
}
