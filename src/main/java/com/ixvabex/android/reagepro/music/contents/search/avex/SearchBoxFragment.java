package com.ixvabex.android.reagepro.music.contents.search.avex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.SearchActivity;

import jp.co.garvebex.SPA000414.R;

/**
 * Keyword box of the main screen (configuration "search_box", which are this fragment's
 * arguments). Submitting a keyword opens the product search results for it in SearchActivity.
 */
public class SearchBoxFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_box, container, false);

		TextView keywordText = (TextView)view.findViewById(R.id.search_box_text);
		keywordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The enter key reports both its down and its up; only the down submits.
				String keyword = v.getText().toString().trim();
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && keyword.length() > 0) {
					SearchActivity.openWithKeyword(getArguments(), getActivity(), keyword);
				}
				return true;
			}
		});
		return view;
	}
}
