/*
 * Describes one header button (label text, color, image and visibility) parsed from JSON by
 * toObject. getParserColor converts the color to an Android color int, with black as the fallback.
 * getParserImage loads the icon from local storage, mapping https links to the file name that
 * HeaderDto.downloadImage saved them under.
 */
package jp.co.garvebex.sdk.push.model.header;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import jp.co.garvebex.sdk.push.utils.ImageStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemButtonDto {
    private String text;
    private String color;
    private String image;
    /**
     * A button is visible unless the JSON sets visibility to false or setVisibility changes it.
     */
    private boolean visibility = true;

    public ItemButtonDto() {}

    public static ItemButtonDto toObject(JSONObject jsonObject) {
        ItemButtonDto item = new ItemButtonDto();
        try {
            if (!jsonObject.isNull("text")) {
                item.text = jsonObject.getString("text");
            }
            if (!jsonObject.isNull("color")) {
                item.color = jsonObject.getString("color");
            }
            if (!jsonObject.isNull("image")) {
                item.image = jsonObject.getString("image");
            }
            // getBoolean accepts true/false or the strings "true"/"false"; anything else throws.
            // The catch then returns the item with the fields read so far, with visibility still
            // true.
            if (!jsonObject.isNull("visibility")) {
                item.visibility = jsonObject.getBoolean("visibility");
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return item;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
    public int getParserColor(){
        // Black is returned both for a null or empty color and for one parseColor rejects, such as
        // "#12345".
        int fontColor = Color.BLACK;
        if (color != null && !color.equals("")) {
            try {
                fontColor = Color.parseColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fontColor;
    }

    public String getImage() {
        return image;
    }

    public Bitmap getParserImage(Context mContext) {
        Bitmap mBitmapIcon = null;
        if (image != null && !image.isEmpty()) {
            // For an https link the lookup path is "/" plus the derived file name; other values
            // are passed unchanged.
            if (image.contains("https://")) {
                mBitmapIcon = ImageStorage.getImageInSdcard(mContext, "/" + ImageStorage.getNameFileFromPath(image));
            } else {
                mBitmapIcon = ImageStorage.getImageInSdcard(mContext, image);
            }
        }
        return mBitmapIcon;
    }

    public void setVisibility(boolean is_visibility) {
        this.visibility = is_visibility;
    }

    public boolean getVisibility() {
        return visibility;
    }
}
