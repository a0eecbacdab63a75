package com.zalsano.emerceupdate2voice.network;

import com.zalsano.emerceupdate2voice.core.Global;

import java.util.Map;

/**
 * One HTTP request for Network.doRequest: URL, query parameters, method, headers and body.
 * A URL on the backend's named address is sent to the address that Global.getBackendUrl() sets.
 */
public class NetworkRequest {

    /**
     * HTTP methods; PATCH is not one that HttpURLConnection permits, Network sets it directly.
     */
    public enum Method {
        GET, POST, PUT, DELETE, PATCH
    }

    private final String url;
    private final Map<String, String> params;
    private final Method method;
    private final Map<String, String> headers;
    private byte[] data;

    public NetworkRequest(String url, Map<String, String> params, Method method) {
        this(url, params, method, null);
    }

    public NetworkRequest(String url, Map<String, String> params, Method method, Map<String, String> headers) {
        this.url = url != null && url.startsWith(Global.API_URL)
                ? Global.getBackendUrl() + url.substring(Global.API_URL.length()) : url;
        this.params = params;
        this.method = method;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }

    public NetworkRequest setData(byte[] data) {
        this.data = data;
        return this;
    }
}
