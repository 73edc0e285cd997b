package com.eltevan.tech.legoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part: mvn test -Dtest=UnityHostExample -Dlogin=URL [-Dcookie=NAME=VALUE]
 * [-Dget=URL] [-Dpost=URL -Dargs=name,value,...]. Every answer is printed by the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  @Test
  public void run() throws InterruptedException {
    // The plugin starts the sign-in screen from this activity, so it must be set before LoadURL.
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    WebViewPlugin plugin = new WebViewPlugin();
    plugin.Init("LoginManager");
    plugin.LoadURL(System.getProperty("login"));
    Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

    // The web view loads no page here, so play the sign-in page: set its cookie and go on to
    // the portal, or let the player tap "back".
    String cookie = System.getProperty("cookie");
    if (cookie != null) {
      CookieJar.getInstance().getCookieManager().setCookie(WebViewPlugin.LEGO_DOMAIN_URL, cookie);
      WebView web = CookieJar.getInstance().getWebView();
      shadowOf(web).getWebViewClient().onPageStarted(web, WebViewPlugin.LEGO_DOMAIN_URL + "/", null);
    } else {
      // View id 1 is the "back" button, which quits the sign-in.
      login.findViewById(1).performClick();
    }
    // The result, loginComplete or loginQuit, reaches the game only on this call.
    plugin.NotifyResume();

    if (System.getProperty("get") != null) {
      plugin.HttpGet(System.getProperty("get"));
      awaitTwoMoreMessages();
    }
    if (System.getProperty("post") != null) {
      String args = System.getProperty("args");
      plugin.HttpPost(System.getProperty("post"), args == null ? new String[0] : args.split(","));
      awaitTwoMoreMessages();
    }
  }

  /**
   * Each request answers with two messages: a status such as responseSuccess, then the body. After
   * 5 seconds the run simply ends without failing.
   */
  private static void awaitTwoMoreMessages() throws InterruptedException {
    int count = UnityPlayer.messages.size() + 2;
    long end = System.currentTimeMillis() + 5000;
    while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < end) {
      // Answers are posted to the main looper and arrive only when it runs.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
