/*
 * Runs one blocking HTTP call through a fresh HttpService and reduces the response to a string:
 * the body on status 200, otherwise CONNECT_TIMEOUT, CONNECT_FAIL or CONNECT_EXC, and null when
 * url is null or empty. httpMethod selects the HttpService method, and a non-empty file list
 * switches POST and PUT to multipart. On a 403 it refreshes the CSRF token from cookies and
 * repeats the request; when authtoken is true it then stores the auth token cookie as well.
 */
package com.lornerel.util.network;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;

public class NetRequest2 {
    /**
     * httpMethod 请求方式: GET, DELETE, POST, PUT
     */
    public String syncRequest(String url, String httpMethod, List<NameValuePair> listParam, List<NameValuePair> listFile) {
        // Delegates with timeoutSet 0 and authtoken false.
        return syncRequest(url, httpMethod, listParam, listFile, 0, false);
    }

    public String syncRequest(String url, String httpMethod, List<NameValuePair> listParam, List<NameValuePair> listFile, Boolean authtoken) {
        return syncRequest(url, httpMethod, listParam, listFile, 0, authtoken);
    }

    public String syncRequest(String url, String httpMethod, List<NameValuePair> listParam, List<NameValuePair> listFile, int timeoutSet, Boolean authtoken) {
        String result = null;
        if (url == null || "".equals(url)) {
            Log.i("url", "error url:" + "null");
            return null;
        }
        try {
            // A new HttpService per call also replaces the shared client, so the cookies checked
            // after a 403 belong to this call's responses.
            HttpService httpService = new HttpService();
            HttpResponse resp = null;
            // Method names are case-sensitive; an unknown method, or a request that failed inside
            // HttpService, leaves resp null, so getStatusLine below throws and the outer catch
            // returns CONNECT_EXC.
            if ("GET".equals(httpMethod)) {//GET
                resp = httpService.sendGetRequest(listParam, url);
            } else if ("DELETE".equals(httpMethod)) {
                resp = httpService.sendDeleteRequest(listParam, url);
            } else if ("PUT".equals(httpMethod)) {
                if (listFile == null || listFile.size() == 0) {
                    resp = httpService.sendPutRequest(listParam, url);
                } else {
                    resp = httpService.sendPutRequest(listParam, listFile, url);
                }
            } else if ("POST".equals(httpMethod)) {//POST
                if (listFile == null || listFile.size() == 0) {
                    resp = httpService.sendPostRequest(listParam, url);
                } else {
                    resp = httpService.sendPostRequest(listParam, listFile, url);
                }
            }


            // on 403, refresh the CSRF token and send the request once more
            //----------------------------------------------------------
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                // Retried only once, and a second 403 falls through to CONNECT_EXC. When no
                // csrftoken cookie exists, the first 403 response is kept.
                if (httpService.setXToken()) {

                    if ("GET".equals(httpMethod)) {
                        resp = httpService.sendGetRequest(listParam, url);
                    } else if ("DELETE".equals(httpMethod)) {
                        resp = httpService.sendDeleteRequest(listParam, url);
                    } else if ("PUT".equals(httpMethod)) {
                        if (listFile == null || listFile.size() == 0)
                            resp = httpService.sendPutRequest(listParam, url);
                        else
                            resp = httpService.sendPutRequest(listParam, listFile, url);
                    } else if ("POST".equals(httpMethod)) {//POST
                        if (listFile == null || listFile.size() == 0)
                            resp = httpService.sendPostRequest(listParam, url);
                        else
                            resp = httpService.sendPostRequest(listParam, listFile, url);
                    }

                } else {
                    Log.i("activity", "Fail to update xToken!");
                }

            }
            //----------------------------------------------------------
            if (authtoken) httpService.setXToken2();

            // Status mapping: 200 gives the body decoded as UTF-8, 408 CONNECT_TIMEOUT, 404
            // CONNECT_FAIL, every other code CONNECT_EXC. A null authtoken would throw on unboxing
            // just above and also end in CONNECT_EXC.
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                try {
                    // Read the contents of an entity and return it as a String.
                    result = EntityUtils.toString(resp.getEntity(), "UTF-8");
                } catch (Exception e) {
                    // A 200 whose body cannot be read is reported the same as a connection
                    // failure.
                    result = "CONNECT_EXC";
                    Log.i("activity", "Exception catched: " + e.toString());
                }
            } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
                result = "CONNECT_TIMEOUT";
            } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                result = "CONNECT_FAIL";
            } else {
                result = "CONNECT_EXC";
            }

        } catch (Exception e) {
            result = "CONNECT_EXC";
            e.printStackTrace();
            Log.e("x", e.toString());
        }
        return result;
    }
}
