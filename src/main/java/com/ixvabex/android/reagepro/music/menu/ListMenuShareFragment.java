/*
 * Shows a frameless share dialog with a schedule option and an optional social option. The target
 * fragment given at construction is read in onCreate into _shareFragment and cast to ContainShare
 * when an option is tapped. Each tap, on an option or on either background, ends in closeMenu,
 * which plays the exit layout animation and then pops the fragment tagged
 * grid_menu_share_fragment. The option widths are copied from the share menu view held by
 * ListMenuFragment.
 */
package com.ixvabex.android.reagepro.music.menu;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment.ShareType;

import jp.co.garvebex.SPA000414.R;

/**
 * An Fragment class that loads the share menu
 * 
 * 
 */
public class ListMenuShareFragment extends DialogFragment {

    /**
     * Holds the enter controller first; closeMenu replaces it with an exit controller.
     */
    private LayoutAnimationController _enterExitAnimation = null;
    private LinearLayout _bgMainView = null;
    /**
     * Set in onCreate from the target fragment; the option clicks cast it to ContainShare.
     */
    private Fragment _shareFragment = null;

    /**
     * The framework re-creates fragments through the public no-argument constructor; the target
     * fragment is then restored by the fragment manager.
     */
    public ListMenuShareFragment() {

    }

    public ListMenuShareFragment(final Fragment fragment) {

        // As the target it is restored when the system re-creates this menu (see onCreate).
        setTargetFragment(fragment, 0);

    }

    /**
     * Inflates the share menu, colors both options from configuration, shows or hides the social
     * option, wires every tap to closeMenu and sizes the options.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.menu_sharemenu,
                container, false);

        final TextView shareSocialTextView = (TextView) rootView
                .findViewById(R.id.menu_share_social);
        final TextView shareScheduleTextView = (TextView) rootView
                .findViewById(R.id.menu_share_schedule);

        final RelativeLayout bgSubView = (RelativeLayout) rootView
                .findViewById(R.id.menu_share_menu_bg);
        _bgMainView = (LinearLayout) rootView.findViewById(R.id.menu_share_menu);

        final ConfigurationManager configurationManager = ConfigurationManager
                .getInstance(getActivity());

        // The arguments must be set, because getBoolean is called on them without a null check.
        final Bundle argument = getArguments();

        final int menuTextColorInt = configurationManager.getColor(
                "default_menu_text_color", Color.WHITE);

        shareScheduleTextView.setBackgroundColor(configurationManager.getColor(
                "default_title_key_color", Color.BLACK));

        shareSocialTextView.setBackgroundColor(configurationManager.getColor(
                "default_title_key_color", Color.BLACK));

        // The row itself is transparent; only the option labels get the title key color.
        _bgMainView.setBackgroundColor(Color.TRANSPARENT);

        // A 400 ms slide-in runs as the row's layout animation on its first layout.
        final Animation enterAnimation = AnimationUtils.loadAnimation(
                getActivity(), R.anim.slide_in_from_bottom_grid);
        enterAnimation.setDuration(400);
        _enterExitAnimation = new LayoutAnimationController(enterAnimation);
        _bgMainView.setLayoutAnimation(_enterExitAnimation);

        shareScheduleTextView.setTextColor(menuTextColorInt);
        shareSocialTextView.setTextColor(menuTextColorInt);

        // Bundle.getBoolean returns false for a missing key, so the social option is shown only
        // when is_share_social is true. GONE also removes it from the layout.
        if (argument.getBoolean("is_share_social")) {
            shareSocialTextView.setVisibility(View.VISIBLE);
        }
        else {
            shareSocialTextView.setVisibility(View.GONE);
        }

        // Tells the target which share was chosen before closing, so the choice is delivered even
        // though the dialog is popped afterwards.
        shareScheduleTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                ((ContainShare) _shareFragment)
                        .shareClick(ShareType.Scheduel_Share);
                ListMenuShareFragment.this.closeMenu();
            }
        });

        shareSocialTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                ((ContainShare) _shareFragment)
                        .shareClick(ShareType.Social_Share);
                ListMenuShareFragment.this.closeMenu();
            }
        });

        // Taps on the background or on the row close the menu without sharing.
        bgSubView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                ListMenuShareFragment.this.closeMenu();
            }
        });
        _bgMainView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                ListMenuShareFragment.this.closeMenu();
            }
        });

        // Both options take the width of the share menu view in ListMenuFragment and wrap their
        // height.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ListMenuFragment.getShareMenu().getWidth(),
                FrameLayout.LayoutParams.WRAP_CONTENT);

        shareScheduleTextView.setLayoutParams(lp);
        shareSocialTextView.setLayoutParams(lp);

        return rootView;
    }

    /**
     * Pops one back-stack entry for each fragment tagged grid_menu_share_fragment; the pops are
     * queued, so the loop over the list is not disturbed.
     */
    private void popBackAndExitMenu() {

        for (Fragment frg : getFragmentManager().getFragments()) {
            if (frg != null) {
                if ((frg.getTag() != null)
                        && (frg.getTag().toString()
                                .equals("grid_menu_share_fragment"))) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * super.onCreateDialog returns a dialog with no content yet, which is when requestFeature must
     * be called. The gravity is set on the window's attribute object.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // ----------- customizing the dialog's hidden title bar
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // A touch outside cancels the dialog directly, which skips closeMenu and its call to
        // setMenuEnable.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The target fragment is read here rather than in the constructor, so a re-created
        // instance also gets it.
        _shareFragment = getTargetFragment();
        // Theme 0 keeps the default theme for the no-frame style.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    /**
     * Re-enables the menu bar's buttons and plays a fresh 400 ms exit layout animation on the menu
     * row. When it ends, the row is hidden
     * so it does not spring back to its start position, and then its fragment is popped.
     */
    public void closeMenu() {

        ListMenuFragment.setMenuEnable();

        final Animation exitAnimation = AnimationUtils.loadAnimation(
                getActivity(), R.anim.slide_out_to_bottom_grid);
        exitAnimation.setDuration(400);

        exitAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {

                _bgMainView.setVisibility(View.INVISIBLE);
                popBackAndExitMenu();

            }
        });
        // A new controller is built each time, so the exit listener is attached to a freshly
        // loaded animation.
        _enterExitAnimation = new LayoutAnimationController(exitAnimation);
        _bgMainView.setLayoutAnimation(_enterExitAnimation);
        _bgMainView.invalidate();
    }
}
