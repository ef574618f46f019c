/*
 * Hands a TabHost a fresh, bare View for every tab, built on the context kept at construction; the
 * tag passed in is ignored.
 */
package com.talletia.view;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty view: the tab's real content is a fragment shown beside the tab host.
 */
public class DummyTabFactory implements TabHost.TabContentFactory {
	private final Context mContext;

	public DummyTabFactory(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		View view = new View(mContext);
		// Zero minimums let the placeholder take no space in the tab content area.
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
