/*
 * Tests sign-in and quitting. `LoadURL` on the plugin starts LoginActivity from Unity's current
 * activity, and each test builds that activity from the captured intent. The shadow WebView loads
 * nothing, so tests set cookies in CookieJar's manager and call its WebViewClient's
 * `onPageStarted` themselves. They then check whether the screen finishes and which single message
 * `NotifyResume` sends to Unity. The static message list and the CookieJar singleton are shared
 * between tests, so both are reset before each one.
 */
package com.eltevan.tech.legoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in and quitting, driven through WebViewPlugin as the game drives it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  private static final String START = "http://login.example/start";
  private WebViewPlugin plugin;

  @Before
  public void initPlugin() {
    UnityPlayer.messages.clear();
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = new WebViewPlugin();
    plugin.Init("LoginManager");
    // The jar outlives each test's environment: start every test signed out.
    CookieJar.getInstance().getCookieManager().removeAllCookies(null);
  }

  /**
   * Relies on `currentActivity` being set in `initPlugin`, since the sign-in intent is taken from
   * that activity.
   */
  private LoginActivity openLogin() {
    plugin.LoadURL(START);
    Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
    return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
  }

  private void pageStarted(String url) {
    WebView web = CookieJar.getInstance().getWebView();
    // Calls the client's callback directly, as a real page load would, with no favicon.
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
  }

  @Test
  public void loadUrlOpensTheSignInScreenOnce() {
    plugin.LoadURL(START);
    Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(START, intent.getStringExtra(LoginActivity.WEBVIEW_URL));
    assertEquals("LoginManager", intent.getStringExtra(LoginActivity.WEBVIEW_GAMEOBJECT));

    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    WebView web = CookieJar.getInstance().getWebView();
    assertEquals(START, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    // The screen's button with id 1 is labelled "back"; other tests click it to quit.
    assertEquals("back", ((Button) login.findViewById(1)).getText().toString());

    // With the sign-in screen already open, a second `LoadURL` must start no activity.
    plugin.LoadURL("http://login.example/other");
    assertNull(shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
  }

  @Test
  public void anAuthCookieCompletesTheSignInOnce() {
    // Either cookie name must count as signed in, and each run starts from no cookies and an empty
    // message list.
    for (String name : Arrays.asList(".ASPXAUTH", "L.S")) {
      UnityPlayer.messages.clear();
      CookieJar.getInstance().getCookieManager().removeAllCookies(null);
      LoginActivity login = openLogin();
      CookieJar.getInstance().getCookieManager().setCookie(WebViewPlugin.LEGO_DOMAIN_URL, name + "=abc");
      pageStarted("http://brickportal.example/home");
      assertTrue(name, login.isFinishing());

      // Two resumes after one sign-in must yield exactly one "loginComplete".
      plugin.NotifyResume();
      plugin.NotifyResume();
      assertEquals(Collections.singletonList("LoginManager.CallFromJS: loginComplete"), UnityPlayer.messages);
    }
  }

  @Test
  public void pagesWithoutSignInLeaveTheScreenOpen() {
    LoginActivity login = openLogin();
    CookieJar.getInstance().getCookieManager().setCookie(WebViewPlugin.LEGO_DOMAIN_URL, ".ASPXAUTH=abc");
    // With an auth cookie set, neither the start page nor an https portal page may finish the
    // screen.
    pageStarted(START);
    pageStarted("https://brickportal.example/secure");
    assertFalse(login.isFinishing());

    CookieJar.getInstance().getCookieManager().removeAllCookies(null);
    // A cookie of any other name must not count as signed in.
    CookieJar.getInstance().getCookieManager().setCookie(WebViewPlugin.LEGO_DOMAIN_URL, "other=1");
    pageStarted("http://brickportal.example/home");
    assertFalse(login.isFinishing());

    // While the screen stays open, resuming sends the game nothing.
    plugin.NotifyResume();
    assertTrue(UnityPlayer.messages.isEmpty());
  }

  @Test
  public void theBackButtonAndTheBackKeyQuit() {
    LoginActivity login = openLogin();
    login.findViewById(1).performClick();
    assertTrue(login.isFinishing());
    // Resuming here takes up the first quit before the screen is reopened.
    plugin.NotifyResume();

    login = openLogin();
    // Both the down and the up event are sent, like a real key press.
    login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(login.isFinishing());
    // Two resumes add only one message, so the list ends with one "loginQuit" for each quit.
    plugin.NotifyResume();
    plugin.NotifyResume();
    assertEquals(Arrays.asList("LoginManager.CallFromJS: loginQuit", "LoginManager.CallFromJS: loginQuit"),
        UnityPlayer.messages);
  }
}
