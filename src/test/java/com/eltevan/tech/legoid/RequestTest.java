/*
 * Runs a local HTTP server on a free port that records each request as one line in `seen` and
 * always replies with the same two-line body. Each test calls WebViewPlugin the way the game does,
 * then waits for two Unity messages (an outcome, then a body or reason) and checks them, and
 * sometimes the recorded request. The static message list and the plugin are reset before each
 * test, and the `release` latch holds `/held` requests until a test or teardown lets them go.
 */
package com.eltevan.tech.legoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GET, POST and cancel, against a local HTTP server, through WebViewPlugin as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
  private HttpServer server;
  private String base;
  /**
   * Filled on the server's threads and read by the tests; being a blocking queue lets a test wait
   * for a request with a timeout.
   */
  private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
  /**
   * Counted down both in a test and in `stop`, so a `/held` handler never sits out its full
   * 10-second wait after the test is done.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private WebViewPlugin plugin;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The list is static and outlives each test; clearing it means `answers(count)` counts only
    // this test's messages.
    UnityPlayer.messages.clear();
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = new WebViewPlugin();
    plugin.Init("LoginManager");
    // The GET and POST tests expect this value to arrive in the Cookie header of requests sent to
    // the local server.
    CookieManager.getInstance().setCookie(WebViewPlugin.LEGO_DOMAIN_URL, "L.S=abc");
  }

  @After
  public void stop() {
    release.countDown();
    server.stop(0);
  }

  // Records "METHOD path cookie body"; /missing is a 404 and /held waits for release.
  private void answer(HttpExchange exchange) throws java.io.IOException {
    // A GET has no body, so its recorded line ends in a bare space, as in "GET /page L.S=abc ".
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String path = exchange.getRequestURI().getPath();
    seen.add(exchange.getRequestMethod() + " " + path + " "
        + exchange.getRequestHeaders().getFirst("cookie") + " " + body);
    try {
      if (path.equals("/held"))
        release.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    byte[] reply = "first\nsecond\n".getBytes(StandardCharsets.UTF_8);
    // `/missing` gets a 404 but the same body, and the test expects that to reach the game as
    // success with an empty body.
    exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
    exchange.getResponseBody().write(reply);
    exchange.close();
  }

  // The game's answers, without the receiver's prefix, once `count` have arrived (bounded).
  private List<String> answers(int count) throws InterruptedException {
    // Bounded at 10 seconds: if fewer messages arrive, whatever came is returned and the assertion
    // fails instead of hanging.
    long end = System.currentTimeMillis() + 10000;
    while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < end) {
      // Runs tasks queued on the main looper, so any answer the plugin posts there is delivered.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    List<String> answers = new ArrayList<>();
    for (String message : UnityPlayer.messages)
      answers.add(message.replace("LoginManager.CallFromJS: ", ""));
    return answers;
  }

  @Test
  public void getSendsTheCookieAndAnswersTheJoinedBody() throws Exception {
    plugin.HttpGet(base + "/page");
    // The reply "first\nsecond\n" is expected back with its line breaks dropped, as "firstsecond".
    assertEquals(Arrays.asList("responseSuccess", "firstsecond"), answers(2));
    assertEquals("GET /page L.S=abc ", seen.poll());
  }

  @Test
  public void getOfAMissingPageAnswersAnEmptyBody() throws Exception {
    plugin.HttpGet(base + "/missing");
    assertEquals(Arrays.asList("responseSuccess", ""), answers(2));
  }

  @Test
  public void aRefusedConnectionAnswersFailure() throws Exception {
    int port;
    // Binding to port 0 and closing right away gives a port with no listener, so the connection is
    // refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    plugin.HttpGet("http://127.0.0.1:" + port + "/page");
    List<String> answers = answers(2);
    assertEquals("responseFail", answers.get(0));
    assertTrue(answers.get(1), answers.get(1).startsWith("connection failure: "));
  }

  @Test
  public void postSendsItsPairsFormEncodedWithTheCookie() throws Exception {
    plugin.HttpPost(base + "/form",
        new String[] {"name", "Ann Lee", "team", "a&b", "city", "\u6771\u4eac"});
    assertEquals(Arrays.asList("responseSuccess", "firstsecond"), answers(2));
    assertEquals("POST /form L.S=abc name=Ann+Lee&team=a%26b&city=%E6%9D%B1%E4%BA%AC", seen.poll());
  }

  @Test
  public void cancelRequestCancelsAHeldGet() throws Exception {
    plugin.HttpGet(base + "/held");
    // Waits until the server has the request, so the cancel hits a request that is still in
    // flight.
    seen.poll(10, TimeUnit.SECONDS);
    plugin.cancelRequest();
    // Once released, the server does reply, but the game must still get the cancellation.
    release.countDown();
    assertEquals(Arrays.asList("responseFail", "request cancelled"), answers(2));
  }
}
