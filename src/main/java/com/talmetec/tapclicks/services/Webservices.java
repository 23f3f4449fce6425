/*
 * Wraps the backend's HTTP endpoints for dashboards, overview tiles, leads, notes, filters, login
 * and impersonation behind static methods that return at once. Each method builds a URL or form
 * body from its arguments and the base URL that Constants.getBaseUrl gives for the context. It
 * then sends the request asynchronously, either through a fresh Retrofit instance over an OkHttp
 * client or through the app-wide Volley queue held by TapClicksApp. Most results come back only as
 * event objects posted to the default EventBus, with mOk as the success flag and the payload,
 * positions or caller's model objects copied on so subscribers can match a reply to its request.
 * The dashboard and overview fetchers also write the URL they built back into the DashboardData,
 * OverviewData or TileData they were given. Volley requests send the token as a Bearer header,
 * while the Retrofit calls that take a token send it unchanged as the whole Authorization value.
 */
package com.talmetec.tapclicks.services;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.TapClicksApp;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.events.EventClientsFinished;
import com.talmetec.tapclicks.events.EventClustersFinished;
import com.talmetec.tapclicks.events.EventDashboardFinished;
import com.talmetec.tapclicks.events.EventDashboardMainFinished;
import com.talmetec.tapclicks.events.EventDeleteNoteFinished;
import com.talmetec.tapclicks.events.EventEditLeadFinished;
import com.talmetec.tapclicks.events.EventFilterFinished;
import com.talmetec.tapclicks.events.EventGroupsFinished;
import com.talmetec.tapclicks.events.EventImpersonateFinished;
import com.talmetec.tapclicks.events.EventImpersonateUserListFinished;
import com.talmetec.tapclicks.events.EventLeadNotesFinished;
import com.talmetec.tapclicks.events.EventLeadsFinished;
import com.talmetec.tapclicks.events.EventLeadsOverviewFinished;
import com.talmetec.tapclicks.events.EventLogOutUser;
import com.talmetec.tapclicks.events.EventLoginFinished;
import com.talmetec.tapclicks.events.EventMediaWidgetFinished;
import com.talmetec.tapclicks.events.EventNewNoteFinished;
import com.talmetec.tapclicks.events.EventOverviewDetailFinished;
import com.talmetec.tapclicks.events.EventOverviewFinished;
import com.talmetec.tapclicks.events.EventOverviewTilesFinished;
import com.talmetec.tapclicks.events.EventServicesDashboardFinished;
import com.talmetec.tapclicks.events.EventServicesFinished;
import com.talmetec.tapclicks.events.EventTileFinished;
import com.talmetec.tapclicks.events.EventUserDataFinished;
import com.talmetec.tapclicks.events.EventVersionFinished;
import com.talmetec.tapclicks.models.DashboardData;
import com.talmetec.tapclicks.models.OverviewData;
import com.talmetec.tapclicks.models.TileData;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Holds static request methods and no mutable state, so any number of calls may be in flight at
 * once. Replies arrive in whatever order the server answers, which is why many events carry a
 * position, an id or the caller's model object for matching.
 */
public class Webservices {
    /**
     * Initial per-attempt timeout in milliseconds for every Volley request below. With the backoff
     * multiplier of 1.0 passed to each DefaultRetryPolicy, Volley adds the current timeout times
     * the multiplier after each timed-out attempt, so the limits grow 8000, 16000, 32000 and 64000
     * ms across the first try and three retries.
     */
    private static final int TIMEOUT = 8000;
    /**
     * Retries Volley makes after the first attempt, giving up to four attempts before the error
     * listener posts a failed event. The Retrofit calls do not use it; they rely on the OkHttp
     * timeouts instead.
     */
    private static final int RETRIES = 3;

