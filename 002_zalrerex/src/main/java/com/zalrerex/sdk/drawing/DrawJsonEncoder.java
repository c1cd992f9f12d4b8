/*
 * Turns one whiteboard drawable, with its user, page and elapsed time, into the JSON string sent
 * on the draw upload path, using short keys.
 */
package com.zalrerex.sdk.drawing;

import com.zalrerex.whiteboard.drawable.CDrawable;
import com.zalrerex.whiteboard.drawable.CText;

import org.json.JSONException;
import org.json.JSONObject;

public final class DrawJsonEncoder {

    public static String encodeDraw(String userId, int pageIndex, float duration, CDrawable cDrawable) {

        JSONObject jsonObject = new JSONObject();

        String drawContent = "";

        int drawType = cDrawable.getDrawType();
        // Type 5 is cast to CText and encoded through it; every other type uses its own encode.
        switch (drawType) {
            case 5:
                CText cText = (CText) cDrawable;
                drawContent = cText.encode();
                break;
            default:
                drawContent = cDrawable.encode();
                break;
        }

        try {
            // userId must be numeric text; Integer.parseInt throws NumberFormatException
            // otherwise, and the catch below takes only JSONException.
            jsonObject.put("x", Integer.parseInt(userId));
            jsonObject.put("p", pageIndex);
            jsonObject.put("c", drawContent);
            // The elapsed time is sent as text, so 12.3f becomes 12.3.
            jsonObject.put("st", String.valueOf(duration));
            jsonObject.put("t", DrawTypeCodes.toProtocolCode(cDrawable.getDrawType()));
        } catch (JSONException e) {
            // On a JSONException the keys put so far are still returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
