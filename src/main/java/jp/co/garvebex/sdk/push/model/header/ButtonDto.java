/*
 * Parses the header's button block into two ItemButtonDto entries, back and open_url, each
 * starting as an empty item.
 */
package jp.co.garvebex.sdk.push.model.header;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonDto {
    public ItemButtonDto back    = new ItemButtonDto();
    public ItemButtonDto open_url         = new ItemButtonDto();

    public static ButtonDto toObject(JSONObject jsonObject) {
        ButtonDto item = new ButtonDto();
        try {
            // BACK
            if (!jsonObject.isNull("back")) {
                item.back = ItemButtonDto.toObject(jsonObject.getJSONObject("back"));
            }
            // OPEN_URL
            if (!jsonObject.isNull("open-url")) {
                item.open_url = ItemButtonDto.toObject(jsonObject.getJSONObject("open-url"));
            }

        } catch (JSONException e) {
            e.getMessage();
        }
        return item;
    }
}
