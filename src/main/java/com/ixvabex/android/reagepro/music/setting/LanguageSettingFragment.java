/*
 * Lists the languages offered by MultipleLanguagesManager in a ListView and lets the user switch
 * the app language. A tap on a row goes to setUpNewLanguageMode. If the chosen code differs from
 * the current one, a confirmation dialog appears. Confirming persists the new code through
 * ApplicationStateManager and reboots the application. The inner adapter draws each row and
 * highlights the language stored as current by swapping text and background colours.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.header.CustomizableHeader;

import java.util.List;

import jp.co.garvebex.SPA000414.R;

/**
 * This is Language Setting Fragment.
 * <p>
 */
public class LanguageSettingFragment extends CustomizableFragment {
    // Ignores further clicks for a second after one is handled
    boolean  hasClickeded;
    /**
     * Fetched in onCreateView and used by setUpNewLanguageMode for the current suffix and the
     * dialog message.
     */
    private MultipleLanguagesManager _multipleLanguagesManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The list is built in code and returned directly as the fragment's root view.
        ListView langList = new ListView(this.getActivity());
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
        langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                // The Handler is created on the thread delivering clicks, so the delayed reset of
                // hasClickeded runs on that same thread.
                if(hasClickeded==false){
                    hasClickeded = true;
                    ListView lv = (ListView)parent;
                    // The adapter's getItem returns MultipleLanguages, so the item at the tapped
                    // position is the language to switch to.
                    MultipleLanguagesManager.MultipleLanguages languagesInfo =
                                (MultipleLanguagesManager.MultipleLanguages) lv.getAdapter().getItem(position);
                    LanguageSettingFragment.this.setUpNewLanguageMode( languagesInfo );
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hasClickeded = false;
                        }
                    }, 1000);
                }
            }
        });

        // The title comes from the "languages" argument; nothing is set when no header fragment
        // exists.
        CustomizableHeader header = (CustomizableHeader) getFragmentManager().findFragmentById(
                R.id.header);
        if (header != null) {
            header.setTitleText(getArguments().getString("languages"));
        }

        LanguageSettingAdapter adapter = new LanguageSettingAdapter(
                (BaseActivity) this.getActivity(), R.layout.contents_language_setting_item);
        // Removes row separators entirely; pressed and selected rows are drawn by
        // list_item_selector.
        langList.setDivider(null);
        langList.setDividerHeight(0);
        langList.setSelector(R.drawable.list_item_selector);
        langList.setAdapter(adapter);
        setTitleOverwrite( false );
        // Right swipe pops back through the activity; left swipe does nothing.
        langList.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity())
                .getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                BaseActivity activity = ((BaseActivity) getActivity());
                activity.performSwipeRightPopBack();
            }

            @Override
            public void onSwipeLeft() {
                // nop
            }

        });
        return langList;
    }

    /**
     * Compares the current suffix from MultipleLanguagesManager with the tapped language's code;
     * when they are equal, no dialog is shown and nothing changes.
     */
    private void setUpNewLanguageMode( MultipleLanguagesManager.MultipleLanguages languagesInfo ) {
        String appLangCode = _multipleLanguagesManager.getLanguagesSuffix();
        final String selectLangCode = languagesInfo.getLangCd();
        if ( !appLangCode.equals( selectLangCode ) ) {
            final BaseActivity activity = (BaseActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // The dialog text is fetched by key, so it appears in the current language.
            builder.setMessage(_multipleLanguagesManager.getMessageResource("language_change"));
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.yes,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The new code and the change flag are saved, and the stored
                            // application state cleared, before rebootApplication is called.
                            dialog.dismiss();
                            final ApplicationStateManager appStateManager = ApplicationStateManager
                                    .getInstance(activity);
                            appStateManager.saveApplicationLanguageCode( selectLangCode );
                            appStateManager.saveIsLanguageChange();
                            appStateManager.clearApplicationState();
                            activity.rebootApplication();
                        }
                    });
            builder.setNegativeButton(android.R.string.no,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining only closes the dialog; nothing is saved.
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Adapter listing the available languages.
     */
    private class LanguageSettingAdapter extends BaseAdapter {
        /**
         * The language list, colours and current code are captured once at construction, so later
         * changes need a new adapter to show.
         */
        private List<MultipleLanguagesManager.MultipleLanguages> _languagesInfo = null;
        private int _textColor;
        private int _bgColor;
        private BaseActivity _baseActivity;
        private int _layout;
        private String _langCode;

        public LanguageSettingAdapter( BaseActivity activity, int layout ) {
            MultipleLanguagesManager multipleLanguagesManager
            = MultipleLanguagesManager.getInstance( activity );

            _languagesInfo = multipleLanguagesManager.getLanguagesInfoList();

            ConfigurationManager cfm = ConfigurationManager.getInstance(activity);
            _textColor = cfm.getColor("default_contents_sub_text_color",
                    Color.BLACK);
            _bgColor = cfm.getColor("default_contents_text_background_color",
                    Color.WHITE);

            // The current code is read from ApplicationStateManager and compared in getView with
            // each entry's getLangCd to choose the highlighted row.
            _langCode = ApplicationStateManager.getInstance( activity ).getApplicationLanguageCode();

            _baseActivity = activity;

            _layout = layout;
        }

        @Override
        public int getCount() {
            return _languagesInfo.size();
        }

        @Override
        public MultipleLanguagesManager.MultipleLanguages getItem(int position) {
            return _languagesInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler looks items up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder kept in the row's tag so recycled rows skip findViewById.
            class ViewHolder {
                TextView    text;
            }

            View view = convertView;
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) _baseActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(_layout, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) view.findViewById(R.id.lang_name);
                holder.text.setTextColor(_textColor);
                holder.text.setBackgroundColor(_bgColor);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MultipleLanguagesManager.MultipleLanguages multipleLanguages
                = _languagesInfo.get(position);
            holder.text.setText(multipleLanguages.getLangDispName());

            // The current language is shown inverted: with defaults, white text on a black
            // background. Both branches set both colours because a recycled row may still carry
            // the other scheme.
            if (_langCode.equals(multipleLanguages.getLangCd())) {
                holder.text.setTextColor(_bgColor);
                holder.text.setBackgroundColor(_textColor);
            } else {
                holder.text.setTextColor(_textColor);
                holder.text.setBackgroundColor(_bgColor);
            }
            return view;
        }
    }
}
