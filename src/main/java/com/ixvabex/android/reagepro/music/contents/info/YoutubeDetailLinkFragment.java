/*
 * Shows one video link's details (preview image, description, category and publish date) from the
 * fragment arguments, colored with ConfigurationManager settings. The preview image comes from
 * argument bytes when they are present; otherwise it is fetched in the background from an image
 * URL. Tapping the preview button opens the video through the vnd.youtube scheme, using an ID cut
 * from the link by two URL patterns, and falls back to the raw link. Right swipes on the image,
 * the description or the padding view pop back. onResume and shareClick tie the link to the
 * activity's share menu.
 */
package com.ixvabex.android.reagepro.music.contents.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvabex.android.lib.graphics.OnSwipeTouchListener;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.ConfigurationManager;
import com.ixvabex.android.reagepro.music.Share;
import com.ixvabex.android.reagepro.music.fragment.CustomizableFragment;
import com.ixvabex.android.reagepro.music.menu.ContainShare;
import com.ixvabex.android.reagepro.music.menu.ListMenuFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.garvebex.SPA000414.R;

public class YoutubeDetailLinkFragment extends CustomizableFragment implements ContainShare {
	/**
	 * Video link from the "_url" argument, used by the preview button, by the share menu check in
	 * onResume and as the shared text.
	 */
	private String _url;

	/**
	 * Read from "is_share"; when false, onResume hides the share menu whatever the link is.
	 */
	private boolean _isShare;
	private String _title;

	//カテゴリ
	private String _category;
	//概要
	private String _description;
	//公開日時
	private long _pubDate;
	//動画のリンク画像
	private String _imageUrl;
	//動画のリンク画像 - バイナリの場合(任意)
	private byte[] _thumbnail;

	private ImageView _prevewImage;
	private ImageButton _prevewImageButton;

	private int _bgColor;
	private int _textColor;

	/**
	 * Formats the publish time as year, month and day joined by dots.
	 */
	private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	/**
	 * Matches watch links; group 1 is everything after "v=", which extractMovieId then cuts at the
	 * first ampersand.
	 */
	private static final Pattern YOUTUBE_URL_PATTERN = Pattern.compile(
			"^https?://www\\.youtube\\.com/watch\\?v=(.+)");
	/**
	 * Matches embed links; group 1 is the path after "embed/", which extractMovieId then cuts at
	 * the first question mark.
	 */
	private static final Pattern YOUTUBE_URL_PATTERN_EMBED = Pattern.compile(
			"^https?://www\\.youtube\\.com/embed/(.+)");

	/* (非 Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		//サブメニューの非表示指定
		((BaseActivity) getActivity()).disableSubMenu(true);

		//共有ボタン処理追加
		ListMenuFragment.setShareMenuContent(this, false);

		View view = inflater.inflate(R.layout.contents_info_youtube_detail_link,
				container, false);

		View previewContainer = view.findViewById(R.id.youtube_detail_preview_container);
		//リンク画像イメージ
		_prevewImage = (ImageView)view.findViewById(R.id.youtube_detail_preview_image);
		//リンク画像ボタン
		_prevewImageButton = (ImageButton)view.findViewById(R.id.youtube_detail_preview_link_button);

		//概要
		TextView description = (TextView)view.findViewById(R.id.youtube_detail_description);

		//公開日時
		TextView pubDateLabel = (TextView)view.findViewById(R.id.youtube_detail_pubDate_label);
		TextView pubDatevalue = (TextView)view.findViewById(R.id.youtube_detail_pubDate_value);

		//カテゴリ
		TextView categoryLabel = (TextView)view.findViewById(R.id.youtube_detail_category_label);
		TextView categoryValue = (TextView)view.findViewById(R.id.youtube_detail_category_value);

		// Every field comes from the arguments, so getArguments must not be null here; missing
		// keys give null strings, a null byte array and a publish time of 0.
		Bundle args = getArguments();
		_isShare = args.getBoolean("is_share");
		_url = args.getString("_url");
		_title = args.getString("_title");

		_thumbnail = args.getByteArray("_thumbnail");
		_description = args.getString("_description");
		_category = args.getString("_category");
		_pubDate = args.getLong("_pubDate");
		_imageUrl = args.getString("_imageUrl");

		// With no link there is nothing to preview or open, so the whole preview container is
		// hidden.
		if(_url == null || "".equals(_url)) {
			previewContainer.setVisibility(View.GONE);
		}

		//テキストカラーの読み込み
		ConfigurationManager configManager = ConfigurationManager.getInstance(getActivity());
		//説明文
		_textColor = configManager.getColor("default_contents_main_text_color", Color.BLACK);
		// One configured color, black by default, is applied to the description and to both label
		// and value pairs below.
		description.setTextColor(_textColor);

		//公開日時ラベル
		pubDateLabel.setTextColor(_textColor);

		//公開日時
		pubDatevalue.setTextColor(_textColor);

		//カテゴリラベル
		categoryLabel.setTextColor(_textColor);

		//カテゴリ
		categoryValue.setTextColor(_textColor);

		//背景色
		_bgColor = configManager.getColor("default_contents_text_background_color", Color.WHITE);
		// Background color of the text area, white when no setting exists.
		view.findViewById(R.id.text_background).setBackgroundColor(_bgColor);

		/*
		 * リンク画像設定 サムネイルがある場合は優先する
		 */
		if(_thumbnail != null) {
			//ビットマップに変換
			_prevewImage.setImageBitmap(BitmapFactory.decodeByteArray(
					_thumbnail, 0, _thumbnail.length));
		} else if(_imageUrl != null && !"".equals(_imageUrl)) {
			//非同期で画像取得
			imageDownload(_prevewImage, _imageUrl);
		}

