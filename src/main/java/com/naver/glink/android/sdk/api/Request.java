/*
 * Builds a Volley string request for a path under the cafe, sends it on one app-wide queue, and
 * turns the JSON body into the typed response by reflection. The URL is the server setting, then
 * "cafes/<cafe id>", then the path. GET puts the params in the query string, while other methods
 * send them as the form body through getParams. Each request carries the login token as a bearer
 * header when one exists. Answers with success=false, HTTP errors and bodies that cannot be parsed
 * all go to onFailure, and any progress dialog is dismissed before either callback runs.
 */
package com.naver.glink.android.sdk.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A request to the cafe server at the glink_server_url setting; its JSON answer becomes a T. */
public class Request<T extends Response> {
  /**
   * Created lazily from the application context on first use and shared by every request, the
   * photo gallery's image loads included.
   */
  private static RequestQueue queue;

  private final int method;
  private final String path;
  private final Map<String, String> params;
  private final Class<T> type;

  Request(int method, String path, Map<String, String> params, Class<T> type) {
    this.method = method;
    this.path = path;
    this.params = params;
    this.type = type;
  }

  /** Added to the web view's user agent, so that the server knows the SDK's pages. */
  public static String getExtraUserAgent() {
    return " GlinkSDK/" + Glink.VERSION;
  }

  /**
   * The method argument, not the field, decides whether params go in the query, and execute passes
   * the field. For example, cafe id 12 with path /articles/5 and option=sdk gives
   * <server>/cafes/12/articles/5?option=sdk.
   */
  public String getUrl(Context context, int method) {
    Uri.Builder url = Uri.parse(context.getString(R.string.glink_server_url)).buildUpon()
        .appendEncodedPath("cafes/" + Glink.getCafeId() + path);
    if (method == com.android.volley.Request.Method.GET) {
      for (Map.Entry<String, String> param : params.entrySet()) {
        url.appendQueryParameter(param.getKey(), param.getValue());
      }
    }
    return url.build().toString();
  }

  public Map<String, String> getHeaders(Context context) {
    Map<String, String> headers = new HashMap<>();
    // When the login has no token, no Authorization header is sent at all.
    String token = OAuthLogin.getInstance().getAccessToken(context);
    if (token != null) {
      headers.put("Authorization", "Bearer " + token);
    }
    return headers;
  }

  public void execute(final Context context, final RequestListener<T> listener) {
    // Shown before the request is queued, so both callbacks below must dismiss it.
    final ProgressDialog progress = listener.showProgress
        ? ProgressDialog.show(context, null, context.getString(R.string.loading)) : null;
    StringRequest request = new StringRequest(method, getUrl(context, method), body -> {
      dismiss(progress);
      try {
        T response = parse(new JSONObject(body), type);
        // A well-formed answer can still report failure; it goes to onFailure with a null network
        // error.
        if (response.success) {
          listener.onSuccess(response);
        } else {
          listener.onFailure(response, null);
        }
      } catch (JSONException | ReflectiveOperationException e) {
        // Bad JSON, or a response type that reflection cannot build or fill, is reported as a
        // ParseError with a null response.
        listener.onFailure(null, new ParseError(e));
      }
    }, error -> {
      dismiss(progress);
      T response = null;
      try {
        // An error that has an HTTP answer may carry the server's JSON error body. It is parsed so
        // that onFailure gets the server's message as well.
        if (error.networkResponse != null) {
          response = parse(new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)), type);
        }
      } catch (JSONException | ReflectiveOperationException ignored) {
        // no answer from the cafe server: the network error alone is reported
      }
      listener.onFailure(response, error);
    }) {
      @Override
      public Map<String, String> getHeaders() {
        // Volley asks for headers when it sends, so the token current at that moment is used.
        return Request.this.getHeaders(context);
      }

      @Override
      protected Map<String, String> getParams() {
        return params;
      }
    };
    // Answers are never cached, so each call reaches the server.
    request.setShouldCache(false);
    getQueue(context).add(request);
  }

  public static RequestQueue getQueue(Context context) {
    if (queue == null) {
      queue = Volley.newRequestQueue(context.getApplicationContext());
    }
    return queue;
  }

  private static void dismiss(ProgressDialog progress) {
    if (progress != null && progress.isShowing()) {
      progress.dismiss();
    }
  }

  /** Sets each public field of a new M from the JSON value of its name; returnValue keeps JSON text. */
  static <M> M parse(JSONObject json, Class<M> type) throws JSONException, ReflectiveOperationException {
    // Needs a no-argument constructor that reflection can reach; each response class here has the
    // default one.
    M model = type.getDeclaredConstructor().newInstance();
    // getFields lists public fields including inherited ones, so a subclass also gets success,
    // returnValue and error.
    for (Field field : type.getFields()) {
      String name = field.getName();
      // A missing key and a JSON null both leave the field at its default.
      if (json.isNull(name)) {
        continue;
      }
      if (field.getType() == String.class) {
        // toString keeps nested arrays and objects as JSON text. For example, a returnValue of
        // [{"id":5,"subject":"Hi"}] stays a string for the tabs to parse.
        field.set(model, json.get(name).toString());
      } else if (field.getType() == boolean.class) {
        field.setBoolean(model, json.getBoolean(name));
      } else if (field.getType() == int.class) {
        field.setInt(model, json.getInt(name));
      } else {
        // Every other type is read as a nested object, as for Response.Error. A field of another
        // primitive or a collection type therefore throws JSONException, and the whole answer
        // becomes a ParseError.
        field.set(model, parse(json.getJSONObject(name), field.getType()));
      }
    }
    return model;
  }
}
