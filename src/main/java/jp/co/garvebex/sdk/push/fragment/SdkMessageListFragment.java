package jp.co.garvebex.sdk.push.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSdkResponseHandler;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.db.LocalDb;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.DateTimeUtils;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

/**
 * Shows cached notices from LocalDb at once, then refreshes from the server when online. The
 * server result is saved to LocalDb and the list is reread from there.
 */
public class SdkMessageListFragment extends Fragment implements
        View.OnClickListener, PushSdkResponseHandler<NoticeResponseDto[]> {

    private OnFragmentSdkNoticeListener mListener;

    private static final String TAG = "MessageList";
    public interface OnFragmentSdkNoticeListener {
        public void showMessageList();
        public void showMessageDetail(NoticeResponseDto item);
        public void setTitle(String title);
        public void setHeader(int imageResId);
        public void showProgressBar();
        public void hideProgressBar();
    }

    ListView lstMessage;
    private NoticeAdapter noticeAdapter;
    private Activity mActivity;
    private int maxMessage;
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SdkMessageListFragment.
     */
    public static SdkMessageListFragment newInstance() {
        SdkMessageListFragment fragment = new SdkMessageListFragment();
        return fragment;
    }

    public SdkMessageListFragment() {
        // Required empty public constructor
    }

    /**
     * Fetches only when the adapter exists and is empty. When offline it calls onResponseError,
     * which does nothing.
     */
    public void initData() {
    	if(noticeAdapter!= null && noticeAdapter.getCount() <= 0) {
            if (mListener != null) {
                mListener.setTitle(getString(R.string.sdk_message_title_text));
            }
            if (PushSDKManager.isNetworkOnline(mActivity)){
                PushSDKManager.getListNotice(mActivity, this);
            } else {
                onResponseError(0, "No Network");
            }
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sdk_fragment_message_list, container, false);
        lstMessage = (ListView) view.findViewById(R.id.lstMessage);
        noticeAdapter = new NoticeAdapter(mActivity);
        lstMessage.setAdapter(noticeAdapter);
        lstMessage.setCacheColorHint(Color.WHITE);
        // Must run before the cache is loaded below: the adapter is still empty here, so a server
        // fetch starts even when cached rows exist.
        this.initData();
        LocalDb mLocalDb = new LocalDb(this.mActivity);
        // 100 is used when the preference is unset.
        maxMessage = CustomSharedPreferences.getPreferences(
                "max_saved_message_pref",
                100);
        NoticeResponseDto[] data = mLocalDb.getListLocalMessage(maxMessage);
        if (data != null) {
            noticeAdapter.addAllNotices(data);
            PushSDKLog.e("[CACHE DB]", "get list message count " + data.length
                    + " (Memory " + getAvailableMemory() + ")");
        }

        return view;
    }

    /**
     * Available system memory in bytes, used only in the log line.
     */
    private long getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(
        		Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return  mi.availMem;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentSdkNoticeListener) activity;
            mActivity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {

    }

    static class MessageViewHolder {
        TextView tvTitle;
        TextView tvDate;
        ImageView imRead;
        NoticeResponseDto notice;

        public MessageViewHolder(View view) {
            super();
            tvTitle = (TextView) view.findViewById(R.id.sdk_tvTitle);
            tvDate = (TextView) view.findViewById(R.id.sdk_tvDate);
            imRead = (ImageView) view.findViewById(R.id.ic_read);
        }

        public void setNotice(NoticeResponseDto notice) {
            this.notice = notice;
        }
    }

    @Override
    public void onResponseSuccess(NoticeResponseDto[] data) {
        PushSDKLog.i(TAG, "Get List Notice success");
        if (data != null && this.mActivity != null) {
            // The list is rebuilt from LocalDb rather than merged, so old rows are cleared first.
            noticeAdapter.clear();
            PushSDKLibs.saveLocalPush(this.mActivity, data);
            if (data != null && data.length > 0) {
                // The array's last element is taken as given. Its date is saved in the same format
                // as LocalDb's DATETIME_PATTERN.
                Date lastMessageDate = data[data.length - 1].send_datetime;
                if(lastMessageDate != null) {
                    String strLastMessageTime = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss").format(lastMessageDate);
                    PushSDKManager.saveGetListDate(strLastMessageTime);
                }
            }
            LocalDb mLocalDb = new LocalDb(this.mActivity);
            // getListLocalMessage may return null; addAllNotices ignores it.
            noticeAdapter.addAllNotices(mLocalDb.getListLocalMessage(maxMessage));
            noticeAdapter.notifyDataSetChanged();
            PushSDKLog.e("[CACHE DB]", "get list message count after updated " + noticeAdapter.getCount()
                    + " (Memory " + getAvailableMemory() + ")");
        }
    }

    @Override
    public void onResponseError(int code, String message) {
    }

    private class NoticeAdapter extends ArrayAdapter<NoticeResponseDto> {
        private Context context;

        public NoticeAdapter(Context context) {
            super(context, R.layout.sdk_notice_list_item);
            this.context = context;
        }

        /**
         * Ignores null and notifies only once, after all items are added.
         */
        public void addAllNotices(NoticeResponseDto[] data) {
            if (data != null) {
                for (NoticeResponseDto n : data) {
                    this.add(n);
                }
                this.notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MessageViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.sdk_notice_list_item, parent, false);
                holder = new MessageViewHolder(convertView);
                convertView.setTag(holder);

                // The listener is attached only once per inflated row. It reads the notice from
                // the holder tag, so a recycled row opens the notice it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mListener != null && v.getTag() != null) {
                            MessageViewHolder mvh = (MessageViewHolder) v.getTag();
                            mListener.showMessageDetail(mvh.notice);
                            // After one tap mListener is null, so further taps and title calls are
                            // ignored until onAttach runs again.
                            mListener = null;
                        }
                    }
                });

            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }
            holder.setNotice(getItem(position));
            holder.tvTitle.setText(getItem(position).title);
            holder.tvDate.setText(DateTimeUtils.dateToString(getItem(position).send_datetime, "yyyy/MM/dd"));
            // The plain face is set on every bind because a recycled row may still be bold from an
            // unread notice.
            holder.tvTitle.setTypeface(Typeface.MONOSPACE);
            holder.tvDate.setTypeface(Typeface.MONOSPACE);
            String keyNoticeID = String.valueOf(getItem(position).id);
            // A notice counts as unread until the detail screen stores false under its id.
            boolean isUnRead = CustomSharedPreferences.getPreferences(keyNoticeID, true);
            if (isUnRead) {
                holder.imRead.setVisibility(View.VISIBLE);
                holder.tvTitle.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                holder.tvDate.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            } else {
            	holder.imRead.setVisibility(View.GONE);	
            }
            return convertView;
        }
    }
    @Override
    public void onResume() {
        // Rebinds the rows on return so read marks set by the detail screen appear.
        if(noticeAdapter!= null) {
            noticeAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }
}
