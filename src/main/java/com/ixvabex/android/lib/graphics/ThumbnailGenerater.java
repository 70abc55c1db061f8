/*
 * Makes thumbnails whose longer side is px, either scaled to keep the aspect ratio or cropped to
 * the centre square, with optionally rounded corners. The byte-array create decodes the input,
 * calls the Bitmap create without cropping and recycles the decoded bitmap. createByteArray then
 * compresses that result to PNG and recycles it. Both byte-array methods return null when decoding
 * fails.
 */
package com.ixvabex.android.lib.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

/**
 * 画像からサムネイルを生成
 *
 */
public final class ThumbnailGenerater {
	/**
	 * サムネイルを生成
	 * @param b Bitmap
	 * @param px サムネイルの大きさ (正方形)
	 * @param isCorner 角を丸める場合にはtrue
	 * @param isTrim 正方形にする場合にはtrue
	 * @return サムネイル画像
	 */
	public static Bitmap create(final Bitmap b, final int px, final boolean isCorner,
			final boolean isTrim) {
		Bitmap thumb = null;

		int w = b.getWidth();
		int h = b.getHeight();

		int left = 0;
		int top = 0;
		int width = px;
		int height = px;

		if (w > h) {
			if (isTrim) {
				// The crop takes the centre square: w=400, h=300 gives left=50 and w=300, so the
				// source is 50..350 by 0..300, drawn into px by px.
				left = (w - h) / 2;
				w = h;
			} else {
				// トリムしない場合は縦横比を保持する
				double temp = (double) px / w;
				// Scaling by px over the longer side keeps the ratio: px=100, w=400, h=300 gives
				// temp 0.25 and a 100 by 75 bitmap.
				width = (int) (w * temp);
				height = (int) (h * temp);
			}
		} else {
			// This branch also handles square input, where the crop gives top=0 and scaling gives
			// px by px.
			if (isTrim) {
				top = (h - w) / 2;
				h = w;
			} else {
				// トリムしない場合は縦横比を保持する
				double temp = (double) px / h;
				width = (int) (w * temp);
				height = (int) (h * temp);
			}
		}

		thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas cv = new Canvas(thumb);

		Paint paint = new Paint();

		// 角を丸く
		if (isCorner) {
			// The opaque rounded-rect mask, with a 10-pixel radius, is drawn first. SRC_IN then
			// keeps image pixels only where the mask is opaque, so the corners stay transparent.
			Bitmap bMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bMask);
			canvas.drawRoundRect(new RectF(0, 0, width, height),
							10,	10, new Paint(Paint.ANTI_ALIAS_FLAG));
			cv.drawBitmap(bMask, 0, 0, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			bMask.recycle();
		}
		cv.drawBitmap(b , new Rect(left, top, left + w, top + h),
								new Rect(0, 0, width, height), paint);
		
		return thumb;
	}

	/**
	 * サムネイルを生成 (高さと幅をpxの値で指定する)
	 * 
	 * このメソッドはByteArray形式を受け取りBitmapに変換して処理をした後、
	 * Bitmap形式で返す。
	 * @param binary イメージのバイナリ
	 * @param px サムネイルの大きさ (正方形)
	 * @param isCorner 角を丸める場合にはtrue
	 * @return サムネイル画像 (デコードに失敗した場合はnull)
	 */
	public static Bitmap create(final byte[] binary, final int px, final boolean isCorner) {
		Bitmap thumb = null;
		// 入力画像
		final Bitmap input = BitmapFactory.decodeByteArray(binary, 0, binary.length);
		if (input != null) {
			try {
				thumb = ThumbnailGenerater.create(input, px, isCorner, false);
			} finally {
				input.recycle();
			}
		}
		return thumb;
	}

	/**
	 * サムネイルを生成
	 * 
	 * このメソッドはByteArray形式を受け取りBitmapに変換して処理をした後、
	 * 再びByteArray形式(PNG)で返す。
	 * @param binary イメージのバイナリ
	 * @param px サムネイルの大きさ (正方形)
	 * @param isCorner 角を丸める場合にはtrue
	 * @return サムネイル画像のバイナリ
	 */
	public static byte[] createByteArray(final byte[] binary, final int px, final boolean isCorner) {
		byte[] byteArray = null;

		// 出力画像(thumbnail)
		final Bitmap temp = create(binary, px, isCorner);

		if (temp != null) {
			try {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 90 has no effect on the output.
				temp.compress(Bitmap.CompressFormat.PNG, 90, baos);
				byteArray = baos.toByteArray();

			} finally {
				temp.recycle();
			}
		}
		return byteArray;
	}
}
