/*
 * Shows a swipeable manual built from configured images, with one indicator mark per page and a
 * start/OK button that appears on the last page. The back key, the start button and the close
 * button each pop this fragment off the back stack and then run the same check. If the user is not
 * registered and use_forced_citizen_delivery is on, the city report result decides the next step.
 * It either opens HasAccountSelectFragment as the new content or shows a network alert that
 * finishes the activity. The activity is captured in onAttach, and the managers are fetched in
 * onCreateView before any listener can fire.
 */
package com.ixvabex.android.reagepro.music.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.android.lib.utils.Log;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.contents.point.PointManager;
import com.ixvabex.android.reagepro.music.contents.userinfo.HasAccountSelectFragment;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualFragment extends CustomizableFragment {

    private ApplicationStateManager _applicationStateManager;
    private ConfigurationManager _configurationManager;
    private MultipleLanguagesManager _multipleLanguagesManager;

    /**
     * Set in onAttach and used as context, as the BaseActivity for content switching, and as the
     * activity finished by the network alert.
     */
    private Activity _activity;

    /**
     * Holds one ImageView per manual page; child index equals page position, which onPageSelected
     * relies on.
     */
    private LinearLayout _viewPageMarks;



    /**
     * Kept as a field so the page-change listener can toggle its visibility.
     */
    private TextView startButton = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.contents_manual, container, false);

        // Focus is requested so the root view receives key events for the back-key listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one back press triggers the flow once; other keys
                // return false and pass through.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    getFragmentManager().popBackStack();
                    // The follow-up runs after the pop and only for unregistered users with
                    // use_forced_citizen_delivery enabled. Otherwise nothing more happens.
                    if(!_applicationStateManager.isUserRegist()){
                        if(_configurationManager.getBoolean("use_forced_citizen_delivery", false)){
                            PointManager pointManager = PointManager.getInstance(_activity);
                            boolean isPointUser =  pointManager.isPointUser();
                            if(isPointUser){
                                String ResponseCityReport = _applicationStateManager.getResponseCityReport();
                                Log.e("ResponseCityReport", ResponseCityReport);
                                if(ResponseCityReport != null){
                                    // "failure" routes to account selection and "error" to the
                                    // network alert. A null report or a non-point user also gets
                                    // the alert, while any other report value does nothing.
                                    if(ResponseCityReport.equals("failure")){
                                        BaseActivity baseActivity = (BaseActivity) _activity;

                                        HasAccountSelectFragment fragment = new HasAccountSelectFragment();
                                        Bundle bundle = new Bundle();
                                        // is_first is passed as true and back-exit is turned off
                                        // on the activity before the fragment is set as content.
                                        bundle.putBoolean("is_first", true);
                                        fragment.setArguments(bundle);
                                        fragment.setTitleOverwrite(false);
                                        baseActivity.setExitOnBack(false);
                                        baseActivity.setContent(fragment, 0);
                                    } else if(ResponseCityReport.equals("error")){
                                        showNetworkAlert();
                                    }
                                } else {
                                    showNetworkAlert();
                                }
                            } else {
                                showNetworkAlert();
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // These managers are fetched after the key listener is registered, which works because the
        // listener only reads them later when a key arrives.
        _applicationStateManager = ApplicationStateManager.getInstance(_activity);
        _configurationManager = ConfigurationManager.getInstance(_activity);

        ViewPager mViewPager = (ViewPager)view.findViewById(R.id.viewpager);
        CustomPagerAdapter mPagerAdapter = new CustomPagerAdapter(_activity);
        int imagePageCount = 0;
        _viewPageMarks =(LinearLayout) view.findViewById(R.id.manual_pagemark_frame);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // description_images is read as an array whose first element is itself the array of image
        // names. If that shape is missing, the JSONException is caught and the page count stays 0,
        // giving an empty pager and no marks.
        JSONArray manualImages = _configurationManager.getJSONArray("description_images");
        try {
            manualImages = manualImages.getJSONArray(0);
            imagePageCount = manualImages.length();
            for (int i = 0; i < imagePageCount; i++) {
                mPagerAdapter.add(manualImages.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mViewPager.setAdapter(mPagerAdapter);

        //ページインジケーター
        try {
            // Maps the off and on indicator keys to drawable names. getStateListDrawable uses it
            // with the contents_page_indicator prefix and the state_enabled attribute, so a mark's
            // look follows setEnabled.
            String json = "{"
                    +"\"contents_page_indicator_off\":\"indicator_off\", "
                    +"\"contents_page_indicator_on\":\"indicator_on\""
                    +"}";
            JSONObject jsonObject = new JSONObject(json);

            for (int i = 0; i < imagePageCount; i++) {
                ImageView viewPageMark = new ImageView(_activity);
                viewPageMark.setLayoutParams(params);
                viewPageMark.setPadding(10, 0, 10, 10);
                viewPageMark.setImageDrawable(_configurationManager.getStateListDrawable(jsonObject, "contents_page_indicator", new int[]{android.R.attr.state_enabled}));

                // Only the first mark starts enabled, matching the pager's initial page 0.
                if(i == 0){
                    viewPageMark.setEnabled(true);
                } else {
                    viewPageMark.setEnabled(false);
                }
                _viewPageMarks.addView(viewPageMark);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //多言語対応
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(_activity);
        startButton = (TextView) view.findViewById(R.id.manual_start_button);
        startButton.setTextColor(_configurationManager.getColor("default_contents_title_text_color", Color.WHITE));
        // getArguments() must be non-null here; is_first picks the "start" label over "ok".
        if(getArguments().getBoolean("is_first")){
            startButton.setText(_multipleLanguagesManager.getMessageResource("start"));
        }else{
            startButton.setText(_multipleLanguagesManager.getMessageResource("ok"));
        }
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The start button shares the same pop-then-check flow as the back key and the
                // close button.
                getFragmentManager().popBackStack();

                PointManager pointManager = PointManager.getInstance(_activity);
                if(!_applicationStateManager.isUserRegist()){
                    if(_configurationManager.getBoolean("use_forced_citizen_delivery", false)){
                        boolean isPointUser =  pointManager.isPointUser();
                        if(isPointUser){
                            String ResponseCityReport = _applicationStateManager.getResponseCityReport();
                            Log.e("ResponseCityReport", ResponseCityReport);
                            if(ResponseCityReport != null){
                                if(ResponseCityReport.equals("failure")){
                                    BaseActivity baseActivity = (BaseActivity) _activity;

                                    HasAccountSelectFragment fragment = new HasAccountSelectFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("is_first", true);
                                    fragment.setArguments(bundle);
                                    fragment.setTitleOverwrite(false);
                                    baseActivity.setExitOnBack(false);
                                    baseActivity.setContent(fragment, 0);
                                } else if(ResponseCityReport.equals("error")){
                                    showNetworkAlert();
                                }
                            } else {
                                showNetworkAlert();
                            }
                        } else {
                            showNetworkAlert();
                        }
                    }
                }
            }            
        });
        // With a single page the last page is already showing and no page change will fire, so the
        // button is shown at once. With more pages it keeps its layout visibility until the last
        // page is selected.
        if(imagePageCount == 1){
            startButton.setVisibility(View.VISIBLE);
        }
        // Copied into a final local so the anonymous listener can read it.
        final int pageCount = imagePageCount;
        
        //ページ変更
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // All marks are disabled first, then only the selected one is enabled. Exactly one
                // mark is active after each page change.
                for(int i=0; i < _viewPageMarks.getChildCount(); i++){
                    _viewPageMarks.getChildAt(i).setEnabled(false);
                }
                _viewPageMarks.getChildAt(position).setEnabled(true);
                
                // For example, with 3 pages position 2 shows the button and positions 0 and 1 hide
                // it. INVISIBLE keeps its layout space, so the layout does not shift while
                // swiping.
                if(pageCount -1 == position){
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixel) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        
        ImageButton closeButton = (ImageButton)view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pop-then-check flow as the back key and the start button.
                getFragmentManager().popBackStack();
                if(!_applicationStateManager.isUserRegist()){
                    if(_configurationManager.getBoolean("use_forced_citizen_delivery", false)){
                        PointManager pointManager = PointManager.getInstance(_activity);
                        boolean isPointUser =  pointManager.isPointUser();
                        if(isPointUser){
                            String ResponseCityReport = _applicationStateManager.getResponseCityReport();
                            Log.e("ResponseCityReport", ResponseCityReport);
                            if(ResponseCityReport != null){
                                if(ResponseCityReport.equals("failure")){
                                    BaseActivity baseActivity = (BaseActivity) _activity;

                                    HasAccountSelectFragment fragment = new HasAccountSelectFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("is_first", true);
                                    fragment.setArguments(bundle);
                                    fragment.setTitleOverwrite(false);
                                    baseActivity.setExitOnBack(false);
                                    baseActivity.setContent(fragment, 0);
                                } else if(ResponseCityReport.equals("error")){
                                    showNetworkAlert();
                                }
                            } else {
                                showNetworkAlert();
                            }
                        } else {
                            showNetworkAlert();
                        }
                    }
                }
            }
        });
        
        return view;
    }


    //多言語対応
    private void showNetworkAlert() {
        // Both pressing OK and cancelling the dialog, for example with back or an outside touch
        // since it is cancelable, dismiss it and finish the whole activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setMessage(_multipleLanguagesManager.getMessageResource("network_error"));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                _activity.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                _activity.finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Pages come only from imageNameList: each position loads the drawable named at that index
     * through ConfigurationManager.
     */
    public class CustomPagerAdapter extends PagerAdapter {
        private Context mContext;
        /**
         * Filled by the two numeric add overloads; neither getCount nor instantiateItem reads it.
         */
        private ArrayList<Integer> mList;

        private List<String> imageNameList;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mList = new ArrayList<Integer>();
            imageNameList = new ArrayList<String>();
        }

        public void add(Integer item) {
            Log.d("CustomPagerAdapter", "add");
            mList.add(item);
        }

        public void add(int resId){
            mList.add(resId);
        }
        /**
         * Appends one page; the call order sets the page order.
         */
        public void add(String image){
            imageNameList.add(image);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(mContext);
            // A new ImageView is created for every instantiated page, and the drawable is scaled
            // with FIT_CENTER to fit inside it.
            imageView.setImageDrawable(ConfigurationManager.getInstance(mContext).loadDrawable(imageNameList.get(position)));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view returned by instantiateItem, which the pager passes back as
            // object.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return imageNameList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Identity comparison works because instantiateItem returns the page view itself as
            // its key object.
            return view == (ImageView)object;
        }
    }


}
