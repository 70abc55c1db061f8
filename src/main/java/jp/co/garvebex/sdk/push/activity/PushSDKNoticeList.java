/*
 * Hosts the push notice screens in one fragment container and swaps between a message list
 * fragment and a message detail fragment. The launch intent and any new intent choose the screen:
 * a "push_data" extra opens the detail for that notice, and anything else shows the list. The
 * mIsMessageListOn flag tracks which screen is up and decides what back does. The header's two
 * buttons either go back or open the current detail fragment's link in a browser. The list
 * fragment calls the OnFragmentSdkNoticeListener methods to switch screens and to show or hide the
 * progress dialog.
 */
package jp.co.garvebex.sdk.push.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.fragment.SdkMessageDetailFragment;
import jp.co.garvebex.sdk.push.fragment.SdkMessageListFragment;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.views.HeaderView;

public class PushSDKNoticeList extends PushSDKBaseActivity implements SdkMessageListFragment.OnFragmentSdkNoticeListener {
    private static final String TAG = "MessageList";
    /* Header */
    public HeaderView headerView;
    /* Is message list frament showing or others */
    private boolean mIsMessageListOn = true;
    /* reduce new instance */
    private SdkMessageDetailFragment messageDetailFrament;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base finishes the screen when the "secret_key" extra is missing.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_push_sdknotice_list);
        /* Init header if header id add in layout, this is custom header */
        ViewGroup headerContainer = (ViewGroup) findViewById(R.id.gr_header);
        // The header is optional. Without a gr_header container, headerView stays null and
        // setHeader does nothing.
        if (headerContainer != null) {
            headerView = new HeaderView(this);
            headerContainer.addView(headerView);
            headerView.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The right header button opens the link of the detail fragment most recently
                    // created by showMessageDetailFrament.
                    openBrowser(messageDetailFrament.getLinkUrl());
                }
            });
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("push_data")) {
            NoticeResponseDto item = (NoticeResponseDto) bundle.get("push_data");
            showMessageDetail(item);
        } else {
            showMessageListFrament();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("push_data")) {
            NoticeResponseDto item = (NoticeResponseDto) bundle.get("push_data");
            // If a notice arrives while a detail is already shown, that fragment is refreshed in
            // place. From the list, or before any detail exists, a new detail fragment replaces
            // the container.
            if (mIsMessageListOn || messageDetailFrament == null) {
                showMessageDetail(item);
            } else {
                messageDetailFrament.updateNoticeDto(item);
            }
        } else {
            // An intent without a notice always returns to the list.
            showMessageListFrament();
        }
    }

    /**
     * show List of notices
     */
    private void showMessageListFrament() {
        // Header id 0 is used for the list screen and 1 for the detail screen.
        this.setHeader(0);
        this.setTitle(getString(R.string.sdk_message_title_text));
        mIsMessageListOn = true;
        // replace drops the current fragment, so each visit builds a fresh list fragment. The URL
        // button is hidden because the list has no link to open.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment, new SdkMessageListFragment()).commit();
        hideUrlMenuItem();
    }

    /**
     * Show detail of notice
     */
    protected void showMessageDetailFrament(NoticeResponseDto item) {
        this.setHeader(1);
        this.setTitle(getString(R.string.sdk_message_detail_title_text));
        mIsMessageListOn = false;
        // The new fragment is kept so that onNewIntent and the header link button can reach it.
        messageDetailFrament = SdkMessageDetailFragment.newInstance(item);
        // The entering detail fades in and the outgoing fragment slides out to the right.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, R.anim.slide_out_right).replace(R.id.layout_fragment, messageDetailFrament).commit();
    }

    public void showUrlMenuItem() {
        // Both toggles look the button up in the current view tree and do nothing if the layout
        // lacks it. INVISIBLE still keeps the button's space in the header.
        View v = findViewById(R.id.btn_header_right);
        if (v != null) v.setVisibility(View.VISIBLE);
    }

    public void hideUrlMenuItem() {
        View v = findViewById(R.id.btn_header_right);
        if (v != null) v.setVisibility(View.INVISIBLE);
    }

    /**
     * Show and hide progress bar, control in fragment
     */
    @Override
    public void showProgressBar() {
        showProgressDialog(getString(R.string.sdk_acquiring_log_progress_dialog_message));
    }

    @Override
    public void hideProgressBar() {
        dismissProgressDialog();
    }

    @Override
    public void setTitle(String title) {
    }

    /**
     * Set Header
     *
     * @param header_id
     */
    @Override
    public void setHeader(int header_id) {
        if (headerView != null) {
            headerView.setHeader_id(header_id);
        }
    }

    /**
     * Callback from fragment, inform to show detail messages
     *
     * @param item
     */
    @Override
    public void showMessageDetail(NoticeResponseDto item) {
        mIsMessageListOn = false;
        this.showMessageDetailFrament(item);
    }

    /**
     * Call back from fragment, inform to back to message list
     */
    @Override
    public void showMessageList() {
        mIsMessageListOn = true;
        this.showMessageListFrament();
    }

    /**
     * Overide hardware back button
     */
    @Override
    public void onBackPressed() {
        // Back from the detail returns to the list, and back from the list closes the screen.
        if (mIsMessageListOn) {
            this.finish();
        } else {
            showMessageList();
        }
    }

    public void openBrowser(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK starts the viewer in its own task. Any exception while starting it, such as
            // no app handling the URI, is caught and ignored.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(i);
        } catch (Exception ex) {

        }
    }

    @Override
    public void finish() {
        // When this screen is the last one in its task, the app's launch activity is started
        // before finishing, so closing the screen does not leave the task empty. If there is no
        // launch intent, the screen just finishes.
        if (isTaskRoot()) {
            String packageName = this.getPackageName();
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                this.startActivity(launchIntent);
            }
        }
        super.finish();
    }
}
