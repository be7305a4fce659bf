/*
 * Wraps one shared Apache HttpClient that issues GET requests and returns the body as text or
 * parsed JSON. Query parameters become key=value pairs joined by &, appended after a ? only when
 * non-empty. The resulting URL goes to the single-URL getRawResponse, on which both JSON methods
 * are built.
 */
package com.linkedin.espresso.tools.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpRestClient {
    private HttpClient httpClient = new DefaultHttpClient();

    public String encodeParams(Map<String, String> paramsMap)
    {
        String charset = "UTF-8";
        return encodeParams (paramsMap, charset);
    }

    /**
     * Only values are URL-encoded; keys are appended as given, and pairs follow the map's
     * iteration order, so {q: "a b", n: "1"} yields q=a+b&n=1. An unsupported charset leaves the
     * value null, which StringBuilder appends as the text null.
     */
    public String encodeParams(Map<String, String> paramsMap, String charset)
    {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> e : paramsMap.entrySet())
        {
            String key = e.getKey();
            String val = null;
            try {
                val = URLEncoder.encode(e.getValue(), charset);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

            if (! first)
                b.append("&");

            first = false;

            b.append(key);
            b.append("=");
            b.append(val);
        }

        return b.toString();
    }

    public String getRawResponse(String requestUrl, Map<String, String> paramsMap)
            throws Exception
    {
        String encodedParams = encodeParams(paramsMap);
        // An empty map yields an empty string, so no bare ? is appended.
        if (!encodedParams.isEmpty())
            requestUrl += "?" + encodedParams;
        return getRawResponse(requestUrl);
    }

    public String getRawResponse(String encodedUrl)
            throws Exception
    {
        HttpGet httpGet = new HttpGet(encodedUrl);

        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        // BasicResponseHandler throws for status codes of 300 and above and otherwise returns the
        // entity body as a string.
        String responseBody = httpClient.execute(httpGet, responseHandler);

        return responseBody;
    }

    public JSONObject getJSONResponse(String encodedUrl)
            throws Exception
    {
        String response = getRawResponse(encodedUrl);
        JSONObject json = new JSONObject(response);
        return json;
    }

    public JSONObject getJSONResponse(String requestUrl, Map<String, String> queryParams)
            throws Exception
    {
        String response = getRawResponse(requestUrl, queryParams);
        JSONObject json = new JSONObject(response);
        return json;
    }
}
