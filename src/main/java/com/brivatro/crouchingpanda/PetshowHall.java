/*
 * Shows three server-fetched video lists as tabs (hottest, newest and the user's own) and reloads
 * the current tab's list whenever the tab changes, the screen resumes, or the refresh or filter
 * menu item is used. Each tab's content is a petshow_hallview kept in mViews by tab index. refresh
 * maps the current tab index straight to URLS and mViews, so the tab order, labels, icons and URLS
 * must stay aligned. The own-videos tab needs a kept account: without one it shows a sign-in
 * prompt, and tapping that text opens PetshowLogin.
 */
package com.brivatro.crouchingpanda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

public class PetshowHall extends PetshowHallBase {
	static final int		MENU_REFRESH	= Menu.FIRST;
	static final int		MENU_FILTER		= Menu.FIRST + 1;
	static final int		MENU_EXIT		= Menu.FIRST + 2;
	/**
	 * Index of the own-videos tab, the only tab that needs a kept account and gets delete buttons.
	 */
	static final int		TAB_MY			= 2;
	/**
	 * Stored filter values in the order of the filter dialog's choices, so a choice index maps to
	 * a value here and back.
	 */
	static final String[]	LANGS			= { "cn", "en", "all" };
	static final String[]	URLS			= {
			"http://www.petshow.example/petshow/service/?act=HOTVIDEO",
			"http://www.petshow.example/petshow/service/?act=NEWVIDEO",
			"http://www.petshow.example/petshow/service/?act=MYVIDEO" };

	TabHost					mTabHost;
	/**
	 * One inflated view per tab, indexed like URLS.
	 */
	View[]					mViews			= new View[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.petshow_hall);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		int[] labels = { R.string.hotest, R.string.newest, R.string.my_petshow };
		int[] icons = { R.drawable.ic_tab_hot, R.drawable.ic_tab_new,
				R.drawable.ic_tab_my };
		for (int i = 0; i < 3; ++i) {
			// v is final so that the factory below returns the view inflated for this tab.
			final View v = getLayoutInflater().inflate(R.layout.petshow_hallview,
					null);
			mViews[i] = v;
			mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(i)).setIndicator(
					getResources().getString(labels[i]),
					getResources().getDrawable(icons[i])).setContent(
					new TabHost.TabContentFactory() {
						public View createTabContent(String tag) {
							return v;
						}
					}));
		}
		// Tapping the own tab's message text leads to sign-in only when no account is kept; with
		// an account kept the tap does nothing.
		mViews[TAB_MY].findViewById(R.id.textview).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (Petshow.loadUserInfo() == null) {
							startActivity(new Intent(PetshowHall.this,
									PetshowLogin.class));
						}
					}
				});
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				refresh();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	void refresh() {
		int i = mTabHost.getCurrentTab();
		// With no account the own tab shows the prompt instead of making a request; canDelete is
		// true only for the own tab.
		if (i == TAB_MY && Petshow.loadUserInfo() == null) {
			((TextView) mViews[i].findViewById(R.id.textview))
					.setText(R.string.plz_signin_first);
		} else {
			loadList(URLS[i], mViews[i], i == TAB_MY);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(0, MENU_FILTER, 0, R.string.petshow_fliter);
		menu.add(0, MENU_EXIT, 0, R.string.exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			refresh();
			return true;
		case MENU_FILTER:
			showFilter();
			return true;
		case MENU_EXIT:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void showFilter() {
		String[] names = { getResources().getString(R.string.petshow_cn),
				getResources().getString(R.string.petshow_en),
				getResources().getString(R.string.petshow_all) };
		// The checked choice is the kept value's position in LANGS; a value not found there gives
		// -1, which leaves no choice checked.
		new AlertDialog.Builder(this).setTitle(R.string.petshow_fliter)
				.setSingleChoiceItems(names,
						Arrays.asList(LANGS).indexOf(Petshow.loadLangFilter()),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int n) {
								dlg.dismiss();
								// Saves the picked value, then reloads the current tab.
								Petshow.saveLangFilter(LANGS[n]);
								refresh();
							}
						}).create().show();
	}
}
