/*
 * Bridges Unity calls to a login screen and to HTTP requests, and sends the results back to a
 * Unity game object as CallFromJS messages. Init records the target game object and creates the
 * CookieJar. LoadURL opens LoginActivity for one pending URL at a time, and NotifyResume checks
 * the CookieJar flags to send loginComplete or loginQuit and then clears the pending URL. HttpGet
 * and HttpPost start handler tasks on the UI thread; these call back through the notify methods,
 * each of which sends a status message followed by a detail message.
 */
package com.eltevan.tech.legoid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WebViewPlugin implements IAsyncCaller {
  private LegoHTTPGetHandler mLegoHTTPGetHandler;
  private LegoHTTPPostHandler mLegoHTTPPostHandler;
  private String mGameObject;
  /**
   * Non-null while a login started by LoadURL is unresolved; NotifyResume sets it back to null
   * once the outcome has been sent.
   */
  private String mUrl = null;
  public static int      TIME_OUT_CONNECTION = 60000; // milliseconds
  public static int      TIME_OUT_SOCKET     = 60000; // milliseconds
  public static String   LEGO_DOMAIN_URL     = "http://brickportal.example";

	public void Init(String gameObject) {
		mGameObject = gameObject;
    mUrl = null;
    CookieJar.createInstance (UnityPlayer.currentActivity);
	}

	public void Destroy() {
  }

	public void LoadURL(final String url) {

    // Only one login runs at a time; a second URL is logged and dropped, not queued.
    if (mUrl != null) {
      Log.w ("4t2", "not loading " + url + ", still handling " + mUrl);
    }

    else {
      mUrl = url;
      // Cleared before the activity opens, so a completion flag left from an earlier attempt is
      // not read as this attempt's result.
      CookieJar.getInstance().clearLoginComplete();
      Log.i ("4t2", "Starting activity with " + mUrl + " and " + mGameObject);

      final Activity a = UnityPlayer.currentActivity;

      // The login page runs in its own activity; its outcome is checked in NotifyResume.
      Intent intent = new Intent(a, LoginActivity.class);
      intent.putExtra(LoginActivity.WEBVIEW_URL, url);
      intent.putExtra(LoginActivity.WEBVIEW_GAMEOBJECT, mGameObject);

      a.startActivity(intent);
    }
	}

	public void EvaluateJS(String js) {
	}

	public void SetMargins(int left, int top, int right, int bottom) {
  }

	public void SetVisibility(boolean visible) {
  }

  public void NotifyResume () {
    if (mUrl != null) {
      Log.i("4t2", "Notify Resume");

      if ((CookieJar.getInstance() != null) && CookieJar.getInstance().isLoginComplete()) {
        Log.i("4t2", "Login is complete!");
        UnitySendMessage ("loginComplete");

        // don't handle this again
        mUrl = null;
      }

      else {
        // With neither flag set, mUrl stays set, so a later NotifyResume checks again.
        Log.w("4t2", "Login is NOT complete!");

        if (CookieJar.getInstance().mUserQuit) {
          // Reset so that the next login attempt does not start out marked as quit.
          CookieJar.getInstance().mUserQuit = false;
          UnitySendMessage("loginQuit");

          // don't handle this again
          mUrl = null;
        }
      }
    }
  }

  private void UnitySendMessage (String s) {
    // Every message goes to the same method, so the receiver tells messages apart only by their
    // text; HTTP results arrive as two calls, status first, then payload.
    UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", s);
  }

  public void HttpGet(final String url) {
		final Activity a = UnityPlayer.currentActivity;
		final WebViewPlugin plugin = this;

		a.runOnUiThread(new Runnable() {
			public void run() {
				Log.i ("4t2", "HttpGet: url[" + url + "]");
        // Started from the UI thread because AsyncTask.execute must be called there.
        mLegoHTTPGetHandler = new LegoHTTPGetHandler (plugin, a, url, new ArrayList<NameValuePair>());
        mLegoHTTPGetHandler.execute ();
			}
		});
	}

	public void HttpPost(final String url, final String[] args) {
    final Activity a = UnityPlayer.currentActivity;
		final WebViewPlugin plugin = this;

		a.runOnUiThread(new Runnable() {
			public void run() {
        Log.i("4t2", "HttpPost: url[" + url + "] args[" + args + "]");

        List<NameValuePair> postArgs = new ArrayList<>();

        // args must hold alternating names and values; for example {"id","7","name","x"} gives
        // id=7 and name=x. With an odd length, args[i + 1] runs past the end.
        for (int i = 0; i < args.length; i = i + 2) {
          postArgs.add(new BasicNameValuePair(args[i], args[i + 1]));
        }

        // The field keeps only the newest task, so cancelRequest reaches only the most recent
        // POST.
        mLegoHTTPPostHandler = new LegoHTTPPostHandler(plugin, a, url, postArgs);
        mLegoHTTPPostHandler.execute();
      }
    });
  }

  /* Protocol */
  @Override
  public void executeRequest() {
  }

  @Override
  public void notifyCallerOnPostExecute(String result) {
    UnitySendMessage("responseSuccess");
    UnitySendMessage(result);
  }

  @Override
  public void notifyCallerOnConnectionFailure(ConnectionErrors error, String message) {
    UnitySendMessage("responseFail");
    UnitySendMessage("connection failure: " + message);
  }

  @Override
  public void notifyCallerOnRequestCancelled() {
    UnitySendMessage("responseFail");
    UnitySendMessage("request cancelled");
  }

  @Override
  public void cancelRequest() {
    // Only tasks that are still pending or running are cancelled; cancel(true) also interrupts the
    // worker thread, and the post handler then reports through notifyCallerOnRequestCancelled.
    if (mLegoHTTPGetHandler != null) {
      if ((mLegoHTTPGetHandler.getStatus() == AsyncTask.Status.RUNNING)
              || (mLegoHTTPGetHandler.getStatus() == AsyncTask.Status.PENDING)) {
        mLegoHTTPGetHandler.cancel(true);
      }
    }

    if (mLegoHTTPPostHandler != null) {
      if ((mLegoHTTPPostHandler.getStatus() == AsyncTask.Status.RUNNING)
              || (mLegoHTTPPostHandler.getStatus() == AsyncTask.Status.PENDING)) {
        mLegoHTTPPostHandler.cancel(true);
      }
    }
  }
}
