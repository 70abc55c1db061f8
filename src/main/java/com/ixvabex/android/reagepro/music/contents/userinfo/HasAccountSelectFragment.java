/*
 * Shows the account choice screen: a configured logo, a framed first-registration button and an
 * underlined restore button, all coloured from configuration. The restore button goes straight to
 * UserRestoreFragment. The first button downloads the input-item master JSON through
 * CityDeliveryCheckAPI and moves to NewAccountRegistFragment only when three entries parse. Both
 * moves copy this fragment's arguments and go through changeFragment. onCreateView must run before
 * onResume, because onResume uses the view it stores to install a back-key listener that finishes
 * the activity. Every load or parse failure ends in an alert whose dismissal also finishes the
 * activity.
 */
package com.ixvabex.android.reagepro.music.contents.userinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.MultipleLanguagesManager;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;

import java.util.ArrayList;

import jp.co.garvebex.SPA000414.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HasAccountSelectFragment extends CustomizableFragment {

    //このクラスで使用しているインスタンス変数
    private MultipleLanguagesManager _multipleLanguagesManager;
    private ConfigurationManager _configurationManager;
    /**
     * Set in onCreateView and read later by the click handlers and onResume, so it must not be
     * used before the view is created.
     */
    private View view;
    /**
     * The three colours are read once per view creation and used only while styling the widgets
     * below.
     */
    private int _subtextColor;
    private int _mainbackgroundColor;
    private int _titlesubkeyColor;

    // コンストラクタ
    public HasAccountSelectFragment(){}

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _multipleLanguagesManager = MultipleLanguagesManager.getInstance(getActivity());
        _configurationManager = ConfigurationManager.getInstance(getActivity());

        _subtextColor = _configurationManager.getColor("default_contents_sub_text_color", Color.BLACK);
        _mainbackgroundColor = _configurationManager.getColor("default_contents_base_background_color", Color.WHITE);
        _titlesubkeyColor = _configurationManager.getColor("default_title_subkey_color", Color.CYAN);

        // View取得
        view = inflater.inflate(R.layout.contents_user_select_has_account, container, false);
        RelativeLayout linearlayout = (RelativeLayout) view.findViewById(R.id.select_account);
        linearlayout.setBackgroundColor(_mainbackgroundColor);
        ImageView logo = (ImageView)view.findViewById(R.id.logo);
        // The cast needs loadDrawable to return a BitmapDrawable; any other drawable type throws
        // ClassCastException while the view is being created.
        String logo_file = _configurationManager.getString("logo_image", null);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) _configurationManager.loadDrawable(logo_file);
        Bitmap bitmap = bitmapDrawable.getBitmap();
        // The size is density times 280 x 140. At 2.0 the logo is 560 x 280 px, and at 1.5 it is
        // 420 x 210 px.
        int Width = (int) (280 * this.getResources().getDisplayMetrics().density);
        int Height = (int) (140 * this.getResources().getDisplayMetrics().density);
        // Scaling ignores the source aspect ratio and always yields 2:1; filter false gives
        // unfiltered scaling.
        logo.setImageBitmap(Bitmap.createScaledBitmap(bitmap, Width, Height, false));

        Button button = (Button)view.findViewById(R.id.first_account);
        button.setText(_multipleLanguagesManager.getMessageResource("first_regist_button"));
        button.setTextColor(_subtextColor);
        // The outline is a transparent rectangle with a 4 px stroke that does not scale with
        // density and a 5 dp corner radius, so at density 2.0 the radius is 10 px.
        GradientDrawable drawable = new GradientDrawable();
        drawable.mutate();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(getResources().getDisplayMetrics().density * 5.0f);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(4, _titlesubkeyColor);
        button.setBackgroundDrawable(drawable);

        button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Removes the back-key listener from onResume before the request starts, so a back
                // press while loading no longer finishes the activity through it.
                view.setOnKeyListener(null);
                input_master();
            }
        });
        Button button2 = (Button)view.findViewById(R.id.has_account);
        button2.setText(_multipleLanguagesManager.getMessageResource("restrore_select_button"));
        button2.setPaintFlags(button2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        button2.setTextColor(_subtextColor);
        button2.setBackgroundColor(Color.TRANSPARENT);
        button2.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Copies every argument into a fresh bundle so the restore screen gets the same
                // inputs; getArguments must be non-null, or putAll throws.
                BaseActivity baseActivity = (BaseActivity)getActivity();
                UserRestoreFragment userRestoreFragment = new UserRestoreFragment();
                Bundle bundle = new Bundle();
                bundle.putAll(getArguments());
                userRestoreFragment.setArguments(bundle);
                // Called before the fragment is swapped, the same as on the registration path.
                baseActivity.setExitOnBack(false);
                changeFragment(userRestoreFragment);
            }
        });

        // Both swipe callbacks are empty, so swipes on this screen cause no action.
        view.setOnTouchListener(new OnSwipeTouchListener(((BaseActivity) getActivity()).getApplicationContext(), Boolean.valueOf(true)) {
            public void onSwipeLeft() { }
            public void onSwipeRight() { }
        });

        return view;
    }

    // フラグメントの切替
    public void changeFragment(Fragment f){
        FragmentManager fManager = getFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        fTransaction.addToBackStack("select");
        fTransaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_left_exit, R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_right_exit);
        fTransaction.replace(R.id.content, f);
        fTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();

        //キーリスナ
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flg = false;
                //戻るボタン処理
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_UP){
                    getActivity().finish();
                    flg = true;
                }

                return flg;
            }
        });

        view.setFocusableInTouchMode(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only postExecute does work; the URL comes from configuration, and an empty string is passed
     * when the key is absent.
     */
    private void input_master() {
        CityDeliveryCheckAPI asyncJsonLoader = new CityDeliveryCheckAPI(new CityDeliveryCheckAPI.AsyncCallback() {
            @Override
            public void preExecute() {
            }
            @Override
            public void postExecute(JSONObject result) {
                // Once the screen is gone (left, activity finished or recreated), nothing is shown.
                if (!isAdded()) return;
                String _value1=null, _key1=null, _value2=null, _key2=null, _value3=null, _key3=null;
                String required1 = null, required2 = null, required3 = null;
                String[] _valueNameList1 = null;
                String[] _valueNameList2 = null;
                String[] _valueList1 = null;
                String[] _valueList2 = null;

                // A null result is treated as a network failure.
                if (result == null) {
                    showNetworkAlert();
                } else {
                    try {
                        JSONArray input_parse = result.getJSONArray("input_data");

                        // 入力部分
                        GradientDrawable _intput_drawable = new GradientDrawable();
                        _intput_drawable.mutate();
                        _intput_drawable.setShape(GradientDrawable.RECTANGLE);
                        _intput_drawable.setCornerRadius(getResources().getDisplayMetrics().density * 5.0f);
                        _intput_drawable.setColor(Color.parseColor("#ffffcc"));
                        _intput_drawable.setStroke(1, Color.parseColor("#666666"));

                        // Takes the first field name, skipping it if it is "required". For names
                        // ["required","mail"] the key becomes "mail". An object whose only name is
                        // "required" makes getString(1) throw, which ends in the alert. The result
                        // depends on the order JSONObject.names returns.
                        JSONObject param1 = input_parse.getJSONObject(0);
                        JSONArray keysparam1  = param1.names();
                        _key1 = keysparam1.getString(0);
                        if (_key1.equals("required"))  _key1 = keysparam1.getString(1);
                        _value1 = param1.getString(_key1);
                        required1 = param1.getString("required");

                        JSONObject param2 = input_parse.getJSONObject(1);
                        JSONArray keysparam2  = param2.names();
                        // Stops at the first name that is neither "required" nor "value_list". If
                        // no such name exists, _key2 keeps the last name examined.
                        for ( int i=0; i<keysparam2.length(); i++){
                            _key2 = keysparam2.getString(i);
                            if (!_key2.equals("required") && !_key2.equals("value_list")) break;
                        }
                        _value2 = param2.getString(_key2);
                        required2 = param2.getString("required");
                        JSONArray value_list = param2.getJSONArray("value_list");
                        ArrayList<String> list = new ArrayList<String>();
                        ArrayList<String> list_select = new ArrayList<String>();
                        ArrayList<String> values = new ArrayList<String>();
                        // Names and values are collected in parallel, so index i of each array
                        // refers to the same item. Items whose "select" is "false" have their
                        // index recorded as a string; for selects "true","false" the list is
                        // ["1"]. Each item must have name, value and select, or a JSONException
                        // leads to the alert.
                        for(int i =0; i<value_list.length();i++){
                            JSONObject value = value_list.getJSONObject(i);
                            list.add(value.getString("name"));
                            values.add(value.getString("value"));
                            if (value.getString("select").equals("false")) list_select.add(String.valueOf(i));
                        }
                        _valueNameList1 = list.toArray(new String[0]);
                        _valueList1 = values.toArray(new String[0]);

                        // The third entry is parsed exactly like the second.
                        JSONObject param3 = input_parse.getJSONObject(2);
                        JSONArray keysparam3  = param3.names();
                        for ( int i=0; i<keysparam3.length(); i++){
                            _key3 = keysparam3.getString(i);
                            if (!_key3.equals("required") && !_key3.equals("value_list")) break;
                        }
                        _value3 = param3.getString(_key3);
                        required3 = param3.getString("required");

                        JSONArray value_list_item = param3.getJSONArray("value_list");
                        list = new ArrayList<String>();
                        list_select = new ArrayList<String>();
                        values = new ArrayList<String>();
                        for(int i =0; i<value_list_item.length();i++){
                            JSONObject value = value_list_item.getJSONObject(i);
                            list.add(value.getString("name"));
                            values.add(value.getString("value"));
                            if (value.getString("select").equals("false")) list_select.add(String.valueOf(i));
                        }
                        _valueNameList2 = list.toArray(new String[0]);
                        _valueList2 = values.toArray(new String[0]);

                        // On success the next fragment receives only a copy of this fragment's
                        // arguments, not the parsed keys, values or lists.
                        if (_value1 != null && _value2 != null && _value3 != null &&
                                required1 != null && required2 != null && required3 != null &&
                                _key1 != null && _key2 != null && _key3 != null &&
                                _valueNameList1 != null && _valueNameList2 != null &&
                                _valueList1 != null && _valueList2 != null){
                            BaseActivity baseActivity = (BaseActivity)getActivity();
                            NewAccountRegistFragment newAccountRegistFragment = new NewAccountRegistFragment();
                            Bundle bundle = new Bundle();
                            bundle.putAll(getArguments());
                            newAccountRegistFragment.setArguments(bundle);
                            baseActivity.setExitOnBack(false);
                            changeFragment(newAccountRegistFragment);
                        } else {
                            showNetworkAlert();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showNetworkAlert();
                    }
                }
            }
            @Override
            public void progressUpdate(int progress) {
            }
            @Override
            public void cancel() {
            }
        });
        // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of queuing it
        // on the default serial executor.
        asyncJsonLoader.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{_configurationManager.getString("input_item_master_url", "")}
        );

    }

    /**
     * The dialog can be cancelled, so the OK button, back or a touch outside all dismiss it and
     * finish the activity; any failure therefore closes the whole screen.
     */
    private void showNetworkAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(_multipleLanguagesManager.getMessageResource("network_error"));
        builder.setCancelable(true);
        builder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                }
        );
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