		//概要文書
		description.setText(_description);
		//カテゴリ文書
		categoryValue.setText(_category);
		//公開日時
		pubDatevalue.setText(_dateFormat.format(new Date(_pubDate)));

		//ボタン処理設定
		_prevewImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// アプリ起動
				String moviewId = extractMovieId(_url);
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(String.format("vnd.youtube:%s", moviewId)));
				// When no installed activity handles that scheme, startActivity throws
				// ActivityNotFoundException and the catch opens the original link instead.
				try {
					getActivity().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// アプリが無い場合はリンクをそのまま開く
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
				}
			}
		});

		// The same swipe handling goes on three views: a right swipe calls
		// performSwipeRightPopBack on the activity, and a left swipe does nothing.
		view.findViewById(R.id.youtube_detail_preview_image).setOnTouchListener(new OnSwipeTouchListener(
			((BaseActivity) getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeLeft() {
				// 左スワイプ
			}
			@Override
			public void onSwipeRight() {
				// 右スワイプ
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		});

		view.findViewById(R.id.youtube_detail_description).setOnTouchListener(new OnSwipeTouchListener(
			((BaseActivity) getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeLeft() {
				// 左スワイプ
			}
			@Override
			public void onSwipeRight() {
				// 右スワイプ
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		});

		view.findViewById(R.id.youtube_padding_view).setOnTouchListener(new OnSwipeTouchListener(
				((BaseActivity) getActivity()).getApplicationContext(), true) {
			@Override
			public void onSwipeLeft() {
				// 左スワイプ
			}
			@Override
			public void onSwipeRight() {
				// 右スワイプ
				((BaseActivity)getActivity()).performSwipeRightPopBack();
			}
		});


		return view;
	}
	/**
	 * 動画IDを取り出す
	 * @param movieUrl
	 * @return
	 */
	private String extractMovieId(String movieUrl) {
		// Starts empty and is returned empty when neither pattern matches.
		String id = "";
		// パターン2つチェック
		Matcher m = YOUTUBE_URL_PATTERN.matcher(movieUrl);
		if (m.find()) {
			id = m.group(1).split("&")[0];
		} else {
			m = YOUTUBE_URL_PATTERN_EMBED.matcher(movieUrl);
			if (m.find()) {
				id =  m.group(1).split("\\?")[0];
			}
		}
		return id;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(_isShare){
			// The share menu shows only when sharing is enabled and the link is non-empty and
			// passes URLUtil.isValidUrl; every other case hides it, and this runs on each resume
			// so the menu follows this fragment when it comes back to the front.
			if(_url!=null && _url.length()!=0 &&
					URLUtil.isValidUrl(_url)){
				//共有ボタンの表示
				((BaseActivity)getActivity()).disableShareMenu(false);
			}else{
				((BaseActivity)getActivity()).disableShareMenu(true);
			}
		}else{
			((BaseActivity)getActivity()).disableShareMenu(true);
		}
	}


	@Override
	public void shareClick(ListMenuFragment.ShareType shareType) {
		// Only the Social_Share type is handled; other share types do nothing.
		if (shareType.equals(ListMenuFragment.ShareType.Social_Share)) {
			//通常シェア
			startActivity(Share.socialShare(_title, _url));
		}
	}

	/**
	 * 非同期での画像取得
	 *
	 * @param thumbnail
	 * @param imageUrl
	 */
	private void imageDownload(final ImageView thumbnail, final String imageUrl) {
		// doInBackground runs off the main thread and onPostExecute runs on it, so the image view
		// is touched only in onPostExecute.
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
			/* (非 Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected Bitmap doInBackground(String... imageUrls){
				Bitmap bitmap = null;
				InputStream is = null;
				try {
					// An IOException while opening the stream is printed and leaves the bitmap
					// null.
					URL url = new URL(imageUrls[0]);
					is = url.openStream();
					bitmap = BitmapFactory.decodeStream(is);
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					// The stream is closed in finally whether or not decoding worked; a failure to
					// close is only printed.
					if(is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A null result leaves whatever the image view already shows.
				if(result != null){
					thumbnail.setImageBitmap(result);
				}
			}

		};

		task.execute(imageUrl);
	}
}
