/*
 * Sends every server command as a form POST to one URL through a single Volley queue, keeping the
 * login state, auth token and session cookie in one place. Each public action builds a parameter
 * map with a "cmd" key and hands it to stringRequest. stringRequest queues the request at once,
 * or, while no user ID is known and the map lacks the "_disable_login" marker, runs login first
 * and queues the request only after a successful login response. createRequest sends back the last
 * Set-Cookie value received, which all requests share through the PHPSESSID field. Results reach
 * the UI through callbacks registered beforehand or through listeners passed with each call.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.utils.Network;

/*
 * API_CLIENT Класс для работы с api сервера
 **/
public class APIClient extends MyClass {
    private final String CLASS_NAME = "API_CLIENT";
    private final String AUTH_TOKEN = "AUTH_TOKEN";
    private final String PREF_NAME = "API_SETTINGS";
    private final String version = "1.0";
    /**
     * Marker key: stringRequest checks for it, removes it from the map before sending, and then
     * sends the request without a preceding login.
     */
    private final String DISABLE_LOGIN_KEY = "_disable_login";
    /**
     * Callbacks start as null and may stay so; every use below checks for null first.
     */
    private APIClientInterface _callback;
    private APIClientLoginInterface _loginCallback;
    private APIClientRegisterInterface _registerCallback;
    private APIClientProfileInterface _profileCallback;
    private MainActivity activity;
    private Settings settings;
    private RequestQueue queue;
    /**
     * Read once from the "setting_api_url" settings record in the constructor; all shown requests
     * go to this URL, so later changes to the setting do not reach an existing instance.
     */
    private String apiUrl = "";
    /**
     * Milliseconds, used as the initial timeout of the retry policy in addRequestToQueue; a new
     * value affects only requests queued afterwards.
     */
    private int socketTimeout = 10000;
    private String userAgent = "RecipesClient/" + version;
    /**
     * Raw value of the most recent Set-Cookie response header, sent back as the "cookie" header;
     * while empty, no cookie header is sent.
     */
    private String PHPSESSID = "";
    /**
     * Chooses the token store: the settings record "user_token" when true, the API_SETTINGS shared
     * preferences otherwise. The save, load and clear methods all branch on it, so they always use
     * the same store.
     */
    private boolean useDbForToken = true;
    /**
     * user params
     */
    private int userID = -1;
    private String userLogin = "";
    private String userPasswd = "";
    private String token = "";

    /**
     * The activity serves as context for the settings store, the shared preferences, package info
     * and toasts, and it owns the request queue.
     */
    public APIClient(MainActivity activity) {
        this.activity = activity;
        this.settings = new Settings(activity);
        this.apiUrl = this.settings.getRecord("setting_api_url");
        queue = Volley.newRequestQueue(activity);
    }

    public void registerCallback(APIClientInterface cb) {
        this._callback = cb;
    }

    public void registerCallback(APIClientLoginInterface cb) {
        this._loginCallback = cb;
    }

    public void registerCallback(APIClientRegisterInterface cb) {
        this._registerCallback = cb;
    }

    /**
     * The profile interface extends the login interface, so the same object also becomes the login
     * callback and replaces any login callback registered earlier.
     */
    public void registerCallback(APIClientProfileInterface cb) {
        this._profileCallback = cb;
        this._loginCallback = cb;
    }

