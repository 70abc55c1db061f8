/*
 * Lazily creates and keeps one GoodsData-based store for the process; the first Context passed to
 * getInstance is kept, and later calls return that instance. storeNameToStoreKey returns its
 * argument unchanged.
 */
package com.ixvabex.android.reagepro.music.data.goods.avex;

import android.content.Context;

import com.ixvabex.android.reagepro.music.data.goods.GoodsData;

public class AvexGoodsData extends GoodsData {

  private static AvexGoodsData _instance = null;

  public static AvexGoodsData getInstance(Context context) {
    if (_instance==null) {
      _instance = new AvexGoodsData(context);
    }

    return _instance;
  }

  private AvexGoodsData(Context context) {
    super(context);
  }

  public static String storeNameToStoreKey(String storeName) {
    return storeName;
  }
}
