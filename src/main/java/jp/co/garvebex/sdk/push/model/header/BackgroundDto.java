/*
 * Holds the header background settings parsed from JSON: a height, a color string and an image
 * reference. getParserColor turns the color into an Android color int. getParserImage loads the
 * image from local storage through ImageStorage, using a derived file name for https links.
 */
package jp.co.garvebex.sdk.push.model.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import jp.co.garvebex.sdk.push.utils.ImageStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundDto {
    /**
     * The default of 50 stays when the JSON has no height or a null one.
     */
    public int height = 50;
    public String color;
    public String image;

    public BackgroundDto() {};

    public static BackgroundDto toObject(JSONObject jsonObject) {
        BackgroundDto item = new BackgroundDto();
        try {
            // isNull is true both for a missing key and for a JSON null, so each field keeps its
            // default in either case. A JSONException, such as a non-numeric height, stops parsing
            // and returns the item with the fields read so far.
            if (!jsonObject.isNull("height")) {
                item.height = jsonObject.getInt("height");
            }
            if (!jsonObject.isNull("color")) {
                item.color = jsonObject.getString("color");
            }
            if (!jsonObject.isNull("image")) {
                item.image = jsonObject.getString("image");
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return item;
    }

    public int getHeight() {
        return height;
    }

    public String getColor() {
        return color;
    }

    public int getParserColor() {
        int fontColor;
        try {
            if (color != null && !color.equals("")) {
                fontColor = Color.parseColor(color);
            } else {
                // A null or empty color yields "#00ffffff", whose zero alpha makes the background
                // fully transparent.
                fontColor = Color.parseColor("#00ffffff");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A string parseColor cannot read, such as "#12345", falls back to opaque white.
            fontColor = Color.WHITE;
        }
        return fontColor;
    }

    public String getImage() {
        return image;
    }

    public Bitmap getParserImage(Context mContext) {
        Bitmap mBitmapIcon = null;
        if (image != null && !image.isEmpty()) {
            if (image.contains("https://")) {
                mBitmapIcon = ImageStorage.getImageInSdcard(mContext, "/" + ImageStorage.getNameFileFromPath(image));
            } else {
                mBitmapIcon = ImageStorage.getImageInSdcard(mContext, image);
            }
        }
        return mBitmapIcon;
    }
}