    public void setLoginData(String login, String passwd) {
        Log.d(CLASS_NAME, "call setLoginData login:" + login);
        this.userLogin = login;
        this.userPasswd = passwd;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getUserPasswd() {
        return userPasswd;
    }

    public void setUserPasswd(String userPasswd) {
        this.userPasswd = userPasswd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int timeout) {
        this.socketTimeout = timeout;
    }

    /*
     * сохраняем токен безопасности
     * @param token String: token для авторизации
     **/
    private void saveAuthToken(String token) {
        Log.d(CLASS_NAME, "call saveAuthToken");
        if(useDbForToken) {
            settings.setRecord("user_token", token);
        }
        else {
            SharedPreferences sp = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            sp.edit().putString(AUTH_TOKEN, token).apply();
        }

    }

    /**
     * @return String
     * загружает сохраненный токен безопасности
     **/
    private String loadAuthToken() {
        Log.d(CLASS_NAME, "call loadAuthToken");
        if(useDbForToken) {
            return settings.getRecord("user_token");
        }
        else {
            SharedPreferences sp = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return sp.getString(AUTH_TOKEN, "");
        }
    }

    /**
     * удаляет сохраненный токен безопасности
     **/
    private void clearAuthToken() {
        Log.d(CLASS_NAME, "call clearAuthToken");
        if(useDbForToken) {
            // Writes an empty string instead of deleting the record, so a later loadAuthToken
            // yields an empty token for login to test.
            settings.setRecord("user_token", "");
        }
        else {
            SharedPreferences sp = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            sp.edit().remove(AUTH_TOKEN).apply();
        }
    }

    /**
     * пример запроса
     **/
    public void test() {
        Log.d(CLASS_NAME, "call test");
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "list");
        params.put("type", "facts");
        params.put("page", "1");
        stringRequest(this.apiUrl, Request.Method.POST, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(CLASS_NAME, "call stringRequest.onResponse:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(CLASS_NAME, "call stringRequest.onErrorResponse" + error.getMessage());
            }
        });
    }

    public void sendForgotPassword(String login, Response.Listener listener, Response.ErrorListener errorListener) {
        Log.d(CLASS_NAME, "call sendForgotPassword");
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "forgot");
        params.put("login", login);
        // Same literal as DISABLE_LOGIN_KEY, so the request skips the login step and is sent even
        // when no user is logged in.
        params.put("_disable_login", "1");
        stringRequest(this.apiUrl, Request.Method.POST, params, listener, errorListener);
    }

    /**
     * логин к серверу по кредам
     **/
    public void login(StringRequest request) {
        Log.d(CLASS_NAME, "call login");
        login(this.userLogin, this.userPasswd, this.token, request);
    }

    /**
     * логин к серверу по кредам
     **/
    public void login(String login, String passwd, String token, StringRequest request) {
        Log.d(CLASS_NAME, "call login userLogin:" + login);
        // Login and token must not be null here. When both are empty, the saved token is tried
        // next; if that is empty as well, only the unauthorized callback fires and the pending
        // request is dropped without being sent.
        if(login.isEmpty() && token.isEmpty()) {
            token = this.loadAuthToken();
        }
        if(login.isEmpty() && token.isEmpty()) {
            if(this._callback != null) this._callback.UnauthorizedCallback();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "login");
        params.put("login", login);
        params.put("passwd", passwd);
        params.put("token", token);
        // All four credential fields are always sent, even empty ones, so the server gets either
        // login and password or a token.
        params.put("remember", "1");
        // Lets the anonymous listener below write this instance's fields.
        final APIClient self = this;
        StringRequest sr = createRequest(this.apiUrl, Request.Method.POST, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(CLASS_NAME, "call login.onResponse:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    // Only a "success" status updates the user fields, saves the token and
                    // releases the pending request. The login callback gets the parsed JSON for
                    // any status, but not for a body that fails to parse.
                    if(json.optString("status").equalsIgnoreCase("success")) {
                        // optInt gives 0 when "author_id" is missing, which still ends the
                        // negative state, so later stringRequest calls stop logging in.
                        self.userID = json.optInt("author_id");
                        self.userLogin = json.optString("login");
                        self.token = json.optString("token");
                        saveAuthToken(self.token);
                        // Volley calls parseNetworkResponse, which stores the login response's
                        // cookie, before this listener runs, so the pending request is queued
                        // afterwards and carries the new session cookie in its headers.
                        if(request != null) addRequestToQueue(request);
                    }
                    if(_loginCallback != null) {
                        _loginCallback.LoginFinishedCallback(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(CLASS_NAME, "call login.onErrorResponse" + error.getMessage());
                // A network failure is turned into the same JSON shape as a server reply, with
                // status "error", so the login callback handles one format; the pending request is
                // dropped.
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "error");
                    json.put("message", error.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(_loginCallback != null) {
                    _loginCallback.LoginFinishedCallback(json);
                }
            }
        });
        // Queued directly rather than through stringRequest, so the login request does not start
        // another login.
        addRequestToQueue(sr);
    }

    /**
     * регистрация
     **/
    public void register(String email, String name, String login, String passwd) {
        Log.d(CLASS_NAME, "call register");
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "register");
        params.put("email", email);
        params.put("name", name);
        params.put("login", login);
        params.put("passwd", passwd);
        // Setting 0 before the call keeps stringRequest from running login first, because only
        // negative IDs trigger it; later requests also skip login.
        this.userID = 0;
        stringRequest(this.apiUrl, Request.Method.POST, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(CLASS_NAME, "call register.onResponse:" + response);
                JSONObject json;
                try {
                    // A body that is not JSON becomes status "error" with type "server", a network
                    // failure becomes type "net", so the register callback always receives an
                    // object.
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    json = new JSONObject();
                    try {
                        json.put("status", "error");
                        json.put("type", "server");
                    } catch (Exception ex) {
                    }
                    e.printStackTrace();
                }
                if(_registerCallback != null) {
                    _registerCallback.RegisterFinishedCallback(json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(CLASS_NAME, "call register.onErrorResponse" + error.getMessage());
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "error");
                    json.put("type", "net");
                    json.put("message", error.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(_registerCallback != null) {
                    _registerCallback.RegisterFinishedCallback(json);
                }
            }
        });
    }

    /**
     * сохранение изменений в своем профиле
     **/
    public void saveProfile(String userEmail, String userNick, String userPasswd) {
        // Carries no DISABLE_LOGIN_KEY, so with userID negative a login runs first. Results go to
        // the profile callback with the same "server" and "net" error shapes as register.
        Log.d(CLASS_NAME, "call saveProfile userEmail:" + userEmail + " userNick:" + userNick);
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "save_profile");
        params.put("email", userEmail);
        params.put("name", userNick);
        params.put("passwd", userPasswd);
        stringRequest(this.apiUrl, Request.Method.POST, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(CLASS_NAME, "call saveProfile.onResponse:" + response);
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    json = new JSONObject();
                    try {
                        json.put("status", "error");
                        json.put("type", "server");
                    } catch (Exception ex) {
                    }
                    e.printStackTrace();
                }
                if(_profileCallback != null) {
                    _profileCallback.ProfileSavedCallback(json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(CLASS_NAME, "call saveProfile.onErrorResponse" + error.getMessage());
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "error");
                    json.put("type", "net");
                    json.put("message", error.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(_profileCallback != null) {
                    _profileCallback.ProfileSavedCallback(json);
                }
            }
        });
    }

    /**
     * отправка отзыва на сервер
     **/
    public void sendFeedback(String userName, String userEmail, String msg, Response.Listener listener, Response.ErrorListener errorListener) {
        Log.d(CLASS_NAME, "call sendFeedback usename:" + userName + " email:" + userEmail + " message:" + msg);
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "send_feedback");
        params.put("name", userName);
        params.put("email", userEmail);
        params.put("msg", msg);
        params.put(DISABLE_LOGIN_KEY, "1");
        try {
            // If package info cannot be read, the error is printed and the feedback is sent
            // without the two version fields.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            params.put("version", packageInfo.versionName);
            params.put("version_code", Integer.toString(packageInfo.versionCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
        stringRequest(this.apiUrl, Request.Method.POST, params, listener, errorListener);
    }

    /**
     * проверка уникальности поля на сервере
     **/
    public void checkUniqueField(String fieldName, String val, Response.Listener listener, Response.ErrorListener errorListener) {
        checkUniqueField(fieldName, val, false, listener, errorListener);
    }

    public void checkUniqueField(String fieldName, String val, boolean profile, Response.Listener listener, Response.ErrorListener errorListener) {
        Log.d(CLASS_NAME, "call checkUniqueField fieldname:" + fieldName + " value:" + val);
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "check");
        params.put("field", fieldName);
        params.put("val", val);
        // The boolean is sent as "1" or "0"; the four-argument overload sends "0".
        params.put("profile", profile ? "1" : "0");
        params.put(DISABLE_LOGIN_KEY, "1");
        stringRequest(this.apiUrl, Request.Method.POST, params, listener, errorListener);
    }

    /**
     * отправка информации на сервер об открытии рецепта
     **/
    public void sendRecipeViewToServer(final int recipe_id) {
        Log.d(CLASS_NAME, "call sendRecipeViewToServer recipe_id:" + recipe_id);
        // When offline it returns without a toast or log, unlike the rating and comment methods
        // below.
        if(Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) return;
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "addviews");
        params.put("recipe_id", Integer.toString(recipe_id));
        // The author id comes from the "user_author_id" settings record, not from the userID field
        // that login fills.
        params.put("author_id", settings.getRecord("user_author_id"));
        params.put(DISABLE_LOGIN_KEY, "1");
        stringRequest(apiUrl, Request.Method.POST, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(CLASS_NAME, "call sendRecipeViewToServer.onResponse:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt yields 0 when the reply lacks "recipe_id", and 0 is then stored; a
                    // body that is not JSON is only printed and nothing is stored.
                    int recipe_id = json.optInt("recipe_id");
                    settings.setRecord("settings_popular_recipe", Integer.toString(recipe_id));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(CLASS_NAME, "call sendRecipeViewToServer.onErrorResponse" + error.getMessage());
            }
        });
    }

    /**
     * отправка рейтинга рецепта на сервер
     **/
    public void sendRecipeRate(int recipe_id, int rate, Response.Listener listener) {
        Log.d(CLASS_NAME, "call sendRecipeRate recipe_id:" + recipe_id + " rate:" + rate);
        // When offline the user sees a toast and the listener is never called.
        if(Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(activity.getString(R.string.needInetConnection), activity.getResources().getColor(R.color.colorAccent));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "recipe_rate");
        params.put("recipe_id", Integer.toString(recipe_id));
        params.put("author_id", settings.getRecord("user_author_id"));
        params.put("rate", Integer.toString(rate));
        // The caller supplies only the success listener; failures always show the fixed toast and
        // log.
        stringRequest(apiUrl, Request.Method.POST, params, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utility.showToast(activity.getString(R.string.recipeRateSendError), activity.getResources().getColor(R.color.colorAccent));
                Log.d(CLASS_NAME, "call sendRecipeRate.onErrorResponse" + error.getMessage());
            }
        });
    }

    /**
     * отправка рейтинга комментария другого пользователя
     **/
    public void sendOtherCommentRate(int comment_id, int rate, Response.Listener listener) {
        Log.d(CLASS_NAME, "call sendOtherCommentRate comment_id:" + comment_id + " rate:" + rate);
        if(Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(activity.getString(R.string.needInetConnection), activity.getResources().getColor(R.color.colorAccent));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "comment_rate");
        params.put("comment_id", Integer.toString(comment_id));
        params.put("author_id", settings.getRecord("user_author_id"));
        params.put("rate", Integer.toString(rate));
        stringRequest(apiUrl, Request.Method.POST, params, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utility.showToast(activity.getString(R.string.recipeRateSendError), activity.getResources().getColor(R.color.colorAccent));
                Log.d(CLASS_NAME, "call sendRecipeRate.onErrorResponse" + error.getMessage());
            }
        });
    }

    /**
     * отправка комментария к рецепту
     **/
    public void sendRecipeComment(int recipe_id, String text, Response.Listener listener) {
        Log.d(CLASS_NAME, "call sendRecipeComment recipe_id:" + recipe_id + " comment:" + text);
        if(Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(activity.getString(R.string.needInetConnection), activity.getResources().getColor(R.color.colorAccent));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "recipe_mycomment");
        params.put("recipe_id", Integer.toString(recipe_id));
        params.put("author_id", settings.getRecord("user_author_id"));
        // The author name sent with the comment is the "user_nick" settings record.
        params.put("user_name", settings.getRecord("user_nick"));
        params.put("comment", text);
        try {
            // Same version fields as sendFeedback; a failure here drops only those fields, not the
            // comment.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            params.put("version", packageInfo.versionName);
            params.put("version_code", Integer.toString(packageInfo.versionCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
        stringRequest(apiUrl, Request.Method.POST, params, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utility.showToast(activity.getString(R.string.recipeRateSendError), activity.getResources().getColor(R.color.colorAccent));
                Log.d(CLASS_NAME, "call sendRecipeComment.onErrorResponse" + error.getMessage());
            }
        });
    }

    /**
     * удаление своего комментария к конкретному рецепту на сервере
     **/
    public void deleteRecipeComment(int comment_id, int recipe_id, Response.Listener listener) {
        Log.d(CLASS_NAME, "call deleteRecipeComment comment_id:" + comment_id + " recipe_id:" + recipe_id);
        if(Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(activity.getString(R.string.needInetConnection), activity.getResources().getColor(R.color.colorAccent));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "mycomment_delete");
        params.put("comment_id", Integer.toString(comment_id));
        params.put("recipe_id", Integer.toString(recipe_id));
        // Both comment and recipe ids are sent along with the author id from settings.
        params.put("author_id", settings.getRecord("user_author_id"));
        stringRequest(apiUrl, Request.Method.POST, params, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utility.showToast(activity.getString(R.string.recipeRateSendError), activity.getResources().getColor(R.color.colorAccent));
                Log.d(CLASS_NAME, "call deleteRecipeComment.onErrorResponse" + error.getMessage());
            }
        });
    }

    /**
     * получение инфы по сессии
     **/
    public void getServerSession(Response.Listener listener, Response.ErrorListener errorListener) {
        Log.d(CLASS_NAME, "call getServerSession");
        Map<String, String> params = new HashMap<>();
        // Not marked with DISABLE_LOGIN_KEY, so it also triggers a login first while userID is
        // negative.
        params.put("cmd", "info");
        stringRequest(this.apiUrl, Request.Method.POST, params, listener, errorListener);
    }

    /**
     * Получить все рейтинги текущего пользователя
     **/
    public void getAllMyRates(Response.Listener listener, Response.ErrorListener errorListener) {
        // When offline it shows a toast and neither listener is called.
        if(Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(activity.getString(R.string.needInetConnection), activity.getResources().getColor(R.color.colorAccent));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("cmd", "get_my_rates");
        stringRequest(apiUrl, Request.Method.POST, params, listener, errorListener);
    }

    /**
     * основной запрос к серверу
     **/
    public void stringRequest(String url, int method, final Map<String, String> params, Response.Listener listener, Response.ErrorListener errorListener) {
        Log.d(CLASS_NAME, "call stringRequest url:" + url);
        // The marker is checked and then removed from the caller's map, which is the same map the
        // request later sends, so it never reaches the server and the caller sees its map changed.
        boolean disableLogin = params.containsKey(DISABLE_LOGIN_KEY);
        if(disableLogin) {
            params.remove(DISABLE_LOGIN_KEY);
        }
        StringRequest sr = createRequest(url, method, params, listener, errorListener);
        // For example, with userID -1 and no marker, login(sr) sends the login first and sr only
        // after success; with userID 0 or more, or with the marker, sr is queued now.
        if(this.userID < 0 && !disableLogin) {
            login(sr);
        }
        else {
            addRequestToQueue(sr);
        }
    }

    public StringRequest createRequest(String url, int method, final Map<String, String> params, Response.Listener listener, Response.ErrorListener errorListener) {
        Log.d(CLASS_NAME, "call createRequest url:" + url);
        // The params map is held by reference and returned as the form body when Volley builds the
        // request, so changes made to it before sending are included.
        return new StringRequest(method, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                // getHeaders is called when the request is sent, not when it is built, so a cookie
                // received in between is still used.
                if(!PHPSESSID.isEmpty()) {
                    headers.put("cookie", PHPSESSID);
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs before the listener is called; PHPSESSID is overwritten by any response
                // that has a Set-Cookie header and kept when a response has none.
                Response<String> parsed = super.parseNetworkResponse(response);
                Map<String, String> responseHeaders = response.headers;
                if(responseHeaders.containsKey("Set-Cookie")) {
                    PHPSESSID = responseHeaders.get("Set-Cookie");
                }
                return parsed;
            }
        };
    }

    /**
     * добавляет запрос в очередь
     **/
    public void addRequestToQueue(StringRequest sr) {
        // Volley's default retry count and backoff are used, with socketTimeout as the starting
        // timeout; any retry policy set on the request earlier is replaced.
        sr.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(sr);
    }


    /*
     * интерфейсы для акривити
     **/
    public interface APIClientProfileInterface extends APIClientLoginInterface {
        void ProfileSavedCallback(JSONObject json);
    }

    public interface APIClientRegisterInterface {
        void RegisterFinishedCallback(JSONObject json);
    }

    public interface APIClientLoginInterface {
        void LoginFinishedCallback(JSONObject json);
    }

    public interface APIClientInterface {
        void UnauthorizedCallback();
    }
}
