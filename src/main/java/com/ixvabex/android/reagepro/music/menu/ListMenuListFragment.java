/*
 * Shows the menu as a grid of items and animates the items in and out. onCreateView inflates the
 * layout, tints its background from configuration and wires the cancel label. onActivityCreated
 * then builds the enter and exit grid layout animations, sets the adapter from the fragment
 * arguments and starts the enter animation. It relies on onCreateView having already set the grid
 * and layout fields. closeMenu swaps in the exit controller; its listener counts item ends, hides
 * items from the last one, and after the final item pops the menu fragments and tells the activity
 * the menu is closed.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import jp.co.garvebex.SPA000414.R;

/**
 * A Fragment class that shows the grid menu and plays the enter and exit
 * animations of its items
 */
public class ListMenuListFragment extends CustomizableFragment {

    /**
     * Only used as the tag of the debug log lines gated by Util._DEBUG.
     */
    private String TAG = "ListMenuListFragment";
    private GridView _menuGridView;
    private RelativeLayout _relativeLayout;

    /**
     * Counts onAnimationEnd calls of the exit animation, which the listener expects once for each
     * animated grid child; it is reset to 0 when it reaches the child count.
     */
    private int _exitAnimationCount = 0;
    /**
     * Counts enter onAnimationEnd calls in the same way, so clipping is restored only after the
     * last item has arrived.
     */
    private int _enterAnimationCount = 0;

    private Animation _exitAnimation = null;
    private GridLayoutAnimationController _exitAnimationController = null;
    private Animation _enterAnimation = null;
    private GridLayoutAnimationController _enterAnimationController = null;

    /**
     * Chooses between the animated path and the direct path, both in onActivityCreated and in
     * closeMenu.
     */
    private boolean _doAnimation = true;

    /**
     * Runs after onCreateView, so _menuGridView and _relativeLayout are already set when the
     * listeners and the adapter use them.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (_doAnimation) {

            // Times are in milliseconds: the enter animation lasts 400 ms after a 150 ms start
            // offset, and the exit animation lasts 300 ms.
            final long animationDuration = 400;
            final long delay = 150;

            // Column and row delays are fractions of the animation duration, read when the layout
            // runs. With the 400 ms enter animation, each column starts 40 ms and each row 200 ms
            // later; with the 300 ms exit animation they are 30 ms and 150 ms.
            final float _delay = 0.1f;
            final float _delayTime = 0.5f;

            final AccelerateInterpolator accInter = new AccelerateInterpolator(
                    1.5f);

            final AccelerateDecelerateInterpolator accDecIner = new AccelerateDecelerateInterpolator();

            final OvershootInterpolator overShoot = new OvershootInterpolator(
                    0.5f);

            // ANIMATION IN CODE
            _enterAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_in_from_bottom_grid);

            _enterAnimationController = new GridLayoutAnimationController(
                    _enterAnimation, _delay, _delayTime);

            _enterAnimation.setInterpolator(accDecIner);
            // An Animation keeps only the last interpolator set, so the enter animation runs with
            // the overshoot interpolator at tension 0.5.
            _enterAnimation.setInterpolator(overShoot);

            _enterAnimation.setDuration(animationDuration);
            // The controller adds each item's grid delay on top of this 150 ms offset.
            _enterAnimation.setStartOffset(delay);
            _enterAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {

                    _relativeLayout.invalidate();
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {

                    // Runs on every item end, so the menu buttons are enabled again as soon as the
                    // first item lands.
                    ListMenuFragment.setMenuEnable();
                    if (_relativeLayout != null) {
                        _relativeLayout.invalidate();
                    }

                    // once every item has finished, reset setClipChildren
                    _enterAnimationCount++;
                    // With 6 visible children, the sixth end resets the counter and turns clipping
                    // back on, so items stop drawing outside the layout.
                    if (_enterAnimationCount >= _menuGridView.getChildCount()) {
                        _enterAnimationCount = 0;

                        if (_relativeLayout != null) {
                            _relativeLayout.setClipChildren(true);
                        }
                    }

                }
            });

            _exitAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_out_to_bottom_grid);

            _exitAnimation.setInterpolator(accInter);

            // Integer math: 400 / 4 = 100, and 100 * 3 = 300 ms.
            _exitAnimation.setDuration(animationDuration / 4 * 3);

            _exitAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {

                    // Turning clipping off lets the items stay drawn while they slide past the
                    // layout's bounds.
                    _relativeLayout.setClipChildren(false);

                    // hide the items one by one from the last, then close the
                    // menu once all of them have finished
                    _exitAnimationCount++;
                    // The first end hides the last child and each later end hides the one before
                    // it; with 6 children the ends hide indexes 5, 4, 3, 2, 1 and 0. getChildAt
                    // returns null for an index out of range, so the null check skips extra ends.
                    if (_menuGridView.getChildAt(_menuGridView.getChildCount()
                            - _exitAnimationCount) != null) {
                        _menuGridView.getChildAt(
                                _menuGridView.getChildCount()
                                        - _exitAnimationCount).setVisibility(
                                View.INVISIBLE);
                    }
                    // Once every child has ended, the counter resets and the menu is popped.
                    if (_exitAnimationCount >= _menuGridView.getChildCount()) {
                        _exitAnimationCount = 0;
                        popBackAndExitMenu();
                    }
                }
            });

            _exitAnimationController = new GridLayoutAnimationController(
                    _exitAnimation, _delay, _delayTime);
            // Reverse order starts the last items first, matching the last-to-first hiding above.
            _exitAnimationController
                    .setOrder(GridLayoutAnimationController.ORDER_REVERSE);

            if (Util._DEBUG)
                Log.d(TAG, "onAnimationEnded");

            // The adapter receives the activity, the item layout and the fragment arguments.
            _menuGridView.setAdapter(new MenuItemAdapter(
                    (BaseActivity) getActivity(), R.layout.menu_gridmenu_item,
                    getArguments()));
            if (Util._DEBUG)
                Log.d(TAG, "onAnimationEnded  :: " + _menuGridView.getCount());

            // The enter controller is attached here, and the grid is invalidated so that it
            // redraws.
            _menuGridView.setLayoutAnimation(_enterAnimationController);

            _menuGridView.invalidate();

            _exitAnimationCount = 0;

        }
        else {

            // Without animation, only the adapter is set and no controllers exist, so closeMenu
            // takes its direct pop path.
            _menuGridView.setAdapter(new MenuItemAdapter(
                    (BaseActivity) getActivity(), R.layout.menu_gridmenu_item,
                    getArguments()));

        }

    }

    /**
     * Pops one back-stack entry for each fragment tagged blur_menu_fragment or grid_menu_fragment,
     * then marks the activity's menu as closed and calls fireAction. popBackStack is asynchronous,
     * so the loop does not change the fragment list it walks.
     */
    private void popBackAndExitMenu() {

        getFragmentManager().getBackStackEntryCount();
        for (Fragment frg : getFragmentManager().getFragments()) {
            if (frg != null) {

                if (Util._DEBUG)
                    Log.d(TAG, " frg ID  " + frg.getId());
                if (Util._DEBUG && (frg.getTag() != null))
                    Log.d(TAG, " frg tag " + frg.getTag());

                if ((frg.getTag() != null)
                        && ((frg.getTag().toString()
                                .equals("blur_menu_fragment")) || (frg
                                .getTag().toString()
                                .equals("grid_menu_fragment")))) {
                    getFragmentManager().popBackStack();
                }
            }
        }
        ((BaseActivity) getActivity()).setMenuOpened(false);
        ((BaseActivity) getActivity()).fireAction();

    }

