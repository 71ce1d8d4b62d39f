/*
 * Sends GET, POST, PUT and DELETE requests through an Apache HttpClient with form-encoded or
 * multipart bodies, downloads a file to a path, and copies CSRF and auth tokens out of the
 * client's cookies. Every request carries two headers whose values come from the shared MyDBUser;
 * setXToken and setXToken2 write new values into that same object and persist them, so later
 * requests send them. The client is static and replaced by each constructor call, so the token
 * methods read the cookies of the most recently built instance. Request methods catch any
 * exception and return null instead of a response.
 */
package com.lornerel.util.network;

import android.util.Log;

import com.lornerel.db.MyDBUser;
import com.lornerel.util.ErrorCode;
import com.lornerel.util.UserInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpService {
    /**
     * Static, so every instance sends through whichever client the most recent constructor
     * created.
     */
    private static HttpClient httpClient = null;
    protected String charset = "UTF-8";
    /**
     * Both timeouts are in milliseconds and are read only by the constructor, so changing them
     * later does not affect the client.
     */
    protected int connectionTimeout = 5000;
    protected int soTimeout = 10000;
    protected HttpParams httpParameters = null;
    private static final String tokenName = "X-CSRFTOKEN";
    private static final String tokenName2 = "Authorization";
    /**
     * Initialised once when the class loads, through the no-argument getUserInfoInstance, so the
     * Context overload must have run before HttpService is first used; all instances then share
     * this object.
     */
    private static MyDBUser userInfoManager = UserInfoManager.getUserInfoInstance();

    public HttpService() {
        httpParameters = new BasicHttpParams();
        httpParameters.setParameter("charset", charset);
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, soTimeout);
        // Replaces the shared client, so cookies held by the previous client are no longer
        // reachable by setXToken or setXToken2.
        httpClient = new DefaultHttpClient(httpParameters);
    }

    public HttpResponse sendPostRequest(List<NameValuePair> params, String url) {
        HttpResponse httpResponse = null;
        try {
            HttpPost httpRequest = new HttpPost(url);
            // Null or empty params send a POST with no body.
            if (params != null && !params.isEmpty()) {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, charset);
                httpRequest.setEntity(entity);
            }
            // Token values are read at send time, so a token stored by setXToken is used by the
            // next request.
            httpRequest.addHeader(tokenName, userInfoManager.token);
            httpRequest.addHeader(tokenName2, userInfoManager.token2);
            httpResponse = httpClient.execute(httpRequest);


        } catch (Exception e) {
            // Any exception is only logged and null is returned, so callers must check before
            // reading the response.
            Log.e("activity", "Exception catched in HttpService: " + e.toString());
        }
        return httpResponse;
    }

    /**
     * Builds a multipart body: each text param becomes a text/plain UTF-8 part regardless of the
     * charset field, and each file param's value is taken as a path whose file becomes a binary
     * part under the param's name.
     */
    public HttpResponse sendPostRequest(List<NameValuePair> textParams, List<NameValuePair> fileParams, String url) {
        HttpResponse httpResponse = null;
        ContentType TEXT_PLAIN = ContentType.create("text/plain", Charset.forName("UTF-8"));
        try {
            MultipartEntityBuilder multiEntityBuilder = MultipartEntityBuilder.create();
            multiEntityBuilder.setCharset(Charset.forName(charset));
            if (textParams != null && !textParams.isEmpty()) {
                for (NameValuePair param : textParams) {
                    multiEntityBuilder.addTextBody(param.getName(), param.getValue(), TEXT_PLAIN);
                }
            }
            if (fileParams != null && !fileParams.isEmpty()) {
                Log.i("activity", "file operate1");
                for (NameValuePair param : fileParams) {
                    Log.i("activity", "file operates");
                    // Unlike the multipart PUT, the file is added without an exists() check.
                    File file = new File(param.getValue());
                    Log.i("activity", file.toString());
                    multiEntityBuilder.addBinaryBody(param.getName(), file);
                }
                Log.i("activity", "file operate2");
            }
            HttpEntity httpEntity = multiEntityBuilder.build();
            HttpPost httpRequest = new HttpPost(url);
            httpRequest.addHeader(tokenName, userInfoManager.token);
            httpRequest.addHeader(tokenName2, userInfoManager.token2);
            httpRequest.setEntity(httpEntity);
            httpResponse = httpClient.execute(httpRequest);
        } catch (Exception e) {
            Log.e("activity", "Exception catched: " + e.toString());
        }
        return httpResponse;

    }

    /**
     * Appends params as a query string with names and values percent-encoded by encode; e.g. [(q,
     * "a b"), (page, "2")] on /s gives /s?q=a%20b&page=2. Null or empty params leave the url
     * unchanged.
     */
    public HttpResponse sendGetRequest(List<NameValuePair> params, String url) {
        HttpResponse httpResponse = null;
        try {
            String paramsstring = "";
            if (params != null && !params.isEmpty()) {
                for (int i = 0; i < params.size(); i++) {
                    NameValuePair param = params.get(i);
                    if (i == 0) {
                        paramsstring = paramsstring + encode(param.getName()) + "=" + encode(param.getValue());
                    } else {
                        paramsstring = paramsstring + "&" + encode(param.getName()) + "=" + encode(param.getValue());
                    }
                }
                url = url + "?" + paramsstring;
            }
            // Only spaces in the caller's base url can remain here, since encoded params contain
            // none.
            url = url.replaceAll(" ", "%20");

            HttpGet httpRequest = new HttpGet(url);
            httpRequest.addHeader(tokenName, userInfoManager.token);
            httpRequest.addHeader(tokenName2, userInfoManager.token2);
            httpResponse = httpClient.execute(httpRequest);
        } catch (Exception e) {
            Log.e("activity", "Exception catched : " + e.toString());
        }
        return httpResponse;
    }

    /**
     * Same form-encoded body and token headers as the single-list sendPostRequest, sent as PUT.
     */
    public HttpResponse sendPutRequest(List<NameValuePair> params, String url) {
        HttpResponse httpResponse = null;
        try {
            HttpPut httpRequest = new HttpPut(url);
            if (params != null && !params.isEmpty()) {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, charset);
                httpRequest.setEntity(entity);
            }
            httpRequest.addHeader(tokenName, userInfoManager.token);
            httpRequest.addHeader(tokenName2, userInfoManager.token2);
            httpResponse = httpClient.execute(httpRequest);
        } catch (Exception e) {
            Log.e("activity", "Exception catched: " + e.toString());
        }
        return httpResponse;
    }

    public HttpResponse sendPutRequest(List<NameValuePair> textParams, List<NameValuePair> fileParams, String url) {
        HttpResponse httpResponse = null;
        ContentType TEXT_PLAIN = ContentType.create("text/plain", Charset.forName("UTF-8"));
        try {
            MultipartEntityBuilder multiEntityBuilder = MultipartEntityBuilder.create();
            multiEntityBuilder.setCharset(Charset.forName(charset));
            if (textParams != null && !textParams.isEmpty()) {
                for (NameValuePair param : textParams) {
                    multiEntityBuilder.addTextBody(param.getName(), param.getValue(), TEXT_PLAIN);
                }
            }
            if (fileParams != null && !fileParams.isEmpty()) {
                Log.i("activity", "file operate1...................................");
                for (NameValuePair param : fileParams) {
                    Log.i("activity", "file operates");
                    File file = new File(param.getValue());
                    // Paths that do not exist are skipped without notice, so the request still
                    // goes out with the remaining parts.
                    if (file.exists()) {
                        Log.i("activity", file.toString());
                        multiEntityBuilder.addBinaryBody(param.getName(), file);
                    }
                }
                Log.i("activity", "file operate2..................................");
            }
            HttpEntity httpEntity = multiEntityBuilder.build();
            HttpPut httpRequest = new HttpPut(url);
            httpRequest.addHeader(tokenName, userInfoManager.token);
            httpRequest.addHeader(tokenName2, userInfoManager.token2);
            httpRequest.setEntity(httpEntity);
            httpResponse = httpClient.execute(httpRequest);
        } catch (Exception e) {
            Log.e("activity", "Exception catched: " + e.toString());
        }
        return httpResponse;
    }

    /**
     * Sends a DELETE with only the two token headers and no query string.
     */
    public HttpResponse sendDeleteRequest(String url) {
        HttpResponse httpResponse = null;
        try {
            HttpDelete httpRequest = new HttpDelete(url);
            httpRequest.addHeader(tokenName, userInfoManager.token);
            httpRequest.addHeader(tokenName2, userInfoManager.token2);
            httpResponse = httpClient.execute(httpRequest);
        } catch (Exception e) {
            Log.e("activity", "Exception catched: " + e.toString());
        }
        return httpResponse;
    }

    /**
     * Builds the query string exactly as sendGetRequest does, but leaves spaces in the base url
     * untouched.
     */
    public HttpResponse sendDeleteRequest(List<NameValuePair> params, String url) {
        HttpResponse httpResponse = null;
        try {
            String paramsstring = "";
            if (params != null && !params.isEmpty()) {
                for (int i = 0; i < params.size(); i++) {
                    NameValuePair param = params.get(i);
                    if (i == 0) {
                        paramsstring = paramsstring + encode(param.getName()) + "=" + encode(param.getValue());
                    } else {
                        paramsstring = paramsstring + "&" + encode(param.getName()) + "=" + encode(param.getValue());
                    }
                }
                url = url + "?" + paramsstring;
            }
            HttpDelete httpRequest = new HttpDelete(url);
            httpRequest.addHeader(tokenName, userInfoManager.token);
            httpRequest.addHeader(tokenName2, userInfoManager.token2);
            httpResponse = httpClient.execute(httpRequest);

        } catch (Exception e) {
            Log.e("activity", "Exception catched : " + e.toString());
        }
        return httpResponse;
    }

    /** A query-string name or value, percent-encoded in charset (a space as %20). */
    private String encode(String s) throws UnsupportedEncodingException {
        // URLEncoder turns a space into '+' and a literal '+' into %2B, so replacing '+'
        // afterwards only affects spaces; e.g. "a+b c" becomes a%2Bb+c, then a%2Bb%20c.
        return URLEncoder.encode(s, charset).replace("+", "%20");
    }

    /**
     * Returns a JSON string whose code is ErrorCode.OK or ErrorCode.FAILED. Any file already at
     * path is reported as OK without a download, which is why the failure path deletes the file.
     */
    public String downLoadFile(String url, String path) {
        InputStream is = null;
        OutputStream fos = null;
        HttpURLConnection conn = null;
        String result = "";
        try {
            File file = new File(path);
            if (file.exists()) {
                Log.i("activity", path + " exists !");
                result = "{\"code\":" + ErrorCode.OK + "}";
                return result;
            }
            URL u = new URL(url);
            // The stream is opened before the file is created, so an unreachable url fails before
            // anything is written to disk.
            conn = (HttpURLConnection) u.openConnection();
            is = conn.getInputStream();

            Log.i("activity", path + "  不存在 !");
            file.createNewFile();
            Log.i("activity", path + "  创建成功 !");
            fos = new FileOutputStream(file);
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != (-1)) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            Log.i("activity", "Done downloading!");
            result = "{\"code\":" + ErrorCode.OK + "}";
            return result;
        } catch (Exception e) {
            Log.e("activity", "fail downloading!" + e.toString());
            e.printStackTrace();
            result = "{\"code\":" + ErrorCode.FAILED + "}";
            // Removes a partly written file so the exists() shortcut above does not report it as a
            // finished download next time.
            new File(path).delete();
        } finally {
            // Each close is guarded separately so a failure closing the file does not keep the
            // network stream or connection open.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * 获取CSRF Token
     */
    public boolean setXToken() {
        // The cast holds because the constructor always creates a DefaultHttpClient. Cookies come
        // from the static client, that is, those set by responses to requests made after the
        // latest HttpService was constructed.
        List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals("csrftoken")) {
                try {
                    // True is returned once the cookie is found even if updateDBUser throws,
                    // because the in-memory token is already set and later requests use it.
                    userInfoManager.token = cookie.getValue();
                    userInfoManager.updateDBUser();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("activity", "Token updated");
                return true;
            }
        }
        return false;
    }

    /**
     * 获取AuthToken
     */
    public boolean setXToken2() {
        List<Cookie> cookies = ((AbstractHttpClient) httpClient).getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals("authtoken")) {
                try {
                    // The Authorization value gets a Token prefix; e.g. cookie value abc gives
                    // "Token abc".
                    userInfoManager.token2 = "Token " + cookie.getValue();
                    userInfoManager.updateDBUser();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("activity", "Token2 updated");
                return true;
            }
        }
        return false;
    }
}
