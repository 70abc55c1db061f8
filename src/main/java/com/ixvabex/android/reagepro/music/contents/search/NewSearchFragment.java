/*
 * Shows the keyword entry menu and runs the search. The search button stays disabled until the
 * field has text. A tap builds the request URL from the configured base URL, the UTF-8 encoded
 * keyword and "&lang=" with the language suffix, then runs SearchResultGetter. That task fetches
 * and parses the JSON off the main thread into _json. Back on the main thread it closes any
 * earlier result screen, hands the JSON and keyword to a new NewSearchResultListFragment, pops the
 * "new_search_result_list" entry, closes this menu and shows the result. No result screen opens if
 * the request or the parse fails, the dialog is cancelled, or this fragment is no longer added.
 */
package com.ixvabex.android.reagepro.music.contents.search;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 検索キーワードの入力画面
 */
public class NewSearchFragment extends CustomizableFragment {
    /**
     * Static base URL, read from configuration in onCreateView. It is null when the key is not
     * configured, and then the search button does nothing.
     */
    private static String search_url = "";
    public static final String SEARCH_URL = "default_search_api_url";
    public static final String SEARCH_ARGUMENT = "new_search_keyword";
    private MultipleLanguagesManager _multipleLanguagesManager;
    private EditText _searchText;
    private Button _searchButton;
    private JSONObject _json;
    /**
     * Static, so a later search, even from another instance of this menu, can find and close the
     * result screen opened last.
     */
    private static NewSearchResultListFragment _fragment;

    /**
     * Runs one search request. Its only parameter is the full URL, and the parsed result is left
     * in the outer _json field.
     */
    private class SearchResultGetter extends AsyncTask<String, Void, Void> {
        private ProgressDialog mProgressDialog = null;
        private boolean mIsShowProgressDialog;
        private String mSearchText;
        private boolean mSucceeded = false;

        /**
         * constructor
         *
         * @param isShowProgressDialog whether progress dialog is displayed
         * @param searchText search keyword
         */
        SearchResultGetter(boolean isShowProgressDialog, String searchText) {
            this.mIsShowProgressDialog = isShowProgressDialog;
            this.mSearchText = searchText;
        }