    /**
     * Builds a new OkHttp client with 60-second connect and read timeouts for the Retrofit calls.
     * A fresh client is made each time a Retrofit instance is built, so no connection pool or
     * interceptor is shared between those calls. It sets no headers; each Retrofit interface
     * supplies its own.
     */
    private static OkHttpClient getRequestHeader() {
        return new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Form-encoded POST of email and password to USER_URL, used by getUserdata, whose reply is
     * read for data.settings and a Set-Cookie header. No Authorization header is sent with it.
     */
    public interface UserInterface {
        @FormUrlEncoded
        @POST(Constants.USER_URL)
        Call<JsonObject> getUser(@Field("email") String email,
                                 @Field("password") String pass);
    }

    /**
     * GET of one dashboard by id through Retrofit; the id fills the path segment and all becomes a
     * query flag, so id "5" with all true requests /server/api/dash/5?all=true. The token goes out
     * unchanged as the Authorization value, with no Bearer prefix added.
     */
    public interface DashboardInterface {
        @GET("/server/api/dash/{id}")
        Call<JsonObject> getData(@Path("id") String id,
                                 @Query("all") boolean all,
                                 @Header("Authorization") String token);
    }

    /**
     * Form-encoded POST to FILTER_URL whose only field, model, carries the filter JSON as text;
     * filterData builds that text and passes the token unchanged as the Authorization header.
     */
    public interface FilterInterface {
        @FormUrlEncoded
        @POST(Constants.FILTER_URL)
        Call<JsonObject> filterData(@Field("model") String model,
                                    @Header("Authorization") String token);

    }

    public interface EditLeadInterface {
        @FormUrlEncoded
        @POST
        Call<JsonObject> editData(@Url String url,

                                  @Field("model") String model,
                                  @Header("Authorization") String token);
    }

    /**
     * Same shape as EditLeadInterface: a form POST of model to a caller-built URL. addNoteService
     * and editNoteService both call it and differ only in the URL they pass.
     */
    public interface AddNoteInterface {
        @FormUrlEncoded
        @POST
        Call<JsonObject> addNote(@Url String url,

                                  @Field("model") String model,
                                  @Header("Authorization") String token);
    }

    /**
     * POST to IMPERSONATE_URL whose body is the given object serialized by the Retrofit instance's
     * Gson converter, with Content-Type passed in as a header by the caller. The reply is taken as
     * a generic JsonElement tree and turned into an object in impersonateData.
     */
    public interface ImpersonateInterface {
        @POST(Constants.IMPERSONATE_URL)
        Call<JsonElement> impersonate(@Body JSONObject obj,
                                        @Header("Authorization") String token,
                                        @Header("Content-Type") String contentType);
    }

    /**
     * Form POST to LOGIN_URL with the fields of an OAuth2 password grant: user name, password,
     * domain, grant type and client credentials. signIn reads the access token from
     * data.access_token of the reply.
     */
    public interface LoginInterface {
        @FormUrlEncoded
        @POST(Constants.LOGIN_URL)
        Call<JsonObject> loginUser(@Field("username") String username,
                                   @Field("password") String password,
                                   @Field("domain") String domain,
                                   @Field("grant_type") String grant_type,
                                   @Field("client_id") String client_id,
                                   @Field("client_secret") String client_secret);

    }

    /**
     * Value holder for an access token and its expiry, both kept as the strings passed to the
     * constructor.
     */
    public static class Login {
        public final String access_token;
        public final String expires_in;

        public Login(String type, String access_token, String expires_in) {
            this.access_token = access_token;
            this.expires_in = expires_in;
        }
    }

    /**
     * Sends an impersonation request built from two JSON texts: response is parsed as the body,
     * and user_id is parsed as a JSON object and nested under impersonator_user, so both must be
     * JSON object text rather than bare ids. For example a response of {"id":3} and user_id of
     * {"id":9} give the body {"id":3,"impersonator_user":{"id":9}}. Success is a reply whose
     * status field equals the string success; a reply without that value, a transport failure or
     * an exception from enqueue posts EventImpersonateFinished with mOk false.
     */
    public static void impersonateData(final Context context, final String token, String response, String user_id) {
        // Lenient Gson accepts slightly malformed JSON, such as unquoted names, that the strict
        // default parser would reject while converting the reply.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        String baseUrl = Constants.getBaseUrl(context);


        // Pairs the lenient Gson above with the shared OkHttp timeouts; the other Retrofit calls
        // in this class use the default, strict Gson converter.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(Webservices.getRequestHeader())
                .build();

        ImpersonateInterface service = retrofit.create(ImpersonateInterface.class);
        JSONObject json = null;
        // Both strings are parsed inside one try, so a user_id that is not a JSON object discards
        // the already parsed response as well, because json is reset to null in the catch.
        try {
            json = new JSONObject(response);
            json.put("impersonator_user", new JSONObject(user_id));
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        // The content type is named explicitly as application/json, and the token goes out
        // unchanged, so a caller needing a Bearer scheme must include it in the string.
        Call<JsonElement> call = service.impersonate(json, token, "application/json");
        try {
            // enqueue returns immediately and runs the exchange on OkHttp's threads; on Android
            // Retrofit delivers onResponse and onFailure on the main thread, so the EventBus posts
            // below happen there.
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    EventImpersonateFinished event = new EventImpersonateFinished();
                    JsonObject object = null;
                    event.mOk = false;
                    // Retrofit leaves body null for non-2xx status codes, so an HTTP error such as
                    // 401 lands here and posts mOk false rather than reaching onFailure.
                    if (response.body() != null) {
                        object = response.body().getAsJsonObject();
                        // Only the exact string success counts; a missing status field or any
                        // other value leaves mOk false.
                        if (object.has("status")) {
                            if (object.get("status").getAsString().equals("success")) {
                                event.mOk = true;
                            }
                        }
                    }

                    // Posted once the status check is done, whatever its outcome, so its arrival
                    // marks the end of the request for subscribers.
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable throwable) {
                    EventImpersonateFinished event = new EventImpersonateFinished();
                    event.mOk = false;
                    EventBus.getDefault().post(event);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventImpersonateFinished event = new EventImpersonateFinished();
            event.mOk = false;
            EventBus.getDefault().post(event);
        }
    }


    /**
     * Posts email and password as a form to USER_URL and reports the object under data.settings as
     * mData, plus the Set-Cookie header, on EventUserDataFinished. A non-2xx reply gives a null
     * body and so mOk false, while a 2xx reply is expected to hold a data object.
     */
    public static void getUserdata(Context context, String email, String password) {
        String baseUrl = Constants.getBaseUrl(context);
        // Uses the default, non-lenient Gson converter, unlike impersonateData.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(Webservices.getRequestHeader()).build();

        // prepare call in Retrofit 2.0

        UserInterface data = retrofit.create(UserInterface.class);

        // The credentials are the only form fields; nothing identifies a session yet, so no token
        // is attached.
        Call<JsonObject> call = data.getUser(email, password);
        try {
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responses = null;
                    EventUserDataFinished event = new EventUserDataFinished();
                    event.mOk = false;
                    JsonObject o = null;
                    JsonObject settings = null;
                    if (response.body() != null) {
                        // OkHttp's header lookup ignores case and, when the server sends several
                        // Set-Cookie headers, returns only the last one, so mCookie holds a single
                        // cookie line.
                        String cookie = response.headers().get("set-cookie");
                        if(cookie != null){
                            event.mCookie = cookie;
                        }
                        responses = response.body();
                        // Gson's getAsJsonObject(name) returns null for a missing member rather
                        // than throwing, so a data object without settings still posts mOk true
                        // with a null mData.
                        o = responses.get("data").getAsJsonObject();
                        settings = o.getAsJsonObject("settings");
                        event.mOk = true;
                        // mData holds the settings object itself, not the data wrapper around it.
                        event.mData = settings;
                    }
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    EventUserDataFinished event = new EventUserDataFinished();
                    event.mOk = false;
                    EventBus.getDefault().post(event);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventUserDataFinished event = new EventUserDataFinished();
            event.mOk = false;
            EventBus.getDefault().post(event);
        }
    }


    /**
     * Form variant of setFilters: the same three-part filter model is sent as text in the model
     * field through Retrofit, and success is a reply whose error field is false. The three id
     * arguments are pasted into JSON arrays unquoted, so each must already be valid array content
     * such as "3" or "3,7"; an empty string gives an empty array.
     */
    public static void filterData(Context context, String token, String client_id, String client_group_id, String cluster_id) {

        String baseUrl = Constants.getBaseUrl(context);
        // With client_id "3,7", client_group_id "" and cluster_id "12" the model reads
        // {"client":{...,"values":[3,7]},"client_group":{...,"values":[]},"cluster":{...,"values":[12]}},
        // each entry an in test on the id field joined with and.
        String model = "{\"client\":{\"field\":\"id\",\"format\":\"id\",\"label\":\"Client\",\"association\":\"and\",\"type\":\"in\",\"values\":[" + client_id + "]}," +
                "\"client_group\":{\"field\":\"id\",\"format\":\"id\",\"label\":\"Client Group\",\"association\":\"and\",\"type\":\"in\",\"values\":[" + client_group_id + "]}," +
                "\"cluster\":{\"field\":\"id\",\"format\":\"id\",\"label\":\"Business Unit\",\"association\":\"and\",\"type\":\"in\",\"values\":[" + cluster_id + "]}}";

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(Webservices.getRequestHeader()).build();

        // prepare call in Retrofit 2.0

        FilterInterface data = retrofit.create(FilterInterface.class);

        Call<JsonObject> call = data.filterData(model, token);
        try {
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responses = null;
                    EventFilterFinished event = new EventFilterFinished();
                    event.mOk = false;
                    // A non-2xx reply leaves body null, so it posts mOk false the same way as a
                    // transport failure.
                    if (response.body() != null) {
                        responses = response.body();

                        // A reply without an error field, or with error true, leaves mOk false;
                        // Gson's getAsBoolean also parses a string, so the text "false" counts the
                        // same as JSON false.
                        if (responses.has("error")) {
                            if(!responses.get("error").getAsBoolean()){
                                event.mOk = true;
                            }
                        }
                    }
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    EventFilterFinished event = new EventFilterFinished();
                    event.mOk = false;
                    EventBus.getDefault().post(event);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventFilterFinished event = new EventFilterFinished();
            event.mOk = false;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Fetches one dashboard by id through Volley and posts EventDashboardFinished tagged with that
     * id, so a subscriber waiting on several dashboards can tell the replies apart. A response
     * counts as success when it has a data key, whose value is read as an object into mData.
     */
    public static void getDashboard(final Context context, final String token, final String id) {
        // Concatenating the boolean yields the literal text true, so an id of "5" gives base +
        // DASHBOARD_URL + "5?all=true"; the id is appended without URL encoding.
        String url = Constants.getBaseUrl(context) + Constants.DASHBOARD_URL + id + "?all=" + true;
        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventDashboardFinished event = new EventDashboardFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        // A body that is not JSON, or a data value that is not an object, throws
                        // JSONException; the catch only prints it and the event is still posted
                        // below.
                        response = new JSONObject(s);
                        if (response.has("data")) {
                            event.mOk = true;
                            event.mData = response.getJSONObject("data");
                            event.dashboardId = id;
                        }
                    } catch (
                            JSONException e) {
                        e.printStackTrace();

                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Volley calls this for non-2xx status codes and after the retry policy is used
                // up, so the success listener only ever receives 2xx bodies.
                volleyError.printStackTrace();
                EventDashboardFinished event = new EventDashboardFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The token is captured when getDashboard is called, so every attempt of this
                // request, retries included, carries that same token even if a newer one is stored
                // meanwhile.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        // Each request gets its own policy object because DefaultRetryPolicy tracks the attempt
        // count and the growing timeout as it goes and so cannot be shared between requests.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().getRequestQueue().getCache();
        // Adding to the queue is the step that sends the request; everything above only configures
        // it.
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads the data of a media widget from MEDIA_WIDGET_URL + widget_id + /data and posts
     * EventMediaWidgetFinished with the position and the same DashboardData, so the subscriber can
     * put the result into the right slot. The data value may be an object, passed on as mData, or
     * any other value read as text into mDataText; both count as success.
     */
    public static void getMediaWidget(final Context context, final String token, final DashboardData data, final String index, final int position) {
        String url = Constants.getBaseUrl(context) + Constants.MEDIA_WIDGET_URL + data.widget_id + "/data";
        // The URL is written into the caller's DashboardData before sending, and server_parameters
        // is emptied because this URL has no query string, so no query left by an earlier
        // getServices call on the same object remains.
        data.server_api = url;
        data.server_parameters = "";

        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventMediaWidgetFinished event = new EventMediaWidgetFinished();
                event.mOk = false;
                event.mPosition = position;
                event.mDashboard = data;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        // rawFeed keeps the body as re-serialized by JSONObject.toString, without
                        // the original whitespace, for subscribers that want the reply as text.
                        event.rawFeed = response.toString();
                        // response.get throws JSONException when data is missing, so such a reply
                        // posts with mOk still false.
                        if (response.get("data") instanceof JSONObject) {
                            JSONObject services = response.getJSONObject("data");
                            event.mOk = true;
                            event.mData = services;
                        } else {
                            // Android's org.json getString coerces non-string values, so a number
                            // such as 5 arrives as the text "5" in mDataText.
                            String services = response.getString("data");
                            event.mOk = true;
                            event.mDataText = services;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventMediaWidgetFinished event = new EventMediaWidgetFinished();
                event.mOk = false;
                event.mPosition = position;
                event.mDashboard = data;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Builds the chart data query for one dashboard widget from its DashboardData, records the
     * resulting URL on that object, and posts EventServicesDashboardFinished with the rows, the
     * position, the same DashboardData and dashboardId. The path is SERVICES_DASHBOARD_URL
     * followed by service type, metric id, data and view. The query adds fields, a date range and
     * optional time grouping, then, only when requiresOptions is true, options for aggregation,
     * grouping, sorting and the widget id, and finally an optional filter set.
     */
    public static void getServices(final Context context, final String token, final DashboardData data, String timeframe, final int position, boolean requiresOptions, final String dashboardId) {


        // With service type "svc", metric id "12" and view "daily" the path ends in
        // svc/12/data/daily.
        String url = Constants.getBaseUrl(context) + Constants.SERVICES_DASHBOARD_URL + data.metric_serviceType + "/" + data.metric_id + "/data/" + data.metric_data_view;
        // Field names are joined with commas, so ["clicks","cost"] gives ?fields=clicks,cost.
        if (data.chartMetric_type != null) {
            url += "?fields=" + TextUtils.join(",", data.chartMetric_type);
        }


        // A relative range takes precedence: whenever relativeDateRange is set it is converted by
        // DateUtils.convertRelativeDateRange. Custom dates are used only when both ends are
        // present, sent as start|end, and in every other case the caller's timeframe is sent.
        if ((data.customStart != null && data.customEnd != null) || data.relativeDateRange != null) {
            if (data.relativeDateRange == null) {
                url += "&daterange=" + data.customStart + "|" + data.customEnd;
            } else {
                url += "&daterange=" + DateUtils.convertRelativeDateRange(data.relativeDateRange);
            }

        } else {
            url += "&daterange=" + timeframe;
        }

        // timegrouping_type is compared against the text null as well as the empty string, and
        // either means no timegrouping parameter; the field itself must not be Java null, and the
        // same holds for chart_type below.
        if (!data.timegrouping_type.equals("") && !data.timegrouping_type.equals("null")) {
            url += "&timegrouping=" + data.timegrouping_type;
        }

        if (data.chart_type.equals("piechart") || (data.groupby != null)) {
            if (!data.timegrouping_type.equals("") && !data.timegrouping_type.equals("null")) {
                url += "&timegrouping=" + data.timegrouping_type;
            }
        }
        // When requiresOptions is false the widget id, aggregation, grouping and sorting are all
        // left out, and only fields, date range, time grouping and the filter set shape the query.
        if (requiresOptions) {
            // A combination chart requests aggregate=true before the grouping rules below are
            // applied.
            if (data.chart_type.equals("combinationchart")) {
                url += "&aggregate=" + true;
            }

            // widget_id must be non-null; the text null or an empty id means the request is not
            // tagged with a widget.
            if (!data.widget_id.equals("") && !data.widget_id.equals("null")) {
                url += "&widget_request=" + data.widget_id;
            }

            // Data grids get datatable=true plus a sort key, and "desc" adds a leading "-". So
            // sort_order "desc" with sorted_by "cost" gives "&sort=-cost". Without sorted_by the
            // first group-by field, if any, is the sort key.
            if (data.chart_type.equals("datagrid")) {
                // The response handler accepts this table form: when data comes back as an object,
                // its aaData array is used as the rows.
                url += "&datatable=" + true;
                url += "&sort=";
                if (data.sort_order != null) {
                    if (data.sort_order.equals("desc")) {
                        url += "-";
                    }
                }
                if (data.sorted_by != null) {
                    url += data.sorted_by;
                } else if (data.groupby != null) {
                    url += data.groupby[0];
                }
                // Grids send every group-by field, joined by commas, whatever is_multi_grouped
                // says; an empty first entry suppresses the parameter, so ["region","device"]
                // gives &groupby=region,device while [""] sends none.
                if (data.groupby != null) {
                    if (!data.groupby[0].equals("")) {
                        url += "&groupby=" + TextUtils.join(",", data.groupby);
                    }
                }
            } else {
                // Other charts send all group-by fields only when is_multi_grouped is set and
                // otherwise just the first, so ["region","device"] gives &groupby=region for a
                // single-grouped chart. No group-by list, or an empty first entry, asks for
                // aggregate=true instead.
                if (data.groupby != null) {
                    if (!data.groupby[0].equals("")) {
                        if (data.is_multi_grouped) {
                            url += "&groupby=" + TextUtils.join(",", data.groupby);
                        } else {
                            url += "&groupby=" + data.groupby[0];
                        }
                    } else {
                        url += "&aggregate=" + true;
                    }
                } else {
                    url += "&aggregate=" + true;
                }
            }
        }
        // filter_set_id, when present, is appended as the last parameter without encoding.
        if (data.filter_set_id != null) {
            url += "&filter_set_id=" + data.filter_set_id;
        }
        // Logged at info level with a tag naming the chart type, so the full URL of each widget
        // request can be found in logcat.
        Log.i("URL: " + data.chart_type, url);

        // Both values are written to the caller's DashboardData before the request goes out, so
        // they are set even if it later fails. server_parameters is the URL with the base and path
        // removed, leaving only the query, such as ?fields=clicks&daterange=... .
        data.server_api = url;
        data.server_parameters = url.replace(Constants.getBaseUrl(context) + Constants.SERVICES_DASHBOARD_URL + data.metric_serviceType + "/" + data.metric_id + "/data/" + data.metric_data_view, "");

        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventServicesDashboardFinished event = new EventServicesDashboardFinished();
                event.mOk = false;
                event.mPosition = position;
                event.mDashboard = data;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        event.rawFeed = response.toString();
                        // Rows may come as a bare array in data or as data.aaData; either must
                        // hold at least one row for success, so an empty result posts mOk false
                        // just like an error, and a data value of any other type also leaves mOk
                        // false.
                        if (response.get("data") instanceof JSONArray) {
                            JSONArray services = response.getJSONArray("data");
                            if (services.length() > 0) {
                                event.mOk = true;
                                event.mData = services;
                                // dashboardId is set only on success; the empty-result and error
                                // events leave it unset, so subscribers must match those by
                                // position and mDashboard.
                                event.dashboardId = dashboardId;
                            } else {
                                event.mOk = false;
                            }
                        } else if (response.get("data") instanceof JSONObject) {
                            // An object without aaData throws here, which leaves mOk false.
                            JSONArray services = response.getJSONObject("data").getJSONArray("aaData");
                            if (services.length() > 0) {
                                event.mOk = true;
                                event.mData = services;
                                event.dashboardId = dashboardId;
                            } else {
                                event.mOk = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                // The error event still carries position and DashboardData so a failed widget can
                // be marked in its own slot.
                EventServicesDashboardFinished event = new EventServicesDashboardFinished();
                event.mOk = false;
                event.mPosition = position;
                event.mDashboard = data;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Requests aggregated values for all of an overview's fields at once and posts
     * EventOverviewTilesFinished with the first row of data as mData and the caller's index i as
     * mPosition. Unlike the other overview fetchers it writes nothing back into OverviewData, and
     * the URL tags the widget id rather than the literal true.
     */
    public static void getAllServices(final Context context, final String token, final OverviewData data, String timeframe, final int i) {
        String url = Constants.getBaseUrl(context) + Constants.SERVICES_URL + data.tile_id + "/data/" + data.tile_data_view;
        // fields must be non-null; TextUtils.join turns ["impressions","ctr"] into
        // impressions,ctr.
        url += "?fields=" + TextUtils.join(",", data.fields);
        // With aggregate=true the handler keeps only the first row of data as the tile values.
        url += "&aggregate=" + true;
        url += "&daterange=" + timeframe;
        url += "&widget_request=" + data.widget_id;
        final StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                EventOverviewTilesFinished event = new EventOverviewTilesFinished();
                event.mOk = false;
                event.mPosition = i;

                if (response != null) {
                    JSONObject mainResponse;
                    try {
                        mainResponse = new JSONObject(response);
                        // getJSONArray throws when data is missing or not an array; the catch
                        // leaves mOk false and the event is still posted.
                        JSONArray services = mainResponse.getJSONArray("data");
                        if (services.length() > 0) {
                            event.mOk = true;
                            event.mData = services.getJSONObject(0);
                        } else {
                            event.mOk = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }


        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventOverviewTilesFinished event = new EventOverviewTilesFinished();
                event.mOk = false;
                event.mPosition = i;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches the daily series for the first tile of an overview and posts EventServicesFinished
     * with all rows, the index i and the same OverviewData. tile_data must hold at least one
     * TileData, since only element 0 supplies the field and receives the built URL.
     */
    public static void getServices(final Context context, final String token, final OverviewData data, String timeframe, final int i) {
        String url = Constants.getBaseUrl(context) + Constants.SERVICES_URL + data.tile_id + "/data/" + data.tile_data_view;
        url += "?fields=" + data.tile_data.get(0).tile_field;
        url += "&daterange=" + timeframe;
        url += "&timegrouping=daily";
        // widget_request carries the literal true here, not a widget id as in the dashboard
        // getServices.
        url += "&widget_request=" + true;

        // The URL and its query are stored on the first TileData before sending; server_parameters
        // strips the base and path, leaving for example
        // ?fields=clicks&daterange=...&timegrouping=daily&widget_request=true.
        data.tile_data.get(0).server_api = url;
        data.tile_data.get(0).server_parameters = url.replace(Constants.getBaseUrl(context) + Constants.SERVICES_URL + data.tile_id + "/data/" + data.tile_data_view, "");

        final StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                EventServicesFinished event = new EventServicesFinished();
                event.mOk = false;
                event.mPosition = i;
                event.mOverview = data;

                if (response != null) {
                    JSONObject mainResponse;
                    try {
                        mainResponse = new JSONObject(response);
                        event.rawFeed = mainResponse.toString();
                        JSONArray services = mainResponse.getJSONArray("data");
                        // An empty data array counts as failure, so a tile with no rows for the
                        // period is reported the same way as an error.
                        if (services.length() > 0) {
                            event.mOk = true;
                            event.mData = services;
                        } else {
                            event.mOk = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }


        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventServicesFinished event = new EventServicesFinished();
                event.mOk = false;
                event.mPosition = i;
                event.mOverview = data;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Per-tile form of the overview fetch: the field comes from the given tiledata rather than the
     * first tile, the URL is stored on that tiledata, and EventTileFinished carries both the
     * overview index i and tileIndex so one overview with several tiles can route each reply. The
     * query matches the overview getServices: daily time grouping and widget_request=true.
     */
    public static void getTile(final Context context, final String token, final OverviewData data, TileData tiledata, String timeframe, final int i, final int tileIndex) {
        String url = Constants.getBaseUrl(context) + Constants.SERVICES_URL + data.tile_id + "/data/" + data.tile_data_view;
        url += "?fields=" + tiledata.tile_field;
        url += "&daterange=" + timeframe;
        url += "&timegrouping=daily";
        url += "&widget_request=" + true;

        tiledata.server_api = url;
        tiledata.server_parameters = url.replace(Constants.getBaseUrl(context) + Constants.SERVICES_URL + data.tile_id + "/data/" + data.tile_data_view, "");

        final StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                EventTileFinished event = new EventTileFinished();
                event.mOk = false;
                // i locates the overview and tileIndex the tile inside it; the error event sets
                // both as well, so a failed tile can be marked in place.
                event.mOverviewPosition = i;
                event.mTilePosition = tileIndex;
                event.mTile = tiledata;

                if (response != null) {
                    JSONObject mainResponse;
                    try {
                        mainResponse = new JSONObject(response);
                        event.rawFeed = mainResponse.toString();
                        JSONArray services = mainResponse.getJSONArray("data");
                        if (services.length() > 0) {
                            event.mOk = true;
                            event.mData = services;
                        } else {
                            event.mOk = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }


        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventTileFinished event = new EventTileFinished();
                event.mOk = false;
                event.mOverviewPosition = i;
                event.mTilePosition = tileIndex;
                event.mTile = tiledata;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Lighter overload that sends the same query without widget_request and records nothing on
     * tiledata. Its events set no positions and no tile, so a subscriber cannot tell which tile a
     * reply belongs to when several are pending.
     */
    public static void getTile(final Context context, final String token, final OverviewData data, TileData tiledata, String timeframe) {
        String url = Constants.getBaseUrl(context) + Constants.SERVICES_URL + data.tile_id + "/data/" + data.tile_data_view;
        url += "?fields=" + tiledata.tile_field;
        url += "&daterange=" + timeframe;
        url += "&timegrouping=daily";

        final StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                EventTileFinished event = new EventTileFinished();
                event.mOk = false;

                if (response != null) {
                    JSONObject mainResponse;
                    try {
                        mainResponse = new JSONObject(response);
                        JSONArray services = mainResponse.getJSONArray("data");
                        if (services.length() > 0) {
                            event.mOk = true;
                            event.mData = services;
                        } else {
                            event.mOk = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }


        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventTileFinished event = new EventTileFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }


    /**
     * Logs in through the form POST of LoginInterface and posts EventLoginFinished holding the
     * access token and any Set-Cookie header. The message separates the cases: a non-2xx reply or
     * an exception from enqueue gives "Incorrect Login Credentials", while a transport failure
     * gives the throwable's localized message.
     */
    public static void signIn(final Context context, final String email, final String password, final String domain) {
        String baseUrl = Constants.getBaseUrl(context);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(Webservices.getRequestHeader()).build();

        LoginInterface data = retrofit.create(LoginInterface.class);

        // The email argument fills the username field; grant_type and the client id and secret are
        // fixed strings sent with every login.
        Call<JsonObject> call = data.loginUser(email, password, domain, "password", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

        try {
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responses = null;
                    EventLoginFinished event = new EventLoginFinished();
                    event.mOk = false;
                    JsonObject o = null;
                    // Retrofit yields a null body for non-2xx replies, so a rejected login lands
                    // in the else branch below rather than in onFailure.
                    if (response.body() != null) {
                        String cookie = response.headers().get("set-cookie");
                        if(cookie != null){
                            event.mCookie = cookie;
                        }
                        responses = response.body();
                        // A 2xx reply must hold data.access_token; that token is the only value
                        // kept from the body.
                        o = responses.get("data").getAsJsonObject();
                        event.mOk = true;
                        event.token = o.get("access_token").getAsString();
                    } else {
                        event.mMessage = "Incorrect Login Credentials";
                    }
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    EventLoginFinished event = new EventLoginFinished();
                    event.mOk = false;
                    // getLocalizedMessage returns null for throwables built without a message, in
                    // which case mMessage is null.
                    event.mMessage = throwable.getLocalizedMessage();
                    EventBus.getDefault().post(event);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventLoginFinished event = new EventLoginFinished();
            event.mOk = false;
            event.mMessage = "Incorrect Login Credentials";
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Ends impersonation with a GET to UNIMPERSONATE_URL and reports through the same
     * EventImpersonateFinished type as the impersonation calls, so subscribers cannot tell the two
     * apart by type alone. Success requires an error field that is false.
     */
    public static void requestUnimpersonateUser(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + Constants.UNIMPERSONATE_URL;


        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventImpersonateFinished event = new EventImpersonateFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        if (response.has("error")) {
                            // Android's org.json getBoolean also accepts the strings "true" and
                            // "false", so either JSON form of the flag works.
                            if(!response.getBoolean("error")){
                                event.mOk = true;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                EventBus.getDefault().post(event);
            }


        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventImpersonateFinished event = new EventImpersonateFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Starts impersonating the user whose id is appended to IMPERSONATE_URL, using a Volley GET
     * that parses the reply itself. When error is true the server's message is copied into
     * mMessage; if that message is missing, getString throws and mMessage stays unset.
     */
    public static void requestImpersonateUser(final Context context, final String token, final String id, String fragment_name) {
        String url = Constants.getBaseUrl(context) + Constants.IMPERSONATE_URL + id;


        // JsonObjectRequest parses the body as a JSONObject, so a reply that is not a JSON object
        // reaches the error listener as a parse error instead of onResponse.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                EventImpersonateFinished event = new EventImpersonateFinished();
                event.mOk = false;
                if (response != null) {
                    try {
                        if (response.has("error")) {
                            if(!response.getBoolean("error")){
                                event.mOk = true;
                            } else {
                                event.mMessage = response.getString("message");
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                EventBus.getDefault().post(event);
            }


        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventImpersonateFinished event = new EventImpersonateFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * JSON counterpart of filterData: the same model text is parsed, wrapped as {"model": ...} and
     * sent as the POST body, with the token as a Bearer header. The id arguments follow the same
     * rule, raw array content such as "3,7".
     */
    public static void setFilters(final Context context, final String token, String client_id, String client_group_id, String cluster_id) {
        String url = Constants.getBaseUrl(context) + Constants.FILTER_URL;
        String model = "{\"client\":{\"field\":\"id\",\"format\":\"id\",\"label\":\"Client\",\"association\":\"and\",\"type\":\"in\",\"values\":[" + client_id + "]}," +
                "\"client_group\":{\"field\":\"id\",\"format\":\"id\",\"label\":\"Client Group\",\"association\":\"and\",\"type\":\"in\",\"values\":[" + client_group_id + "]}," +
                "\"cluster\":{\"field\":\"id\",\"format\":\"id\",\"label\":\"Business Unit\",\"association\":\"and\",\"type\":\"in\",\"values\":[" + cluster_id + "]}}";

        JSONObject object = null;
        // If the model text does not parse, object stays null and the POST goes out with no body;
        // if only the wrapping fails, the unwrapped model is sent.
        try {
            object = new JSONObject(model);
            JSONObject modelObject = new JSONObject();
            modelObject.put("model", object);
            object = modelObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // JsonObjectRequest serializes object as the request body and parses the reply as a
        // JSONObject, so a reply that is not JSON goes to the error listener.
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, object, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                EventFilterFinished event = new EventFilterFinished();
                event.mOk = false;

                if (response != null) {
                    try {
                        if (response.has("error")) {
                            if(!response.getBoolean("error")){
                                event.mOk = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                EventFilterFinished event = new EventFilterFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * Loads the list from UNITS_URL and posts EventClustersFinished; success needs data to be an
     * object holding a values array, which becomes mData.
     */
    public static void getClusters(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + Constants.UNITS_URL;


        StringRequest getClusters = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventClustersFinished event = new EventClustersFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        // A data value that is not an object posts mOk false, and an object
                        // without values throws before mOk is set, which also leaves it false.
                        if (response.get("data") instanceof JSONObject) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray values = data.getJSONArray("values");
                            event.mOk = true;
                            event.mData = values;
                        } else {
                            event.mOk = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                EventClustersFinished event = new EventClustersFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        getClusters.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(getClusters);
    }

    /**
     * Same request and parsing as getClusters, against GROUPS_URL, posting EventGroupsFinished
     * with data.values as mData.
     */
    public static void getGroups(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + Constants.GROUPS_URL;


        StringRequest getGroups = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventGroupsFinished event = new EventGroupsFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        if (response.get("data") instanceof JSONObject) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray values = data.getJSONArray("values");
                            event.mOk = true;
                            event.mData = values;
                        } else {
                            event.mOk = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                EventGroupsFinished event = new EventGroupsFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        getGroups.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(getGroups);
    }

    /**
     * Same request and parsing as getClusters, against CLIENTS_URL, posting EventClientsFinished
     * with data.values as mData.
     */
    public static void getClients(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + Constants.CLIENTS_URL;


        StringRequest getClients = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventClientsFinished event = new EventClientsFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        if (response.get("data") instanceof JSONObject) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray values = data.getJSONArray("values");
                            event.mOk = true;
                            event.mData = values;
                        } else {
                            event.mOk = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                EventClientsFinished event = new EventClientsFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        getClients.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(getClients);
    }

    /**
     * Sends a GET to LOGOUT_URL with the current token and posts EventLogOutUser; this method
     * itself clears no stored token or cookie.
     */
    public static void logOut(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + Constants.LOGOUT_URL;


        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventLogOutUser event = new EventLogOutUser();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        if (response.has("status")) {
                            // getString coerces any value to text, but only the exact text success
                            // sets mOk, so a 2xx reply with any other status posts mOk false.
                            if (response.getString("status").equals("success")) {
                                event.mOk = true;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                EventBus.getDefault().post(event);
            }


        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventLogOutUser event = new EventLogOutUser();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches the user list from USERS_LIST_URL for EventImpersonateUserListFinished; success
     * needs data to be an array, which becomes mData.
     */
    public static void getImpersonateUsers(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + Constants.USERS_LIST_URL;
        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventImpersonateUserListFinished event = new EventImpersonateUserListFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        JSONArray users = null;
                        // An empty array still counts as success here, unlike the leads and notes
                        // lists, so subscribers must handle a list of length zero.
                        if (response.get("data") instanceof JSONArray) {
                            users = response.getJSONArray("data");
                            event.mOk = true;
                            event.mData = users;
                        } else {
                            event.mOk = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventImpersonateUserListFinished event = new EventImpersonateUserListFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches the published app versions and keeps the live_versions list of the entry whose
     * os_type is Android. Each element of data must be an object with os_type, and the compare is
     * exact and case-sensitive, so android would not match. With no Android entry mOk stays false;
     * a JSONException part way through leaves whatever was set before it.
     */
    public static void checkVersion(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + Constants.VERSION_URL;
        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventVersionFinished event = new EventVersionFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        JSONArray services = response.getJSONArray("data");
                        // The loop keeps scanning after a match, so a later Android entry
                        // overwrites the versions taken from an earlier one.
                        for (int i = 0; i < services.length(); i++) {
                            JSONObject service = services.getJSONObject(i);
                            if (service.getString("os_type").equals("Android")) {
                                JSONArray versions = service.getJSONArray("live_versions");
                                ArrayList<String> versionNames = new ArrayList<>();
                                // getString turns each version into text, so a numeric entry such
                                // as 2 becomes "2".
                                for (int j = 0; j < versions.length(); j++) {
                                    versionNames.add(versions.getString(j));
                                }
                                event.mOk = true;
                                event.versions = versionNames;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventVersionFinished event = new EventVersionFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Checks a token with a GET to USER_URL, the same path getUserdata posts credentials to.
     * Success means the reply holds data.settings, but unlike getUserdata neither the settings nor
     * a cookie is put on the event, so subscribers receive only mOk.
     */
    public static void initUser(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + Constants.USER_URL;


        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventUserDataFinished event = new EventUserDataFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        // A reply without a data object throws here, before the settings check,
                        // and also leaves mOk false.
                        JSONObject data = response.getJSONObject("data");
                        // throws when the settings are missing, leaving mOk false
                        data.getJSONObject("settings");
                        event.mOk = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventUserDataFinished event = new EventUserDataFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Checks the leads for the range from DateUtils.getDailyDateForAPI, newest first, and raises a
     * notification through Utils.sendNotification with the row count when there is at least one.
     * It posts no event, so no subscriber learns of errors or empty results. Only the date range
     * and the widget id vary; the rest of the query is fixed.
     */
    public static void getYesterdayLeads(final Context context, final String token, String id) {
        String url = Constants.getBaseUrl(context) + "/server/api/leads?aggregate=false&all=true&datatable=true&daterange=" + DateUtils.getDailyDateForAPI() +
                "&all=true&page=0,20&sort=-timestamp&total=false&widget_request=" + id;
        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        JSONArray leads = null;
                        if (response.get("data") instanceof JSONArray) {
                            leads = response.getJSONArray("data");
                            if (leads.length() > 0) {
                                // The count is the length of the returned rows array, whichever of
                                // the two reply shapes carried it.
                                Utils.sendNotification(context, leads.length());
                            }
                        } else if (response.get("data") instanceof JSONObject) {
                            leads = response.getJSONObject("data").getJSONArray("aaData");
                            if (leads.length() > 0) {
                                Utils.sendNotification(context, leads.length());
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures are only printed; nothing is posted and no notification is shown.
                volleyError.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Lists the dashboard pages with all=true sorted by display_order and posts them as
     * mDashboards on EventDashboardMainFinished; a response counts as success when it has a data
     * key, whose value is read as an array.
     */
    public static void getDashboardMain(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + "/server/api/dash/pages?all=" + true + "&sort=display_order";

        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventDashboardMainFinished event = new EventDashboardMainFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        if (response.has("data")) {
                            event.mOk = true;
                            event.mDashboards = response.getJSONArray("data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventDashboardMainFinished event = new EventDashboardMainFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches one page of leads, newest first, and posts the rows on EventLeadsFinished. The page
     * parameter is number followed by ,10, so number 2 gives page=2,10; id becomes widget_page_id
     * and widget_id the widget_request. Each of quality, status, type and search adds its
     * parameter only when non-null, so null means no filter while an empty string sends an empty
     * value.
     */
    public static void getLeads(final Context context, final String token, String id, String widget_id, String timeframe, int number, String quality, String status,
                                String type, String search) {
        // timeframe and the ids are appended without encoding, unlike the optional filters below.
        String url = Constants.getBaseUrl(context) + "/server/api/leads?aggregate=false&all=true&datatable=true&daterange=" + timeframe +
                "&all=true&page=" + number + ",10&sort=-timestamp&total=false&widget_request=" + widget_id + "&widget_page_id=" + id;

        // The values are URL-encoded: statuses such as "In Contact" and typed searches hold spaces.
        if (quality != null) {
            url = url + "&quality=" + Uri.encode(quality);
        }

        if (status != null) {
            url = url + "&status=" + Uri.encode(status);
        }

        if (type != null) {
            url = url + "&type=" + Uri.encode(type);
        }


        if (search != null) {
            url = url + "&q=" + Uri.encode(search);
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventLeadsFinished event = new EventLeadsFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        JSONArray leads = null;
                        // An empty page posts mOk false, so a subscriber paging forward sees the
                        // end of the list the same way as a failed request.
                        if (response.get("data") instanceof JSONArray) {
                            leads = response.getJSONArray("data");
                            if (leads.length() > 0) {
                                event.mOk = true;
                                event.mData = leads;
                            } else {
                                event.mOk = false;
                            }
                        } else if (response.get("data") instanceof JSONObject) {
                            leads = response.getJSONObject("data").getJSONArray("aaData");
                            if (leads.length() > 0) {
                                event.mOk = true;
                                event.mData = leads;
                            } else {
                                event.mOk = false;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventLeadsFinished event = new EventLeadsFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Posts the edited lead as the form field model to EDIT_LEADS_URL + lead_id through Retrofit,
     * with the token unchanged as Authorization. The event carries the calling activity on every
     * path, failures included, plus the lead id from data.id when the reply has one.
     */
    public static void editLeadsService(final Context context, final String token, String lead_id, String model, final Activity activity) {

        // The full URL is built here and handed to @Url, which overrides the base URL given to
        // Retrofit below.
        String url = Constants.getBaseUrl(context)+Constants.EDIT_LEADS_URL+lead_id;

        String baseUrl = Constants.getBaseUrl(context);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(Webservices.getRequestHeader()).build();

        // prepare call in Retrofit 2.0

        EditLeadInterface data = retrofit.create(EditLeadInterface.class);

        Call<JsonObject> call = data.editData(url, model, token);
        try {
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responses = null;
                    EventEditLeadFinished event = new EventEditLeadFinished();
                    event.mOk = false;

                    // The activity is attached before the body is checked, so it is present even
                    // when the reply has no body.
                    event.mActivity = activity;
                    if (response.body() != null) {
                        responses = response.body();
                        // mOk and leadId are decided separately: a reply with error true can still
                        // supply data.id, and error false without data gives success with no lead
                        // id.
                        if(responses.has("error")){
                            if(!responses.get("error").getAsBoolean()){
                                event.mOk = true;
                            }
                        }

                        if(responses.has("data")){
                            JsonObject data = responses.get("data").getAsJsonObject();
                            if(data.has("id")){
                                // getAsString reads a numeric id such as 42 as the text "42".
                                event.leadId = data.get("id").getAsString();
                            }
                        }

                    }
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    EventEditLeadFinished event = new EventEditLeadFinished();
                    event.mActivity = activity;
                    event.mOk = false;
                    EventBus.getDefault().post(event);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventEditLeadFinished event = new EventEditLeadFinished();
            event.mActivity = activity;
            event.mOk = false;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Creates a note on a lead: the model form field is posted through AddNoteInterface, and
     * EventNewNoteFinished carries the returned data object as mData and its user object as mUser.
     */
    public static void addNoteService(final Context context, final String token, String lead_id, String model) {

        // String.replace substitutes every $ in LEADS_ADD_NOTES with lead_id to form the path.
        String url = Constants.getBaseUrl(context) + Constants.LEADS_ADD_NOTES.replace("$", lead_id);

        String baseUrl = Constants.getBaseUrl(context);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(Webservices.getRequestHeader()).build();

        // prepare call in Retrofit 2.0

        AddNoteInterface data = retrofit.create(AddNoteInterface.class);

        Call<JsonObject> call = data.addNote(url, model, token);
        try {
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responses = null;
                    EventNewNoteFinished event = new EventNewNoteFinished();
                    event.mOk = false;

                    if (response.body() != null) {
                        responses = response.body();
                        // The error flag alone decides mOk, while data and data.user are copied
                        // whenever present, even on an error reply.
                        if(responses.has("error")){
                            if(!responses.get("error").getAsBoolean()){
                                event.mOk = true;
                            }
                        }

                        if(responses.has("data")){
                            JsonObject data = responses.get("data").getAsJsonObject();
                            event.mData = data;
                            if(data.has("user")){
                                JsonObject user = data.get("user").getAsJsonObject();
                                event.mUser = user;
                            }
                        }

                    }
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    EventNewNoteFinished event = new EventNewNoteFinished();
                    event.mOk = false;
                    EventBus.getDefault().post(event);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventNewNoteFinished event = new EventNewNoteFinished();
            event.mOk = false;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Updates a note through the same AddNoteInterface POST, so the reply is reported as
     * EventNewNoteFinished exactly like a new note. The URL fills the $ of
     * /server/api/leads/$/notes/ with lead_id and appends note_id, so lead 42 and note 7 give
     * /server/api/leads/42/notes/7.
     */
    public static void editNoteService(final Context context, final String token, String lead_id, String note_id, String model) {

        String url = Constants.getBaseUrl(context) + "/server/api/leads/$/notes/".replace("$", lead_id) + note_id;

        String baseUrl = Constants.getBaseUrl(context);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(Webservices.getRequestHeader()).build();

        // prepare call in Retrofit 2.0

        AddNoteInterface data = retrofit.create(AddNoteInterface.class);

        // Only the URL differs from addNoteService; the method, form field, token handling and
        // reply parsing are the same.
        Call<JsonObject> call = data.addNote(url, model, token);
        try {
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject responses = null;
                    EventNewNoteFinished event = new EventNewNoteFinished();
                    event.mOk = false;

                    if (response.body() != null) {
                        responses = response.body();
                        if(responses.has("error")){
                            if(!responses.get("error").getAsBoolean()){
                                event.mOk = true;
                            }
                        }

                        if(responses.has("data")){
                            JsonObject data = responses.get("data").getAsJsonObject();
                            event.mData = data;
                            if(data.has("user")){
                                JsonObject user = data.get("user").getAsJsonObject();
                                event.mUser = user;
                            }
                        }

                    }
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable throwable) {
                    EventNewNoteFinished event = new EventNewNoteFinished();
                    event.mOk = false;
                    EventBus.getDefault().post(event);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EventNewNoteFinished event = new EventNewNoteFinished();
            event.mOk = false;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Deletes a note with a Volley DELETE to LEADS_DELETE_NOTE, its $ replaced by lead_id,
     * followed by note_id, and posts EventDeleteNoteFinished with the returned data object as
     * mData.
     */
    public static void deleteNote(final Context context, final String token, String lead_id, String note_id) {
        String url = Constants.getBaseUrl(context) + Constants.LEADS_DELETE_NOTE.replace("$", lead_id) + note_id;
        StringRequest request = new StringRequest(Request.Method.DELETE, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventDeleteNoteFinished event = new EventDeleteNoteFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        // A data value of any other type leaves mOk false, and a reply without
                        // data throws from get with the same result.
                        if (response.get("data") instanceof JSONObject) {
                            JSONObject notes = response.getJSONObject("data");
                            if (notes != null) {
                                event.mOk = true;
                                event.mData = notes;
                            } else {
                                event.mOk = false;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventDeleteNoteFinished event = new EventDeleteNoteFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Lists the notes of one lead from LEADS_NOTES with its $ replaced by lead_id and posts them
     * on EventLeadNotesFinished.
     */
    public static void getLeadNotes(final Context context, final String token, String lead_id) {
        String url = Constants.getBaseUrl(context) + Constants.LEADS_NOTES.replace("$", lead_id);
        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventLeadNotesFinished event = new EventLeadNotesFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        JSONArray notes = null;
                        // Rows come as data or data.aaData like the leads list, and a lead with no
                        // notes posts mOk false rather than an empty success.
                        if (response.get("data") instanceof JSONArray) {
                            notes = response.getJSONArray("data");
                            if (notes.length() > 0) {
                                event.mOk = true;
                                event.mData = notes;
                            } else {
                                event.mOk = false;
                            }
                        } else if (response.get("data") instanceof JSONObject) {
                            notes = response.getJSONObject("data").getJSONArray("aaData");
                            if (notes.length() > 0) {
                                event.mOk = true;
                                event.mData = notes;
                            } else {
                                event.mOk = false;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventLeadNotesFinished event = new EventLeadNotesFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads the leads dashboard from /server/api/dash/leads?all=true; a response counts as success
     * when it has a data key, whose value is read as an object into mData.
     */
    public static void getLeadsOverview(final Context context, final String token) {
        String url = Constants.getBaseUrl(context) + "/server/api/dash/leads?all=" + true;

        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventLeadsOverviewFinished event = new EventLeadsOverviewFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        if (response.has("data")) {
                            event.mOk = true;
                            event.mData = response.getJSONObject("data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventLeadsOverviewFinished event = new EventLeadsOverviewFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }


    /**
     * Loads the overview dashboard from /server/api/dash/overview?all=true the same way as
     * getLeadsOverview, posting EventOverviewFinished with the data object as mData.
     */
    public static void getOverview(final Context context, final String token, String timeframe) {
        String url = Constants.getBaseUrl(context) + "/server/api/dash/overview?all=" + true;

        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventOverviewFinished event = new EventOverviewFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        if (response.has("data")) {
                            event.mOk = true;
                            event.mData = response.getJSONObject("data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventOverviewFinished event = new EventOverviewFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Detail form of the overview fetch: the caller chooses the time grouping for the first tile's
     * field, and the result goes out as EventOverviewDetailFinished with no position or
     * OverviewData attached, so a subscriber cannot tell concurrent replies apart. Nothing is
     * recorded on the tile.
     */
    public static void getServices(final Context context, final String token, final OverviewData data, String timeframe, String timegrouping) {
        String url = Constants.getBaseUrl(context) + Constants.SERVICES_URL + data.tile_id + "/data/" + data.tile_data_view;
        url += "?fields=" + data.tile_data.get(0).tile_field;
        url += "&daterange=" + timeframe;
        // With timeframe T and timegrouping daily the query reads ?fields=<first tile
        // field>&daterange=T&timegrouping=daily&widget_request=true.
        url += "&timegrouping=" + timegrouping;
        url += "&widget_request=" + true;
        StringRequest request = new StringRequest(Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                EventOverviewDetailFinished event = new EventOverviewDetailFinished();
                event.mOk = false;
                if (s != null) {
                    JSONObject response;
                    try {
                        response = new JSONObject(s);
                        JSONArray services = response.getJSONArray("data");
                        if (services.length() > 0) {
                            event.mOk = true;
                            event.mData = services;
                        } else {
                            event.mOk = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
                EventBus.getDefault().post(event);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                EventOverviewDetailFinished event = new EventOverviewDetailFinished();
                event.mOk = false;
                EventBus.getDefault().post(event);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, RETRIES, 1.0f));
        TapClicksApp.getInstance().addToRequestQueue(request);
    }

}
