/*
 * Keeps an ordered list of image entries and builds a clickable ImageView for any one of them.
 * Each entry is an image name, an optional link or action, and a trim flag, stored at the same
 * index of four parallel lists. Both view builders load the image through ConfigurationManager and
 * differ only in how they size it. Their click listeners are identical and ignore clicks while
 * BaseActivity reports a swipe in progress. A click opens an applink detail screen or a URL and
 * then records a page view, or else fires the entry's action.
 */
package com.ixvabex.android.reagepro.music.drawable;

import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.Tracker;
import com.ixvabex.android.reagepro.music.Util;
import com.ixvabex.android.reagepro.music.contents.search.NewSearchAppLinkHelper;
import com.ixvabex.android.reagepro.music.widget.PressableImageView;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class LinkableDrawableList {
    /**
     * _items, _links, _actions and _trims are parallel lists: every add method appends exactly one
     * element to each, so index i refers to the same entry in all four; no add method sets both a
     * link and an action.
     */
    private final ArrayList<String> _items = new ArrayList<String>();
    private final ArrayList<String> _links = new ArrayList<String>();
    private final ArrayList<String> _actions = new ArrayList<String>();
    private final ArrayList<Boolean> _trims = new ArrayList<Boolean>();

    private final BaseActivity _baseActivity;
    private final int _maxWidth;
    private final int _maxHeight;

    private final Fragment _homeFragment;

    private MultipleLanguagesManager _multipleLanguagesManager;

    public LinkableDrawableList(BaseActivity baseActivity, int maxWidth, int maxHeight, Fragment fragment) {
        _baseActivity = baseActivity;
        _maxWidth     = maxWidth;
        _maxHeight    = maxHeight;
        _homeFragment = fragment;

        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_baseActivity);
    }

    /**
     * Trim defaults to true in all three short add overloads.
     */
    public void add(String item) {
        add(item, true);
    };

    public void addWithUrl(String item,String link) {
        addWithUrl(item, link, true);
    };

    public void addWithAction(String item,String action) {
        addWithAction(item, action, true);
    };

    /**
     * Link and action are both null, so a click on this entry does nothing.
     */
    public void add(String item,boolean trim) {
        _items.add(item);
        _links.add(null);
        _actions.add(null);
        _trims.add(trim);
    }
    public void addWithUrl(String item,String link,boolean trim) {
        _items.add(item);
        _links.add(link);
        _actions.add(null);
        _trims.add(trim);
    }
    public void addWithAction(String item,String action,boolean trim) {
        _items.add(item);
        _links.add(null);
        _actions.add(action);
        _trims.add(trim);
    }
    public int size() {
        return _items.size();
    }

    /**
     * Precondition: position must be below size(); larger values throw InvalidParameterException,
     * and a negative value fails inside ArrayList.get instead.
     */
    ImageView createImageView(final int position) {
        if(position>=_items.size()) {
            throw new InvalidParameterException();
        }

        boolean trim = _trims.get(position);
        ImageView imageView = new ImageView(_baseActivity);


        Drawable d = ConfigurationManager.getInstance(_baseActivity).loadDrawable(_items.get(position));

        Matrix matrix = new Matrix();
        imageView.setLayoutParams(new ViewGroup.LayoutParams(_maxWidth,_maxHeight));
        // Scales each axis separately so the image exactly fills maxWidth x maxHeight, without
        // keeping its aspect ratio; for example, a 200x100 image in a 400x400 box gets scale 2.0
        // by 4.0. An intrinsic size of 0 gives an infinite float scale.
        matrix.setScale((float)_maxWidth / d.getIntrinsicWidth(), (float)_maxHeight / d.getIntrinsicHeight());

        // The image matrix is only used with scale type MATRIX, so it affects trimmed entries
        // only; untrimmed entries are fitted by FIT_CENTER.
        imageView.setImageMatrix(matrix);
        if (trim) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }
        imageView.setImageDrawable(d);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // スワイプ中でなければクリックを処理する
                if (!BaseActivity.isSwipeInProgress()) {
                    // A link takes priority over an action; the page view below is recorded only
                    // after an applink or URL has been opened successfully.
                    if (_links.get(position) != null) {
                        String startUrl = _links.get(position);
                        if (startUrl.startsWith("applink://")) {
                            String parameter[] = startUrl.replace("applink://", "").split("/", 2);
                            if (Util.isValidParameter(parameter)) {
                                NewSearchAppLinkHelper searchAppLinkHelper = new NewSearchAppLinkHelper(_homeFragment);
                                NewSearchAppLinkHelper.SearchResultItem searchResultItem = searchAppLinkHelper.getSearchResultItem();
                                searchResultItem.setMenu_id(parameter[0]);
                                if (parameter.length == 2) {
                                    searchResultItem.setKey_id(parameter[1]);
                                }
                                searchAppLinkHelper.handleOpenDetailFragment(searchResultItem);
                            } else {
                                // Invalid parameters show the not-found message and return before
                                // the page view is tracked.
                                Toast.makeText(_baseActivity, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            try {
                                // A URL with no handling activity shows a message and skips the
                                // tracking below.
                                Util.handleUrlOpen(_baseActivity, startUrl, _baseActivity.getTitleText());
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(_baseActivity, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        //Bannerの広告計測
                        Tracker.getSession().trackPageView(_links.get(position), "Banner_Android");
                    } else if (_actions.get(position) != null) {
                        _baseActivity.fireAction(_actions.get(position), false);
                    }
                }

            }
        });
        return imageView;
    }

    /**
     * Same contract and click behaviour as createImageView, but on a PressableImageView and with
     * the image's aspect ratio kept.
     */
    ImageView createImageViewBanner(final int position) {
        if(position>=_items.size()) {
            throw new InvalidParameterException();
        }

        boolean trim = _trims.get(position);
        PressableImageView imageView = new PressableImageView(_baseActivity);

        Drawable d = ConfigurationManager.getInstance(_baseActivity).loadDrawable(_items.get(position));

        // Sizing is only done for trimmed BitmapDrawables when both limits are positive; otherwise
        // no layout params are set and FIT_CENTER with adjustViewBounds sizes the view.
        if (trim && _maxWidth > 0 && _maxHeight > 0 && d instanceof BitmapDrawable) {
            float scalew = (float)_maxWidth / d.getIntrinsicWidth();
            float scaleh = (float)_maxHeight / d.getIntrinsicHeight();
            Matrix matrix = new Matrix();
            // Uses the smaller scale so the whole image fits; for example, with limits 320x100 and
            // a 640x100 image, scalew = 0.5 and scaleh = 1.0, so the view becomes 320x50 and the
            // matrix scales both axes by 0.5.
            if (scalew < scaleh) {
                imageView.setLayoutParams(new ViewGroup.LayoutParams(_maxWidth, (int)(d.getIntrinsicHeight()*scalew)));
                matrix.setScale(scalew, scalew);
            } else {
                imageView.setLayoutParams(new ViewGroup.LayoutParams((int)(d.getIntrinsicWidth()*scaleh), _maxHeight));
                matrix.setScale(scaleh, scaleh);
            }
            imageView.setImageMatrix(matrix);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setImageDrawable(d);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // スワイプ中でなければクリックを処理する
                if (!BaseActivity.isSwipeInProgress()) {
                    // Same link, applink, tracking and action handling as in createImageView.
                    if (_links.get(position) != null) {
                        String startUrl = _links.get(position);
                        if (startUrl.startsWith("applink://")) {

                            String parameter[] = startUrl.replace("applink://", "").split("/", 2);
                            if (Util.isValidParameter(parameter)) {
                                NewSearchAppLinkHelper searchAppLinkHelper = new NewSearchAppLinkHelper(_homeFragment);
                                NewSearchAppLinkHelper.SearchResultItem searchResultItem = searchAppLinkHelper.getSearchResultItem();
                                searchResultItem.setMenu_id(parameter[0]);
                                if (parameter.length == 2) {
                                    searchResultItem.setKey_id(parameter[1]);
                                }
                                searchAppLinkHelper.handleOpenDetailFragment(searchResultItem);
                            } else {
                                Toast.makeText(_baseActivity, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            try {
                                Util.handleUrlOpen(_baseActivity, startUrl, _baseActivity.getTitleText());
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(_baseActivity, _multipleLanguagesManager.getMessageResource("search_item_not_found"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        //Bannerの広告計測
                        Tracker.getSession().trackPageView(_links.get(position), "Banner_Android");
                    } else if (_actions.get(position) != null) {
                        _baseActivity.fireAction(_actions.get(position), false);
                    }
                }
            }
        });
        return imageView;
    }

}