    /**
     * Forces the container to match its parent, inflates without attaching (the fragment manager
     * adds the view) and keeps the views that later steps need.
     */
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

        final View view = inflater.inflate(R.layout.menu_gridmenu, container,
                false);

        // Kept in a field because the animation listeners invalidate it and toggle its child
        // clipping.
        _relativeLayout = (RelativeLayout) view
                .findViewById(R.id.menu_background_grid_menu);

        final ImageView bgImageView = (ImageView) view
                .findViewById(R.id.menu_background_image_view);

        final Bundle argument = getArguments();

        final ConfigurationManager configurationManager = ConfigurationManager
                .getInstance(getActivity());

        // The background is tinted only when arguments were set; otherwise the layout's own
        // background stays.
        if (argument != null) {

            // NOCOLOR marks a missing configuration key, which falls back to black.
            final String colorStr = configurationManager.getString(
                    "default_menu_background_color", "NOCOLOR");

            if (!colorStr.equals("NOCOLOR")) {

                final TypedValue typedValue = new TypedValue();
                // Reads the alpha dimension as a float, resolving any resource reference.
                getResources().getValue(R.dimen.menu_alpha_value, typedValue,
                        true);
                final String colorStrAlpha = Util.addAlpha(colorStr,
                        typedValue.getFloat());

                // Parsing as long lets an 8-digit hex string above 7FFFFFFF fit; the int cast
                // keeps the low 32 bits as ARGB, so "80FF0000" becomes 0x80FF0000.
                final long colornum = Long.parseLong(colorStrAlpha, 16);
                bgImageView.setBackgroundColor((int) colornum);

            }
            else {
                bgImageView.setBackgroundColor(Color.BLACK);
            }
        }

        final TextView cancelTextView = (TextView) view
                .findViewById(R.id.text_cancel_menu);

        // The cancel label comes from the localized message resources, and its color defaults to
        // white.
        cancelTextView.setText(MultipleLanguagesManager.getInstance(
                getActivity()).getMessageResource("menu_cancel"));

        cancelTextView.setTextColor(configurationManager.getColor(
                "default_menu_text_color", Color.WHITE));

        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                ListMenuListFragment.this.closeMenu();
            }

        });

        _menuGridView = (GridView) view.findViewById(R.id.grid_menu_view);

        setTitleOverwrite(false);

        return view;

    }

    /**
     * Enables the menu buttons again first. With animation, it attaches the exit controller, and
     * the exit listener pops the menu after the last item; without it, it pops at once.
     */
    public void closeMenu() {

        ListMenuFragment.setMenuEnable();

        if (_doAnimation) {
            _menuGridView.setLayoutAnimation(_exitAnimationController);
            _menuGridView.invalidate();
        }
        else {
            popBackAndExitMenu();
        }

    }

    /**
     * When super supplies no animation but a transition resource id is given, loads that resource
     * so fragment transitions still animate. The attached listener does nothing.
     */
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter,
            final int nextAnim) {

        Animation animation = super
                .onCreateAnimation(transit, enter, nextAnim);
        if (animation == null && nextAnim != 0) {

            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (animation != null) {
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {

                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }
            });
        }
        return animation;

    }

    @Override
    public void onPause() {

        super.onPause();

    }

}
