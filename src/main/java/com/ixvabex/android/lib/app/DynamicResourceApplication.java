/*
 * Hands out a Resources wrapper whose getDrawable first looks in the app's files directory for a
 * file with the same base name as the packaged drawable, and uses the packaged drawable if there
 * is none. getResources builds the wrapper once, from the framework instance's assets, metrics and
 * configuration, and then reuses it. onConfigurationChanged passes new configurations on to the
 * wrapper once it exists.
 */
package com.ixvabex.android.lib.app;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ixvabex.android.lib.utils.Log;

import java.io.File;

/**
 * リソースを動的に変更
 * 
 * 【画像リソースの動的な差し替えについて】
 * context.getFilesDir() 直下にリソースと同じファイル名のファイルが存在する場合、
 * そのファイルをリソースとして使用します。
 */
public abstract class DynamicResourceApplication extends Application  {
	private static final String TAG = "DynamicResourceApplication";
	
	/**
	 * DynamicResources
	 */
	private DynamicResources _dynamicResources = null;

	/**
	 * 
	 * 動的リソース用のクラス
	 * 
	 * DynamicResourceApplicationで使用することを前提にしてゐます。
	 * ほぼFrameworkのResourceと同等で動作します。
	 * ただしgetDrawable()は、context.getFilesDir() 直下に同名のファイルが存在する場合、
	 * 差し替えデータに置き換へられます。
	 */
	public class DynamicResources extends Resources {
		public DynamicResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
			super(assets, metrics, config);
		}
		
		/*
		*(デバッグ用にlogを仕込んでゐるだけのgetValue)
		*/
	   @Override
		public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException 
		{
			// The log comes after super so that it shows the value the lookup filled in.
			super.getValue(id, outValue, resolveRefs);
			Log.d(TAG, String.format("id = %d, outValue = %s, resolvRefs %s", id, outValue.toString(), Boolean.toString(resolveRefs)));
		}

		/**
		 * 画像リソースを動的にロード
		 * @param id
		 * @return Drawable
		 * @throws NotFoundException
		 */
		@Override
		public Drawable getDrawable(int id) throws NotFoundException 
		{
			Drawable dr = null;

			// resolve the resource value to get its file name
			TypedValue value = new TypedValue();
			// References are resolved so that value describes the final resource; for a
			// file-backed drawable that value is a string path.
			super.getValue(id, value, true);

			// resource is not a string (file name), use the default drawable
			if(value.type != TypedValue.TYPE_STRING || value.string == null)
			{
				return super.getDrawable(id);
			}

			String resName = value.string.toString();
			// Only the text after the last '/' is kept, so "res/drawable/icon.png" becomes
			// getFilesDir() + "/icon.png"; a name with no '/' is used whole. getFilesDir is the
			// enclosing Application's.
			File resPath = new File(getFilesDir() + "/" + resName.substring(resName.lastIndexOf('/') + 1));

			if(resPath.exists())
			{
				dr = Drawable.createFromPath(resPath.getPath());

				Log.d(TAG, String.format("resource override path=%s", resPath.getPath()));
			}
		
			// dr is null, use as default
			if(dr == null)
			{
				// This also covers a file that exists but that createFromPath could not decode.
				dr = super.getDrawable(id);
			}
		
			return dr;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_dynamicResources != null) {
			// The metrics come from super.getResources() because this class's getResources returns
			// the wrapper itself.
			_dynamicResources.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
		}
	}

	/**
	 * Resourceクラスを取得する。
	 * @return Resources
	 */
	public Resources getResources() {
		if (_dynamicResources == null)
{
android.content.res.Resources r = super.getResources();
			_dynamicResources = new DynamicResources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration());
}

		return _dynamicResources;
	}
}
