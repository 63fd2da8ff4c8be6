/*
 * Fetches a video list from the service, fills a ListView with its entries and lets the user open
 * an entry or, on lists that allow it, delete one. loadList posts with no parameters, and
 * MyXmlHandler builds Item objects from the reply's XML elements. On a good status the items go
 * into an ItemAdapter; tapping one stores it in App.curDownloadItem and starts PetshowViewVideo.
 * Deleting asks for confirmation first, then posts the video id; on success it calls refresh,
 * which is empty here and overridden by PetshowHall.
 */
package com.brivatro.crouchingpanda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;

public class PetshowHallBase extends Activity {
	/**
	 * One video entry as parsed from the list reply; a field missing from the reply keeps its
	 * default value.
	 */
	public static class Item {
		long	id;
		String	desc;
		String	user;
		String	date;
		int		cmtcnt;
		int		hitcnt;
		int		fsize;
		String	url;
	}

	/* reloads the list shown; PetshowHall knows which one it is */
	void refresh() {
	}

	/* loads the videos that url answers into view, a petshow_hallview */
	void loadList(String url, final View view, final boolean canDelete) {
		// This text view serves as both the loading and the error message, and is hidden once the
		// list is shown.
		final TextView tv = (TextView) view.findViewById(R.id.textview);
		tv.setText(R.string.loading);
		tv.setVisibility(View.VISIBLE);
		new PetshowService(this) {
			public void onResult(PetshowXmlHandler xmlHandler) {
				if (xmlHandler.isStatOK()) {
					// The cast holds because this request is posted with a MyXmlHandler below.
					final ArrayList<Item> items = ((MyXmlHandler) xmlHandler).mListItems;
					ListView lv = (ListView) view.findViewById(R.id.listview);
					lv.setAdapter(new ItemAdapter(items, canDelete));
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							// The tapped item is handed over through a static field, which
							// PetshowViewVideo reads as App.curDownloadItem.
							App.curDownloadItem = items.get(position);
							startActivity(new Intent(PetshowHallBase.this,
									PetshowViewVideo.class));
						}
					});
					tv.setVisibility(View.GONE);
				} else {
					// On failure the ListView keeps whatever adapter it had before, and the
					// message stays visible above it.
					tv.setText(getResources().getString(R.string.loading_fail)
							+ " " + xmlHandler.getErrorMsg());
				}
			}
		}.post(url, new ArrayList<NameValuePair>(), new MyXmlHandler());
	}

	void confirmDelete(final Item x) {
		new AlertDialog.Builder(this).setTitle(R.string.del_title).setMessage(
				R.string.del_sure).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int n) {
						dlg.dismiss();
						delete(x);
					}
				}).setNegativeButton(android.R.string.cancel, null).create()
				.show();
	}

	/**
	 * Posts the item's id; on success refresh fetches the current list again.
	 */
	void delete(Item x) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("vid", String.valueOf(x.id)));
		new PetshowService(this) {
			public void before() {
				postShowProgressDialog(true, mActivity.getResources().getString(
						R.string.deleting));
			}

			public void onResult(PetshowXmlHandler xmlHandler) {
				if (xmlHandler.isStatOK()) {
					refresh();
				} else {
					showMessageBox(mActivity.getResources().getString(
							R.string.deleting_fail)
							+ " " + xmlHandler.getErrorMsg());
				}
			}

			public void after() {
				postShowProgressDialog(false, null);
			}
		}.post("http://www.petshow.example/petshow/service/?act=DELVIDEO",
				params, new PetshowXmlHandler());
	}

	class ItemAdapter extends ArrayAdapter<Item> {
		boolean	mCanDelete;

		ItemAdapter(ArrayList<Item> items, boolean canDelete) {
			super(PetshowHallBase.this, 0, items);
			mCanDelete = canDelete;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every text, the delete button's visibility and its listener are
			// set anew; otherwise a recycled row would keep parts of the item it showed before.
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.petshow_videolistitem,
						parent, false);
			}
			final Item x = getItem(position);
			((TextView) v.findViewById(R.id.desc)).setText(x.desc);
			((TextView) v.findViewById(R.id.user)).setText(x.user);
			((TextView) v.findViewById(R.id.date)).setText(x.date);
			((TextView) v.findViewById(R.id.hitcnt)).setText(Utils
					.formatBytes(x.fsize)
					+ ", "
					+ getResources().getString(R.string.hotcmtcnt)
					+ x.hitcnt + "/" + x.cmtcnt);
			View del = v.findViewById(R.id.del);
			del.setVisibility(mCanDelete ? View.VISIBLE : View.GONE);
			// The listener captures this row's item and replaces the one a recycled view had.
			del.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					confirmDelete(x);
				}
			});
			return v;
		}
	}

	/**
	 * Builds Items from item elements and their child elements, reading each element's text from
	 * the mBuilder kept by the base handler.
	 */
	static class MyXmlHandler extends PetshowXmlHandler {
		ArrayList<Item>	mListItems	= new ArrayList<Item>();
		Item			mItem;

		@Override
		public void onStartElement(String uri, String localName, String name,
				Attributes attributes) {
			super.onStartElement(uri, localName, name, attributes);
			// A new item element starts a fresh Item; child elements seen while mItem is null are
			// ignored below.
			if (localName.equals("item")) {
				mItem = new Item();
			}
		}

		@Override
		public void onEndElement(String uri, String localName, String name) {
			super.onEndElement(uri, localName, name);
			if (mItem == null) {
				return;
			}
			// The text is trimmed, so surrounding whitespace does not reach the number parsing
			// below.
			String val = mBuilder.toString().trim();
			if (localName.equals("item")) {
				// The closing item tag commits the Item to the list; an item that is never closed
				// is never added.
				mListItems.add(mItem);
				mItem = null;
			} else if (localName.equals("id")) {
				// The numeric fields go through parseLong and parseInt, which throw on text that
				// is not a plain number.
				mItem.id = Long.parseLong(val);
			} else if (localName.equals("desc")) {
				mItem.desc = val;
			} else if (localName.equals("user")) {
				mItem.user = val;
			} else if (localName.equals("date")) {
				mItem.date = val;
			} else if (localName.equals("cmtcnt")) {
				mItem.cmtcnt = Integer.parseInt(val);
			} else if (localName.equals("hitcnt")) {
				mItem.hitcnt = Integer.parseInt(val);
			} else if (localName.equals("fsize")) {
				mItem.fsize = Integer.parseInt(val);
			} else if (localName.equals("url")) {
				mItem.url = val;
			}
		}
	}
}
