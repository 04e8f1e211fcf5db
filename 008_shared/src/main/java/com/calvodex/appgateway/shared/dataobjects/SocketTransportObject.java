package com.calvodex.appgateway.shared.dataobjects;

import com.calvodex.appgateway.shared.constants.SocketMessageCategory;

import org.json.JSONObject;

/**
 * One message on the control socket: a category, a header naming the message type and a JSON
 * data part. On the wire it is the JSON text {"category":..,"header":..,"data":{..}}.
 */
public class SocketTransportObject {

    private final SocketMessageCategory category;
    private final String header;
    private final JSONObject data;

    public SocketTransportObject(SocketMessageCategory category, String header) {
        this(category, header, new JSONObject());
    }

    public SocketTransportObject(SocketMessageCategory category, String header, JSONObject data) {
        this.category = category;
        this.header = header;
        this.data = data;
    }

    public static SocketTransportObject parse(String message) {
        return parse(new JSONObject(message));
    }

    public static SocketTransportObject parse(JSONObject message) {
        return new SocketTransportObject(SocketMessageCategory.valueOf(message.getString("category")), message.getString("header"),
                message.optJSONObject("data", new JSONObject()));
    }

    public SocketMessageCategory getCategory() {
        return category;
    }

    public String getHeader() {
        return header;
    }

    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        return new JSONObject().put("category", category.name()).put("header", header).put("data", data).toString();
    }
}
