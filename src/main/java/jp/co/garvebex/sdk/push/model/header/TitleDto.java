/*
 * Holds the header title settings parsed from JSON: a "list" text, a "detail" text and one color,
 * which getParserColor turns into an Android color int.
 */
package jp.co.garvebex.sdk.push.model.header;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleDto {
    private String list;
    private String color;
    private String detail;

    public TitleDto() { }

    public static TitleDto toObject(JSONObject jsonObject) {
        TitleDto item = new TitleDto();
        try {
            // A missing or null key leaves its field null, and a JSONException ends parsing with
            // the fields read so far.
            if (!jsonObject.isNull("list")) {
                item.list = jsonObject.getString("list");
            }
            if (!jsonObject.isNull("color")) {
                item.color = jsonObject.getString("color");
            }
            if (!jsonObject.isNull("detail")) {
                item.detail = jsonObject.getString("detail");
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        return item;
    }

    public String getColor() {
        return color;
    }

    public int getParserColor(){
        // Falls back to black for a null or empty color and for a string parseColor rejects.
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
    public String getTextList() {
        return list;
    }

    public String getTextDetail() {
        return detail;
    }
}
