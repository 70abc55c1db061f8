/*
 * Shows a sub menu list that slides in from the bottom as soon as its view is created. The item
 * strings and the related fragment come from the constructor, which stores them in static fields
 * that every instance reads when building its adapter. The background is tinted from configuration
 * in the same way as the grid menu, and cancel calls closeSubMenu, which slides the list out and
 * pops the sub menu fragment.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.List;

import jp.co.garvebex.SPA000414.R;

/**
 * An Fragment class that loads the sub menu list
 * 
 * 
 */
public class ListMenuSubFragment extends CustomizableFragment {

    /**
     * Used only as the tag of the debug log lines.
     */
    private String TAG = "ListMenuListFragment";
    private ListView _listSubMenu;
    /**
     * Static, so any instance, including one made with the no-argument constructor, uses the
     * values stored by the latest two-argument constructor call, or null before the first one.
     */
    public static List<String> _subMenuItem = null;
    public static Fragment _fragmentSub = null;

    /**
     * Overwrites both static fields for all instances.
     */
    public ListMenuSubFragment(final List<String> subMenuItem,
            final Fragment fragmentSub) {

        _subMenuItem = subMenuItem;
        _fragmentSub = fragmentSub;
    }

    /**
     * Used when the framework re-creates the fragment; it leaves the static fields as they were.
     */
    public ListMenuSubFragment() {

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        if (container != null) {
            container.setLayoutParams(lp);
        }
        final View view = inflater.inflate(R.layout.menu_submenu, container,
                false);
        // The slide-in starts on the list container at once, before the view is attached.
        view.findViewById(R.id.frame_layout_list).startAnimation(
                AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_in_from_bottom_list));
        final ImageView bgImageView = (ImageView) view
                .findViewById(R.id.menu_background_image_view);

        _listSubMenu = (ListView) view.findViewById(R.id.list_submenu_view);

        // The adapter receives this fragment together with the static items and the related
        // fragment.
        _listSubMenu.setAdapter(new SubMenuItemAdapter(
                (BaseActivity) getActivity(), R.layout.menu_submenu_item,
                getArguments(), this, _subMenuItem, _fragmentSub));

        final Bundle argument = getArguments();

        // The same rule as the grid menu: tint only when arguments exist, and use black when the
        // key is NOCOLOR.
        if (argument != null) {
            final ConfigurationManager configurationManager = ConfigurationManager
                    .getInstance(getActivity());

            final String colorStr = configurationManager.getString(
                    "default_menu_background_color", "NOCOLOR");
            if (!colorStr.equals("NOCOLOR")) {
                final TypedValue typedValue = new TypedValue();
                getResources().getValue(R.dimen.menu_alpha_value, typedValue,
                        true);
                final String colorStrAlpha = Util.addAlpha(colorStr,
                        typedValue.getFloat());

                // Parsed as long and cast to int, so an 8-digit ARGB hex string keeps its high
                // alpha byte.
                final long colornum = Long.parseLong(colorStrAlpha, 16);
                bgImageView.setBackgroundColor((int) colornum);

            }
            else {
                bgImageView.setBackgroundColor(Color.BLACK);
            }
        }

        final TextView cancelTextView = (TextView) view
                .findViewById(R.id.text_cancel_menu);

        cancelTextView.setText(MultipleLanguagesManager.getInstance(
                getActivity()).getMessageResource("menu_cancel"));

        // Unlike the grid menu, the cancel text color defaults to gray.
        cancelTextView.setTextColor(ConfigurationManager.getInstance(
                getActivity()).getColor("default_menu_text_color",
                Color.GRAY));

        cancelTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                ListMenuSubFragment.this.closeSubMenu();

            }
        });
        setTitleOverwrite(false);
        return view;
    }

    /**
     * Re-enables the menu bar's buttons, starts the slide-out on the list and pops one back-stack
     * entry for each fragment tagged grid_menu_sub_fragment. fillAfter holds the list at its end
     * position.
     */
    public void closeSubMenu() {

        ListMenuFragment.setMenuEnable();

        final Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_to_bottom);

        animation.setFillAfter(true);

        for (Fragment frg : getFragmentManager().getFragments()) {
            if (frg != null) {

                if (Util._DEBUG)
                    Log.d(TAG, " frg ID  " + frg.getId());
                if (Util._DEBUG && (frg.getTag() != null))
                    Log.d(TAG, " frg tag " + frg.getTag());

                if ((frg.getTag() != null)
                        && (frg.getTag().toString()
                                .equals("grid_menu_sub_fragment"))) {
                    // The slide-out starts on this fragment's list for each matching tag; the pop
                    // is queued, so the view is still there when the animation starts.
                    getView().findViewById(R.id.frame_layout_list)
                            .startAnimation(animation);

                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

}
