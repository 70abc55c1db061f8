/*
 * Shows search results in a ListView under a header line. NewSearchFragment passes the response
 * JSON through the package constructor. onSaveInstanceState stores that JSON as a string, and
 * onCreate restores it when the system recreates the fragment through the empty constructor.
 * onCreateView reads the keyword from the arguments and hands the keyword, the header TextView and
 * the JSON to NewSearchAdapter. The screen title is set in both onViewCreated and onResume, and a
 * right swipe pops back.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;
import com.ixvabex.android.reagepro.music.header.HeaderFragment;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新APPLINKで取得した情報の表示画面
 *
 * （APIで取得したデータを表示）
 */
public class NewSearchResultListFragment extends Fragment {
    private MultipleLanguagesManager _multipleLanguagesManager = null;
    /**
     * Static, so all instances share it and each onCreateView replaces it with its own arguments'
     * keyword.
     */
    private static String _searchKeyword;
    private NewSearchAdapter _searchListAdapter = null;
    private static final String KEY_JSON_DATA = "new_search_result_json_data";
    /**
     * Per instance: the data that this fragment displays.
     */
    private JSONObject _jsonData;

    /**
     * Suppresses the lint rule against non-default fragment constructors. The empty constructor
     * below is what the system uses when it recreates the fragment.
     */
    @SuppressLint("ValidFragment")
    NewSearchResultListFragment(JSONObject json) {
        this._jsonData = json;
    }

    public NewSearchResultListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the constructor gave no JSON. An unparsable saved string leaves
        // _jsonData null, and the adapter then shows no rows.
        if (this._jsonData == null && savedInstanceState != null) {
            String saved = savedInstanceState.getString(KEY_JSON_DATA);
            if (saved != null) {
                try {
                    this._jsonData = new JSONObject(saved);
                } catch (JSONException e) {
                    // leave _jsonData unset
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a string because a Bundle cannot hold a JSONObject directly.
        if (this._jsonData != null) {
            outState.putString(KEY_JSON_DATA, this._jsonData.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

        View v = inflater.inflate(R.layout.contents_new_search_result_list, null, false);
        ListView listView = (ListView) v.findViewById(R.id.discography_main_list_view);

        // header
        View header = inflater.inflate(R.layout.contents_new_search_result_header, null, false);
        TextView headerText = (TextView)header.findViewById(R.id.new_search_result_header_title);

        // リストの設定
        listView.setDivider(null);
        Bundle args = getArguments();
        // Expects arguments to be set, as NewSearchFragment does, carrying the keyword under
        // SEARCH_ARGUMENT.
        _searchKeyword =  args.getString(NewSearchFragment.SEARCH_ARGUMENT);

        // headerをlistViewに加える
        listView.addHeaderView(header);

        // The adapter writes the count message into headerText itself, so the header must exist
        // before this call.
        _searchListAdapter = new NewSearchAdapter(R.layout.contents_new_search_result_list_item, this, this._searchKeyword, headerText, this._jsonData);
        listView.setAdapter(_searchListAdapter);
        // スワイプで Fragment を戻す
        v.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext()) {
            public void onSwipeLeft() {
                // Nothing Action
            }

            public void onSwipeRight() {
                BaseActivity baseActivity = (BaseActivity)getActivity();
                baseActivity.performSwipeRightPopBack();
            }
        });

        return v;
    }

    /**
     * ヘッダーのタイトルを設定する
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
        if (header != null && header instanceof HeaderFragment) {
            header.setTitleText(this._multipleLanguagesManager.getMessageResource("search_result_title"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).disableSubMenu(true);
        ((BaseActivity) getActivity()).disableShareMenu(true);
        // Set again on resume, so the title is restored when this screen comes back into view.
        CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(R.id.header);
        if (header != null && header instanceof HeaderFragment) {
            header.setTitleText(this._multipleLanguagesManager.getMessageResource("search_result_title"));
        }
    }

    public void closeFragment() {
        // Pops the top back stack entry. NewSearchFragment calls this to close an older result
        // screen before starting a new one.
        getFragmentManager().popBackStack();
    }

}
