/*
 * Builds the header configuration (title, background, buttons and an update date) from JSON text
 * or a JSONObject, and starts downloads of any https images it references. The private toObject
 * replaces each sub-object only when its key is present, then calls downloadImage. downloadImage
 * hands each link's derived file name to DownloadImage, so getParserImage in BackgroundDto and
 * ItemButtonDto can later find the file under that name.
 */
package jp.co.garvebex.sdk.push.model.header;

import android.content.Context;

import jp.co.garvebex.sdk.push.utils.DownloadImage;
import jp.co.garvebex.sdk.push.utils.ImageStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderDto {

    public TitleDto title;
    public BackgroundDto background;
    public ButtonDto button;
    public String update_date;
    public Context context;

    public HeaderDto(Context mContext) {
        title = new TitleDto();
        background = new BackgroundDto();
        button = new ButtonDto();
        context = mContext;
    }

    /**
     * If mess is not valid JSON, parsing fails before toObject runs, which leaves the empty
     * defaults and starts no downloads.
     */
    public HeaderDto(Context mContext, String mess) {
        context = mContext;
        title = new TitleDto();
        background = new BackgroundDto();
        button = new ButtonDto();
        try {
            JSONObject jsonObject = new JSONObject(mess);
            toObject(jsonObject);

        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * This constructor creates no default sub-objects, so any of title, background or button
     * missing from jsonObject stays null. downloadImage checks for that.
     */
    public HeaderDto(Context mContext,  JSONObject jsonObject) {
        context = mContext;
        toObject(jsonObject);
    }

    private void toObject (JSONObject jsonObject){

        try {
            // TITLE
            if (!jsonObject.isNull("title")) {
                title = TitleDto.toObject(jsonObject.getJSONObject("title"));
            }
            // BACKGROUND
            if (!jsonObject.isNull("background")) {
               background = BackgroundDto.toObject(jsonObject.getJSONObject("background"));
            }
            // BUTTON
            if (!jsonObject.isNull("button")) {
                button = ButtonDto.toObject(jsonObject.getJSONObject("button"));
            }
            //UPDATE_DATE
            if (!jsonObject.isNull("update_date")) {
                update_date = jsonObject.getString("update_date");
            }
            // Downloads start only after every key has been read, and are skipped if any read
            // throws JSONException first.
            downloadImage();

        } catch (JSONException e) {
            e.getMessage();
        }
    }


    private  void  downloadImage(){

        // Background
        String linkImg ="";
        if (background != null) {
            linkImg = background.getImage();
        }
        if (linkImg != null && linkImg.contains("https://")) {
            new DownloadImage(context, linkImg, ImageStorage.getNameFileFromPath(background.getImage()), null).execute();
        }

        // Button
        if (button != null){
            // button back
            if ( button.back!= null ){
                String  linkBack = button.back.getImage();
                if (linkBack != null && linkBack.contains("https://")) {
                    new DownloadImage(context, linkBack, ImageStorage.getNameFileFromPath(button.back.getImage()), null).execute();
                }
            }

            // button open_url
            if ( button.open_url!= null ){
                String  linkUrl = button.open_url.getImage();
                if (linkUrl != null && linkUrl.contains("https://")) {
                    new DownloadImage(context, linkUrl, ImageStorage.getNameFileFromPath(button.open_url.getImage()), null).execute();
                }
            }
        }

    }

}