        @Override
        protected void onPreExecute() {
            if (this.mIsShowProgressDialog) {
                this.mProgressDialog = new ProgressDialog(getActivity());
                this.mProgressDialog.setMessage("Loading...");
                this.mProgressDialog.setCancelable(true);
                this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(false) does not interrupt the request. Once the task is
                        // cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no
                        // result screen opens.
                        SearchResultGetter.this.cancel(false);
                        dialog.dismiss();
                    }
                });
                this.mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... urls) {
            // The client sends the app's default HTTP headers from ApplicationStateManager.
            HttpClient client = new HttpClient(ApplicationStateManager.getInstance(((BaseActivity) getActivity())
                    .getApplicationContext()).getDefaultHttpHeaders());
            try {
                // urls[0] is the complete URL built in the button listener, keyword and language
                // already appended.
                String searchResult = client.get(urls[0] /* url */);
                // On a network or parse error, mSucceeded stays false and onPostExecute opens no
                // result screen.
                _json = new JSONObject(searchResult);
                mSucceeded = true;
            } catch (HttpNetworkException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed first, whether or not the search succeeded.
            if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                this.mProgressDialog.dismiss();
            }
            if (!this.isCancelled() && mSucceeded) {
                // The menu may have been removed while the request ran. In that case nothing is
                // shown.
                if (!NewSearchFragment.this.isAdded()) {
                    return;
                }

                // The previous result screen is closed by popping the back stack before the new
                // one is created.
                if (_fragment != null && _fragment.isAdded()) {
                    _fragment.closeFragment();
                }

                _fragment = new NewSearchResultListFragment(_json);
                // The same Bundle object is reused, so the keyword is also written into this
                // fragment's own arguments.
                Bundle adapter = NewSearchFragment.this.getArguments();
                adapter.putString(NewSearchFragment.SEARCH_ARGUMENT, mSearchText);
                _fragment.setArguments(adapter);
                // Pops everything down to and including the entry named "new_search_result_list"
                // before the new screen is added.
                NewSearchFragment.this.getFragmentManager().popBackStack("new_search_result_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                NewSearchFragment.this.closeMenu();
                ((BaseActivity) NewSearchFragment.this.getActivity()).setContent(_fragment, BaseActivity.DEFAULT_COMPONENTS, 3);
                ((BaseActivity) NewSearchFragment.this.getActivity()).setExitOnBack(false);

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ConfigurationManager _configurationManager = ConfigurationManager.getInstance(getActivity());
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.search, container, false);
        LinearLayout viewBackGround = (LinearLayout) rootView.findViewById(R.id.search_view_background);

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_top_search);
        rootView.findViewById(R.id.frame_layout_list).startAnimation(anim);

        TextView title = (TextView) rootView.findViewById(R.id.text_app_search);
        title.setText(_multipleLanguagesManager.getMessageResource("app_search_text"));

        _searchText = (EditText) rootView.findViewById(R.id.search_text);
        _searchText.setHint(_multipleLanguagesManager.getMessageResource("search_hint_uir"));

        _searchButton = (Button) rootView.findViewById(R.id.search_button);
        _searchButton.setText(_multipleLanguagesManager.getMessageResource("search_button_name"));

        TextView textCancel = (TextView) rootView.findViewById(R.id.text_cancel_menu);
        textCancel.setText(_multipleLanguagesManager.getMessageResource("menu_cancel"));

        TextView textExplanation = (TextView) rootView.findViewById(R.id.text_explanation);
        textExplanation.setTextColor(_configurationManager.getColor("default_menu_text_color", Color.WHITE));
        textExplanation.setText(_multipleLanguagesManager.getMessageResource("search_explanation"));
        // Re-read on every view creation, so a changed configuration applies the next time the
        // menu opens.
        search_url = _configurationManager.getString(SEARCH_URL, null);

        //Set colors
        title.setTextColor(_configurationManager.getColor("default_menu_text_color", Color.WHITE));
        textCancel.setTextColor(_configurationManager.getColor("default_menu_text_color", Color.WHITE));

        _searchButton.setTextColor(_configurationManager.getColor("default_contents_title_text_color",
                Color.WHITE));
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        // "NOCOLOR" means no menu background color is configured, and black is used. Otherwise
        // Util.addAlpha applies the alpha from search_alpha_value.
        String menuBgColorStr = _configurationManager.getString("default_menu_background_color", "NOCOLOR");
        if (!menuBgColorStr.equals("NOCOLOR")) {
            TypedValue tv = new TypedValue();
            getResources().getValue(R.dimen.search_alpha_value, tv, true);
            // The hex string is parsed as a long because an ARGB value with a high alpha byte
            // exceeds the int range. For example, "CC000000" is 3422552064 as a long and becomes a
            // negative int with the same bits.
            viewBackGround.setBackgroundColor((int) Long.parseLong(Util.addAlpha(menuBgColorStr, tv.getFloat()), 16));
        } else {
            viewBackGround.setBackgroundColor(Color.BLACK);
        }

        // Starts disabled because the field is empty when the view is created.
        enableSearchButton(false);

        _searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (search_url != null) {
                    // The keyword is captured at tap time and later passed to the result screen as
                    // its argument.
                    SearchResultGetter searchResultGetter = new SearchResultGetter(true, _searchText.getText().toString());
                    try {
                        // The keyword is URL-encoded as UTF-8, so "a b" is sent as "a+b". The base
                        // URL is expected to end where the keyword value begins.
                        searchResultGetter.execute(search_url
                                + URLEncoder.encode(_searchText.getText().toString(), "UTF-8")
                                + "&lang=" + _multipleLanguagesManager.getLanguagesSuffix());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        _searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables the button, including text made only of spaces.
                boolean anyLength = (_searchText.getText().toString().length() > 0);

                enableSearchButton(anyLength);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setTitleOverwrite(false);

        return rootView;
    }

    /**
     * 検索ワードに基づき、Buttonの状態を制御する
     * 線色をfillする
     * @param anyLength 検索ワードが入力されているか
     */
    private void enableSearchButton(boolean anyLength) {
        ConfigurationManager _configurationManager = ConfigurationManager.getInstance(getActivity());
        Resources res = getActivity().getResources();
        // The drawable is loaded again on each call and tinted with a color filter before being
        // set as the background.
        Drawable roundRectBack = res.getDrawable(R.drawable.shape_rounded_rectangle);

        _searchButton.setEnabled(anyLength);
        int color;
        // An enabled button uses the theme key color, falling back to blue. A disabled button uses
        // a fixed grey.
        if (anyLength) {
            color = _configurationManager.getColor("default_title_key_color", Color.BLUE);
            roundRectBack.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            color = Color.rgb(176, 186, 192);
            roundRectBack.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        _searchButton.setBackgroundDrawable(roundRectBack);
    }

    public void closeMenu() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_top);
        // アニメーション終了後の状態を保持する
        anim.setFillAfter(true);
        // Plays the slide-out on this view and pops the back stack once for each fragment tagged
        // "search_fragment". Fill-after keeps the panel hidden while the pop completes.
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment != null && fragment.getTag() != null) {
                if (fragment.getTag().toString().equals("search_fragment")) {
                    getView().findViewById(R.id.frame_layout_list).startAnimation(anim);
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

}
