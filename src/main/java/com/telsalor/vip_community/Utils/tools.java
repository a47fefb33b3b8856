/*
 * Static helpers for an Android client: JSON requests to a backend whose host and scheme depend on
 * a dev-mode preference, conversions between maps, JSONObject and ContentValues, reshaping of
 * server JSON into app keys, time formatting, bitmap encoding and a message dialog. A request runs
 * executeHttpRequestNearbyAPI or executeHttpRequest, then prepareRequest (which uses
 * getDefaultHeaders when no headers are given), then preparePostData for body-carrying methods,
 * then getResponse, and repeats once when the reply reports an error. The only shared mutable
 * state is the static mContext, which dialogMessage reads, and the non-final endpoint path fields.
 */
package com.telsalor.vip_community.Utils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without instances; mContext and the WS_ path fields
 * are shared process-wide and can be reassigned by any caller.
 */
public class tools {
    /**
     * Read only by dialogMessage, which builds its Dialog from it, so it must be set to a Context
     * that can show a window, such as an Activity, before that call.
     */
    public static Context mContext;

    /**
     * Each log overload prints only the message to standard output, which Android forwards to
     * logcat.
     */
    public static void log(String message) {

        System.out.println(message);
    }

    public static void log(String TAG,String message) {

        System.out.println(message);
    }
    public static void log(Context context,  int logLevel, String TAG,String message) {

        System.out.println(message);
    }

    /**
     * Production host and scheme; getApiHost and getApiProtocol swap in the _DEV pair when the
     * "devModeEnabled" preference is true.
     */
    public static final String WS_HOST = "api.backend.example";

    public static final String WS_PROTOCOL = "https";
    public static final String WS_HOST_DEV = "localhost:18642";
    public static final String WS_PROTOCOL_DEV = "http";

    /**
     * Endpoint paths are passed as the path argument and set with Uri.Builder.path, so they must
     * start with "/" and hold no query string.
     */
    public static String WS_SIGNIN = "/api_app/user/login";

    public static String WS_REGISTER = "/api_app/user/register";

    public static String WS_PRODUCT = "/api_app/product/categories";

    public static String WS_PRODUCT_TYPE = "/api_app/product/type";

    public static String WS_PRODUCT_LIST = "/api_app/product/list";

    public static String WS_PRODUCT_DETAIL = "/api_app/product/list_details";

    public static String WS_CHAT_LIST = "/api_app/product/group";

    public static String WS_CHAT_ADMIN = "/api_app/admin/list";

    public static String WS_GETCHAT = "/api_app/chat/messages_uuid";

    public static String WS_CHAT_USER_READ = "/api_app/chat/messages_user_read";

    public static String WS_UPDATE_FCM = "/api_app/user/uuid_token_update";

    public static String WS_VERSION = "/api_app/app/version";

    public static String WS_RULE = "/api_app/condition/rule";

    public static String WS_UPDATEPHOTO = "/api_app/user/profile_base64";

    public static String WS_MESSAGE = "/api_app/fcm/sent_to_admin";

    public static String WS_NEWS = "/api_app/feeds/news";

    public static String WS_FAQ = "/api_app/faq/list";

    public static String WS_GETBROADCAST = "/api_app/broadcast/ios";

    public static final int LOG_LEVEL = Log.DEBUG;

    /**
     * Built once when the class loads and sorted by display name, so iteration gives "English"
     * before "ไทย", since Latin capitals sort below Thai code points under String.compareTo.
     */
    public static final TreeSet<Map.Entry<String, String>> URL_LANGUAGES = getDefaultLanguages();

