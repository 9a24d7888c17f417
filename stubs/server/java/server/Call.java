package server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/** One request to the server stand-in: its parameters and the signed-in user they name. */
public class Call {

    public final ApiServer server;
    public final Store store;
    public final Map<String, String> params;
    /** The user named by _uid, or 0. */
    public final int uid;
    /** The record of that user when the token matches, else null. */
    public final JSONObject user;
    /** The request's headers, by lower-case name. */
    private final Map<String, String> headers;
    /** This server's address as the app reached it, ending with "/". */
    public final String host;
    /** The request's body as sent (an uploaded file's bytes). */
    public final byte[] body;

    Call(ApiServer server, ApiServer.Exchange exchange, Map<String, String> params) {
        this.server = server;
        this.store = server.store;
        this.params = params;
        this.uid = integer("_uid", 0);
        JSONObject record = store.users.get(uid);
        this.user = record != null && record.getString("token").equals(param("token")) ? record : null;
        this.headers = exchange.headers;
        this.host = "http://" + exchange.headers.get("host") + "/";
        this.body = exchange.body;
    }

    /** A user is named but the token isn't that user's (any more). */
    boolean tokenRejected() {
        return uid > 0 && user == null;
    }

    public String param(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    public String header(String name) {
        String value = headers.get(name.toLowerCase(java.util.Locale.ROOT));
        return value == null ? "" : value;
    }

    public int integer(String key, int fallback) {
        try {
            return Integer.parseInt(param(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static JSONObject ok() {
        JSONObject answer = new JSONObject();
        answer.put("status", "ok");
        return answer;
    }

    /** {"status":"ok","data":data} */
    public static JSONObject ok(Object data) {
        JSONObject answer = ok();
        answer.put("data", data);
        return answer;
    }

    public static JSONObject err(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", "err");
        answer.put("err_code", code);
        answer.put("err_msg", message);
        return answer;
    }
}