    /**
     * Reads the boolean "devModeEnabled" from the default SharedPreferences, defaulting to false,
     * so a fresh install targets the production host.
     */
    public static String getApiHost(Context context) {
        String host;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("devModeEnabled", false)) {
            host = WS_HOST_DEV;
        } else {
            host = WS_HOST;
        }
        return host;
    }

    /**
     * Reads the same preference as getApiHost, so the two agree on dev or production as long as
     * the flag does not change between the calls.
     */
    public static String getApiProtocol(Context context) {
        String protocol;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("devModeEnabled", false)) {
            protocol = WS_PROTOCOL_DEV;
        } else {
            protocol = WS_PROTOCOL;
        }
        return protocol;
    }

    private static TreeSet<Map.Entry<String, String>> getDefaultLanguages() {
        // The comparator looks only at the display name, so two codes sharing a name count as
        // equal and the TreeSet keeps only one of them.
        TreeSet<Map.Entry<String, String>> languages = new TreeSet<>(new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                return lhs.getValue().compareTo(rhs.getValue());
            }
        });
        HashMap<String, String> localLanguages = new HashMap<>();
        localLanguages.put("en", "English");
        localLanguages.put("th", "ไทย");
        languages.addAll(localLanguages.entrySet());
        return languages;
    }

    /**
     * Copies each entry as a string value; org.json's put with a null value removes the key, so
     * null map values are absent from the result.
     */
    public static JSONObject hashMapStringToJSONObject(HashMap<String, String> _map) throws JSONException {
        JSONObject _json = new JSONObject();

        for (String _key : _map.keySet()) {
            _json.put(_key, _map.get(_key));
        }

        return _json;
    }

    /**
     * Keeps Double, Float, Long and Integer with their own type, copies Strings, and turns a List
     * into a JSONArray element by element; any other value, such as a Boolean, Short, map or null,
     * is skipped without error.
     */
    public static JSONObject toJSONObject(HashMap<String, Object> _map) throws JSONException {
        JSONObject _json = new JSONObject();

        for (String _key : _map.keySet()) {
            Object _obj = _map.get(_key);
            if (_obj instanceof Number) {
                if (_obj instanceof Double) _json.put(_key, (double) _obj);
                if (_obj instanceof Float) _json.put(_key, (float) _obj);
                if (_obj instanceof Long) _json.put(_key, (long) _obj);
                if (_obj instanceof Integer) _json.put(_key, (int) _obj);
            } else if (_obj instanceof String) {
                _json.put(_key, _obj);
            } else if (_obj instanceof List<?>) {
                JSONArray _arr = new JSONArray();

                for (Object _value : (List<?>) _obj) {
                    _arr.put(_value);
                }
                _json.put(_key, _arr);
            }


        }

        return _json;
    }

    /**
     * Copies string entries one to one; a null value is stored as a null column value by
     * ContentValues.put.
     */
    public static ContentValues hashMapStringToContentValues(HashMap<String, String> _map) {
        ContentValues _content = new ContentValues();

        for (String _key : _map.keySet()) {
            _content.put(_key, _map.get(_key));
        }

        return _content;
    }

    /**
     * Walks the keys of the parsed object and maps each value by its runtime type, which lets
     * SQLite rows be filled straight from server JSON.
     */
    public static ContentValues jsonObjectToContentValues(JSONObject _jsonSource) throws JSONException {
        ContentValues _content = new ContentValues();

        Iterator<?> _iter = _jsonSource.keys();

        while (_iter.hasNext()) {
            String _key = (String) _iter.next();

            Object _obj = _jsonSource.get(_key);
            // org.json yields Integer, Long or Double for parsed numbers, so these checks cover
            // what a parsed reply holds and store each with its width.
            if (_obj instanceof Number) {
                if (_obj instanceof Double) _content.put(_key, (Double) _obj);
                if (_obj instanceof Float) _content.put(_key, (Float) _obj);
                if (_obj instanceof Long) _content.put(_key, (Long) _obj);
                if (_obj instanceof Integer) _content.put(_key, (Integer) _obj);
            } else if (_obj instanceof String) {
                _content.put(_key, (String) _obj);
            } else if (_obj instanceof Boolean) {
                _content.put(_key, (Boolean) _obj);
            } else if (_obj instanceof byte[]) {
                _content.put(_key, (byte[]) _obj);
            } else if (JSONObject.NULL.equals(_obj)) {
                _content.putNull(_key);
            } else {
                // A nested JSONObject or JSONArray is stored as its JSON text.
                _content.put(_key, _obj.toString());
            }


        }

        return _content;
    }

    /**
     * Like toJSONObject but for ContentValues: four number types, String and Boolean are copied,
     * and any other value, including a List or null, is left out.
     */
    public static ContentValues toContentValues(HashMap<String, Object> _map) {
        ContentValues _content = new ContentValues();

        for (String _key : _map.keySet()) {
            Object _obj = _map.get(_key);
            if (_obj instanceof Number) {
                if (_obj instanceof Double) _content.put(_key, (Double) _obj);
                if (_obj instanceof Float) _content.put(_key, (Float) _obj);
                if (_obj instanceof Long) _content.put(_key, (Long) _obj);
                if (_obj instanceof Integer) _content.put(_key, (Integer) _obj);
            } else if (_obj instanceof String) {
                _content.put(_key, (String) _obj);
            } else if (_obj instanceof Boolean) {
                _content.put(_key, (Boolean) _obj);
            }
        }

        return _content;
    }

    /**
     * Fills in scheme and host from the dev-mode preference and passes secondTime through; passing
     * true turns off the one retry.
     */
    public static JSONObject executeHttpRequestNearbyAPI(
            Context context,
            String path,
            HashMap<String, String> params,
            String method,
            JSONObject postData,
            boolean gzip,
            HashMap<String, String> headers,
            boolean secondTime
    ) throws IOException, JSONException {

        return executeHttpRequest(
                context,
                getApiProtocol(context),
                getApiHost(context),
                path,
                params,
                method,
                postData,
                gzip,
                headers,
                secondTime
        );

    }

    /**
     * Starts with secondTime false, so a failed reply may be retried once.
     */
    public static JSONObject executeHttpRequest(
            Context context,
            String protocol,
            String domain,
            String path,
            HashMap<String, String> params,
            String method,
            JSONObject postData,
            boolean gzip,
            HashMap<String, String> headers
    ) throws IOException, JSONException {
        return executeHttpRequest(
                context,
                protocol,
                domain,
                path,
                params,
                method,
                postData,
                gzip,
                headers,
                false
        );
    }

    /**
     * Builds the URL, opens and configures the connection, writes the body when the method carries
     * one, then reads the reply as JSON. The order matters: headers and doOutput must be set
     * before the output stream is opened, and getResponse starts the exchange.
     */
    public static JSONObject executeHttpRequest(
            Context context,
            String protocol,
            String domain,
            String path,
            HashMap<String, String> params,
            String method,
            JSONObject postData,
            boolean gzip,
            HashMap<String, String> headers,
            boolean secondTime
    ) throws IOException, JSONException {

        HttpURLConnection urlConnection = null;

        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme(protocol);
        uriBuilder.authority(domain);
        uriBuilder.path(path);

        // Each parameter becomes a query parameter; HashMap iteration decides their order, so it
        // is not fixed between runs.
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                uriBuilder.appendQueryParameter(key, params.get(key));
            }
        }

        tools.log("Execute HTTP " + protocol + ", " + domain + ", " + path);

        Uri uri = uriBuilder.build();

        tools.log("Execute HTTP " + method + " request to " + uri.toString() + ".");

        // Undoes the escaping Uri.Builder applied to "=", "?" and ":", so a parameter q with value
        // "a=b", built as "q=a%3Db", is sent as "q=a=b".
        URL url = new URL(uri.toString().replace("%3D", "=").replace("%3F", "?").replace("%3A", ":"));

        // With headers null, prepareRequest builds defaults, including the stored uuid and a
        // Content-Encoding that follows the gzip flag.
        urlConnection = prepareRequest(context, method, url, gzip, headers);

        // Only these three methods get a body, so postData is ignored for GET and preparePostData
        // never runs on a connection without doOutput.
        if ("POST".equals(method) || "DELETE".equals(method) || "PUT".equals(method)) {
            if (postData != null) {
                preparePostData(context, urlConnection, postData, gzip);
            }
        }

        JSONObject _responseObj = getResponse(context, urlConnection, postData);

        // Retry once when the server reports an error
        if (!secondTime && _responseObj.has("OK") && !_responseObj.getBoolean("OK") && _responseObj.has("Error")) {
            // Runs when the reply has "OK" set to false together with an "Error" key; the
            // recursive call passes secondTime true, so at most two requests are made. For
            // example, a first reply of {"OK":false,"Error":"x"} leads to a second identical
            // request whose reply is returned as-is. With headers null the defaults are rebuilt,
            // so a uuid stored in the meantime is sent.
            tools.log("Token expired, is missing, or is invalid");

            _responseObj = executeHttpRequest(
                    context,
                    protocol,
                    domain,
                    path,
                    params,
                    method,
                    postData,
                    gzip,
                    headers,
                    true
            );
        }
        return _responseObj;
    }

    /**
     * Writes the JSON text as UTF-8, plain or gzip-compressed. The gzip flag has to match the
     * Content-Encoding header; getDefaultHeaders sets it from the same flag, but a caller passing
     * its own headers must add it. Closing the GZIPOutputStream writes the gzip trailer, without
     * which the server would receive an incomplete stream.
     */
    private static void preparePostData(Context context, HttpURLConnection urlConnection, JSONObject postData,
                                        boolean gzip) throws IOException {

        OutputStream out = null;
        tools.log(urlConnection.getRequestMethod() + " DATA " + urlConnection.getURL().toString() + " : " + postData.toString());
        if (postData.toString() != null) {
            out = urlConnection.getOutputStream();
            if (!gzip) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(postData.toString());
                writer.flush();
                writer.close();
            } else {
                GZIPOutputStream zipStream = new GZIPOutputStream(out);
                zipStream.write(postData.toString().getBytes("UTF-8"));
                zipStream.flush();
                zipStream.close();
            }
            out.close();
        } else {
            tools.log(urlConnection.getRequestMethod() + " DATA ERROR postData.toString() returned null.");
        }

    }

    /**
     * getResponseCode sends the request and waits for the status, so headers and body must already
     * be written. A 200 reply is parsed as it is; any other status is parsed too and gets an added
     * "code" key holding the status.
     */
    private static JSONObject getResponse(Context context, HttpURLConnection urlConnection, JSONObject postData)
            throws IOException, JSONException {

        final int responseCode;
        JSONObject responseJSON;
        Map<String, List<String>> rHeaders;
        boolean responseGzipped;
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        String input = "";

        responseCode = urlConnection.getResponseCode();
        rHeaders = urlConnection.getHeaderFields();

        responseGzipped = false;
        // Marks the body as gzip only when a "Content-Encoding" entry lists "gzip"; the headers
        // are then logged one value per line.
        if (!rHeaders.isEmpty()) {
            if (rHeaders.containsKey("Content-Encoding")) {
                if (rHeaders.get("Content-Encoding").contains("gzip")) {
                    responseGzipped = true;
                }
            }

            tools.log("RESPONSE HEADERS " + urlConnection.getURL().toString() + " : ");
            for (String key : rHeaders.keySet()) {
                for (String value : rHeaders.get(key)) {
                    tools.log("\t" + key + " : " + value);
                }
            }

        }
        responseJSON = new JSONObject();

        // Only status 200 takes this path; a 201 with body {"id":5} goes to the else branch and
        // comes back as {"id":5,"code":201}.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (responseGzipped) {
                bufferedReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(urlConnection
                        .getInputStream())));
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }
            String line = "";
            // Lines are joined without separators; JSON needs escaped line breaks inside strings,
            // so only whitespace between tokens is lost and the parsed object stays the same.
            while ((line = bufferedReader.readLine()) != null) {
                input += line;
            }
            bufferedReader.close();
            // A 200 reply whose body is empty or not a JSON object throws JSONException here, and
            // the caller gets that exception rather than a result.
            responseJSON = new JSONObject(input);

        } else {
            // getContentLength is -1 when the length is unknown, for example on a chunked reply;
            // such a body is read too. Only an empty body leaves input empty, and parsing an empty
            // string below throws JSONException rather than returning an empty object.
            if (urlConnection.getContentLength() != 0) {

                // For error statuses such as 404 or 500, getInputStream throws IOException, so the
                // body is read from getErrorStream instead.
                try {
                    inputStream = urlConnection.getInputStream();
                } catch (IOException ex) {
                    inputStream = urlConnection.getErrorStream();
                }

                if (responseGzipped) {
                    bufferedReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                }
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    input += line;
                }
                bufferedReader.close();

            }
            responseJSON = new JSONObject(input);
            log("receive->" + input);
            // Only non-200 replies carry "code"; on a 200 reply the key is present only if the
            // server sent it.
            responseJSON.put("code", responseCode);
        }
        tools.log("RESPONSE DATA " + urlConnection.getURL().toString() + " : "
                + responseJSON.toString());
        return responseJSON;
    }

    /**
     * Sets the method, input and output flags and every header on a new connection without
     * connecting it, so preparePostData and getResponse can still write and read.
     */
    private static HttpURLConnection prepareRequest(Context context, String method, URL url, boolean compression, HashMap<String, String> headers)
            throws IOException {
        if (headers == null) {
            headers = getDefaultHeaders(context, compression);
        }

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(method);
        // setFollowRedirects is static and sets the default for every HttpURLConnection in the
        // process, not just this one.
        HttpURLConnection.setFollowRedirects(true);
        urlConnection.setDoInput(true);


        // doOutput must be true before getOutputStream is called in preparePostData, otherwise
        // that call fails.
        if ("POST".equals(method) || "DELETE".equals(method) || "PUT".equals(method)) {
            urlConnection.setDoOutput(true);
        }

        for (String key : headers.keySet()) {
            String value = headers.get(key);
            // setRequestProperty replaces any earlier value for the same key, so each header is
            // sent once with its map value.
            urlConnection.setRequestProperty(key, value);
        }

        Map<String, List<String>> properties = urlConnection.getRequestProperties();
        if (!properties.isEmpty()) {
            tools.log("REQUEST HEADERS " + urlConnection.getURL().toString() + " : ");
            for (String key : properties.keySet()) {
                List<String> values = properties.get(key);
                for (String value : values) {
                    tools.log("\t" + key + " : " + value);
                }
            }
        }

        return urlConnection;
    }

    /**
     * Treats null, the empty string, "Null" and "null" as missing; any other text counts as
     * present, including "NULL" and " ".
     */
    public static boolean checkNotNull(String s) {
        boolean res = false;
        if (s != null) {
            res = true;
            if (s.equals("")) {
                res = false;
            }
            if (s.equals("Null")) {
                res = false;
            }
            if (s.equals("null")) {
                res = false;
            }
        }
        return res;
    }

    /**
     * Returns false only when value == 0, which includes -0.0; NaN compares unequal to 0 and so
     * returns true.
     */
    public static boolean checkNotNull(double value) {
        boolean res = true;
        if (value == 0) {
            res = false;
        }
        return res;
    }

    /**
     * Returns false only for 0, so negative values count as present.
     */
    public static boolean checkNotNull(long value) {
        boolean res = true;
        if (value == 0) {
            res = false;
        }
        return res;
    }

    /**
     * Downloads and decodes an image on the calling thread, so it must not run on the main thread,
     * where Android rejects network calls. It returns null on a malformed URL or an IO error, and
     * BitmapFactory also returns null when the bytes are not an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            tools.log("Picture URL : " + src);

            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The 10-second limit applies to connecting only; the read from getInputStream is not
            // limited here.
            connection.setConnectTimeout(10000);
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            return myBitmap;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Builds the headers sent when a caller passes none: language from the "app_language"
     * preference (default "en"), gzip accepted, JSON content type, a User-Agent with the app
     * version, the stored uuid, a fixed country, and Content-Encoding gzip when the body will be
     * compressed.
     */
    public static HashMap<String, String> getDefaultHeaders(Context context, boolean compression) {

        HashMap<String, String> headers = new HashMap<>();

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        headers.put("Accept-Language", defaultSharedPreferences.getString(
                "app_language",
                "en"));
        // Asking for gzip lets the server compress its reply, which getResponse detects from
        // Content-Encoding and unwraps with GZIPInputStream.
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/json");

        if (context != null) {

            String versionName = "";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                headers.put("User-Agent", "android mobile vip888/v" + versionName);

            } catch (PackageManager.NameNotFoundException e) {

                headers.put("User-Agent", "android mobile vip888" );
                e.printStackTrace();

            }

        }


        /**
         * uuid
         */

        vipDatabase vip = new vipDatabase(context);
        // The uuid header is added only when selectUUID returns a value, so a request made before
        // any uuid is stored goes out without it.
        String uuid = vip.selectUUID();

        if(uuid != null){
            headers.put("uuid", uuid);

        }

        headers.put("country", "th");

        /**
         * Request body is gzip compressed
         */
        if (compression) {
            // Tells the server the body is gzip-compressed; it must pair with the gzip flag passed
            // to preparePostData for the same request.
            headers.put("Content-Encoding", "gzip");
        }

        return headers;
    }

    /**
     * Shows a full-width dialog from R.layout.dialog_message with the text in R.id.message, and
     * R.id.ok dismisses it. It creates views, so it must run on the UI thread with mContext set.
     */
    public static void dialogMessage(String message){

        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_message);

        // set the custom dialog components - text and button
        TextView _msg = (TextView) dialog.findViewById(R.id.message);
        _msg.setText(message);

        LinearLayout _ok = (LinearLayout) dialog.findViewById(R.id.ok);
        _ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the window's current attributes so only width and height change; setting them
        // after setContentView and before show makes the dialog span the screen width and fit its
        // content height.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Returns true when the active network is connected or still connecting, so a true result does
     * not mean a request will succeed yet; it returns false when there is no active network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }


    /**
     * Gathers each value of json that is itself a JSONObject, in the order json.keys() gives; a
     * key holding any other value throws inside the loop, is printed and is skipped.
     */
    public static List<JSONObject> generateIterator(JSONObject json){

        Iterator<?> _iter = json.keys();

        List<JSONObject> _list = new ArrayList<JSONObject>();

        while (_iter.hasNext()) {



            String _key = (String) _iter.next();

            try {

                JSONObject item = json.getJSONObject(_key);

                _list.add(item);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        return _list;
    }


    /**
     * Renames server group fields to the app's keys; optString gives "" for a missing field, so
     * absent fields become empty strings rather than errors, and the method returns null only if
     * put throws.
     */
    public static JSONObject generateGroup(JSONObject json){

        JSONObject _json = new JSONObject();

        try {

            String group_name_id = json.optString("group_name_id");
            String group_name = json.optString("group_name");
            String group_details = json.optString("group_details");
            String group_status = json.optString("group_status");

            _json.put("product_group_id", group_name_id);
            _json.put("name", group_name);
            _json.put("detail", group_details);
            _json.put("status", group_status);

        } catch (JSONException e) {
            e.printStackTrace();

            _json = null;
        }

        return _json;
    }

    /**
     * Maps a category to id, name, image and canView; optBoolean gives false when the field is
     * missing, so such categories are not viewable.
     */
    public static JSONObject generateProduct(JSONObject json){
        JSONObject _json = new JSONObject();

        try {

            String id = json.optString("product_category_id");
            String name = json.optString("product_category_name");
            String image = json.optString("product_category_img");
            boolean canView = json.optBoolean("product_category_can_view");

            _json.put("id", id);
            _json.put("name", name );
            _json.put("image", image);
            _json.put("canView", canView);

        } catch (JSONException e) {
            e.printStackTrace();

            _json = null;
        }

        return _json;
    }


    /**
     * Same shape as generateProduct but reads the product_type_ fields, so categories and types
     * share one set of app keys.
     */
    public static JSONObject generateProductType(JSONObject json){
        JSONObject _json = new JSONObject();

        try {

            String id = json.optString("product_type_id");
            String name = json.optString("product_type_name");
            String image = json.optString("product_type_img");
            boolean canView = json.optBoolean("product_type_can_view");

            _json.put("id", id);
            _json.put("name", name );
            _json.put("image", image);
            _json.put("canView", canView);

        } catch (JSONException e) {
            e.printStackTrace();

            _json = null;
        }

        return _json;
    }


    /**
     * Stores the caller's category_id as product_set_id, linking each list item to the parent it
     * was fetched under; missing server fields become "".
     */
    public static JSONObject generateProductList(JSONObject json, String category_id){

        JSONObject _json = new JSONObject();

        try {

            String id = json.optString("product_list_id");
            String name = json.optString("product_list_name");
            String status = json.optString("product_list_status");
            String remark = json.optString("remark");



            _json.put("product_set_id", category_id);
            _json.put("product_list_id", id);
            _json.put("name", name );
            _json.put("status", status);
            _json.put("remark", remark);

        } catch (JSONException e) {
            e.printStackTrace();

            _json = null;
        }

        return _json;

    }

    public static JSONObject generateChatList(JSONObject data){

        JSONObject _json = new JSONObject();


        try {

            String product_group_id = data.optString("product_group_id");
            String product_group_name = data.optString("product_group_name");
            String product_group_img = data.optString("product_group_img");
            String product_chat_img = data.optString("product_chat_img");
            String product_group_telephone = data.optString("product_group_telephone");
            String product_group_message_first_come_in = data.optString("product_group_message_first_come_in");
            String product_group_how_to_payment = data.optString("product_group_how_to_payment");
            // The boolean flag is stored as "y" or "n"; a missing flag reads as false and becomes
            // "n".
            String product_group_chat_off = data.optBoolean("product_group_chat_off") ? "y" : "n";

            _json.put("chat_list_id", product_group_id);
            _json.put("name", product_group_name);
            _json.put("picture", product_group_img);
            _json.put("chat_picture", product_chat_img);
            _json.put("tel", product_group_telephone);
            _json.put("first_message", product_group_message_first_come_in);
            _json.put("payment", product_group_how_to_payment);
            _json.put("chat_off", product_group_chat_off);


        } catch (JSONException e) {
            e.printStackTrace();

            _json = null;
        }

        return _json;

    }

    /**
     * "kk" is hour of day 1 to 24, so five minutes after midnight formats as "24:05" rather than
     * "00:05".
     */
    public static String getCurrentTime(){

        return (String) DateFormat.format("kk:mm", new Date());

    }

    public static String getCurrentTime(Date date){

        return (String) DateFormat.format("kk:mm", date);

    }

    public static String getCurrentDateTime(){

        // Whole seconds since the epoch, truncated: 1700000000999 ms gives "1700000000".
        long unixTime = System.currentTimeMillis() / 1000L;

        return String.valueOf(unixTime);
    }

    /**
     * Parses timestamp with the caller's pattern in the default locale and returns null when
     * parsing fails, after printing the error.
     */
    public static Date strTimeStampToDate(String formatDate,String timestamp){

        SimpleDateFormat sdf = new SimpleDateFormat(formatDate);
        if (timestamp.contains(".")) {
            // Drop the fractional seconds before the "+" timezone offset
            timestamp = timestamp.replaceAll("\\..*?\\+", "+");
        }
        Date date = null;
        try {
            date = sdf.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;

    }


    /**
     * Takes seconds, not milliseconds: 1700000000 becomes 1700000000000 ms before the Date is
     * built.
     */
    public static Date strTimeStampToDate(long unixTime){

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(unixTime * 1000);

        return cal.getTime();

    }

    /**
     * Uses Android's DateFormat patterns, where "kk" is again hour 1 to 24.
     */
    public static String dateToNewFormat(String formatType,Date date){

        return (String) DateFormat.format(formatType, date);
    }

    public static byte[] bitmapToByteArr(Bitmap mbitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80 drops any alpha channel, so transparent pixels do not survive.
        mbitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }

    public static String bitmapToBase64(Bitmap mbitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mbitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] bytes = stream.toByteArray();
        // Base64.DEFAULT wraps lines at 76 characters and adds line breaks, so the text is
        // multi-line unless the receiver ignores them.
        return  Base64.encodeToString(bytes,Base64.DEFAULT);
    }


    /**
     * Returns null for null input, and BitmapFactory also returns null when the bytes cannot be
     * decoded.
     */
    public static Bitmap ByteArrToBitmap(byte[] data){
        Bitmap bitmap = null;

        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return bitmap;
    }

    /**
     * Returns the raw JPEG bytes at quality 80, the same output as bitmapToByteArr; no Base64
     * encoding is done here.
     */
    public static byte[] encodeToBase64(Bitmap img){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] byteArray = stream.toByteArray();

        return byteArray;
    }

}
