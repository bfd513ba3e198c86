/*
 * Runs the application end to end in the host from Launcher.start: HTTP forms go to the udr,
 * profile, pur and snr servlets, and SIP MESSAGE requests go over loopback UDP to the SIP
 * servlets, all backed by stubs/hss-data.xml. Checks read the redirected page, lines caught by a
 * root log4j appender and captured standard output. Host, log and output are static and shared, so
 * ServiceData and subscriptions one test leaves behind stay for the next.
 */
package com.bea.iot.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Launcher;

/** The jobs end to end, through the application running on the stand-in host. */
public class JobsTest {
  /**
   * Each event from any logger as "loggerName: message"; server threads add to it, so it is only
   * touched while holding its own lock.
   */
  private static final List<String> log = new ArrayList<String>();
  private static final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
  private static PrintStream realStdout;
  private static Server server;
  private static String base;
  private static int sipPort;

  @BeforeClass
  public static void startHost() throws Exception {
    Logger.getRootLogger().addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        synchronized (log) {
          log.add(event.getLoggerName() + ": " + event.getRenderedMessage());
        }
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    });
    realStdout = System.out;
    // Standard output goes to the buffer until stopHost restores it, so the tests can see what the
    // application prints.
    System.setOut(new PrintStream(stdout, true));
    try (DatagramSocket free = new DatagramSocket(0)) {
      // Binding port 0 lets the OS pick a free UDP port; the socket is closed before the SIP
      // container binds the same number.
      sipPort = free.getLocalPort();
    }
    server = Launcher.start(0, sipPort, "stubs/hss-data.xml");
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stopHost() throws Exception {
    server.stop();
    System.setOut(realStdout);
  }

  @Before
  public void newBrowserSession() {
    // A new default cookie manager per test means no cookie, so no servlet session, carries over
    // between tests.
    CookieHandler.setDefault(new CookieManager());
  }

  /** Sends the form to the servlet and gives the results part of the page it redirects to. */
  private static String submit(String servlet, String... params) throws Exception {
    // The params are name/value pairs, so their count must be even; only the values are
    // URL-encoded.
    StringBuilder query = new StringBuilder("nextPage=index.jsp&serviceIndication=IOTService&serverName=sip:as.example.com");
    for (int i = 0; i < params.length; i += 2) {
      query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    // HttpURLConnection follows the redirect by default, so the stream read is the nextPage the
    // servlet sends the browser to.
    HttpURLConnection http = (HttpURLConnection) new URL(base + "/" + servlet + "?" + query).openConnection();
    try (InputStream in = http.getInputStream()) {
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0; ) {
        page.write(b);
      }
      String text = page.toString("UTF-8");
      // A page without the Results heading makes indexOf give -1 and substring throw, failing the
      // test.
      return text.substring(text.indexOf("<h2>Results"));
    }
  }

  /** Sends a MESSAGE with Expires 3600 and Subject 0 for the user, and gives the answer. */
  private static String sendMessage(String requestUser, String toUser) throws Exception {
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      socket.setSoTimeout(5000);
      // Via names this socket's port so the answer comes back here; nanoTime makes branch and
      // Call-ID differ, so each message is a new transaction.
      byte[] message = ("MESSAGE sip:" + requestUser + "@127.0.0.1:" + sipPort + " SIP/2.0\r\n"
          + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime() + "\r\n"
          + "Max-Forwards: 70\r\nFrom: <sip:tester@127.0.0.1>;tag=1\r\nTo: <" + toUser + ">\r\n"
          + "Call-ID: " + System.nanoTime() + "@127.0.0.1\r\nCSeq: 1 MESSAGE\r\n"
          + "Expires: 3600\r\nSubject: 0\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8");
      socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), sipPort));
      DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
      // Only one datagram is read, at most 4096 bytes, and receive gives up with a timeout after 5
      // seconds.
      socket.receive(answer);
      return new String(answer.getData(), 0, answer.getLength(), "UTF-8");
    }
  }

  /** How many log lines of the class hold the text. */
  private static int logged(Class<?> logger, String text) {
    int n = 0;
    synchronized (log) {
      for (String line : log) {
        n += line.startsWith(logger.getName() + ": ") && line.contains(text) ? 1 : 0;
      }
    }
    return n;
  }

  private static void awaitLogged(Class<?> logger, String text, int times) throws InterruptedException {
    // Polls up to 100 times at 50 ms, about 5 seconds, for lines written on other threads; the
    // final check wants exactly times, so extra lines fail too.
    for (int i = 0; i < 100 && logged(logger, text) < times; i++) {
      Thread.sleep(50);
    }
    assertEquals(text, times, logged(logger, text));
  }

  /**
   * Log and output are cleared first so later checks see only what this update caused; type 0 puts
   * ServiceData note=value into the user's RepositoryData.
   */
  private static void updateServiceData(String user, String value) throws Exception {
    synchronized (log) {
      log.clear();
    }
    stdout.reset();
    submit("pur", "userName", user, "requestType", "0", "domainType", "1", "serviceData", "note", "serviceValue", value);
  }

  @Test
  public void readsOneReferenceOfAUser() throws Exception {
    String page = submit("udr", "userName", "sip:alice@example.com", "requestType", "17", "domainType", "1");
    // Type 17 reads the MSISDN; the page shows the XML escaped and shows no diameterRc on success.
    assertTrue(page, page.contains("&lt;MSISDN&gt;15551230001&lt;/MSISDN&gt;"));
    assertFalse(page, page.contains("diameterRc"));

    page = submit("udr", "userName", "sip:nobody@example.com", "requestType", "0", "domainType", "1");
    // An unknown user shows the Diameter result code's name and number.
    assertTrue(page, page.contains("DIAMETER_ERROR_USER_UNKNOWN (5001)"));
  }

  @Test
  public void viewsTheProfile() throws Exception {
    String page = submit("profile", "userName", "sip:alice@example.com");
    assertTrue(page, page.contains("IOTRP") && page.contains("&lt;ServiceIndication&gt;IOTService"));
    assertTrue(page, page.contains("IOTSCSCF") && page.contains("sip:scscf.example.com"));
    assertTrue(page, page.contains("IOTIFC") && page.contains("&lt;ServerName&gt;sip:as.example.com"));
    assertTrue(page, page.contains("IOTLI") && page.contains("&lt;VLRNumber&gt;"));
  }

  @Test
  public void updatesAndRemovesServiceData() throws Exception {
    String page = submit("pur", "userName", "sip:alice@example.com", "requestType", "0", "domainType", "1",
        "serviceData", "size", "serviceValue", "big");
    assertTrue(page, page.contains("sipAsOutput") && page.contains("&lt;size&gt;big&lt;/size&gt;"));
    page = submit("udr", "userName", "sip:alice@example.com", "requestType", "0", "domainType", "1");
    // The read-back must match exactly, indentation included, with the new element as
    // ServiceData's only child.
    assertTrue(page, page.contains("&lt;ServiceData&gt;\n            &lt;size&gt;big&lt;/size&gt;\n        &lt;/ServiceData&gt;"));

    // An empty serviceData removes the whole ServiceData element while the ServiceIndication
    // stays.
    submit("pur", "userName", "sip:alice@example.com", "requestType", "0", "domainType", "1", "serviceData", "");
    page = submit("udr", "userName", "sip:alice@example.com", "requestType", "0", "domainType", "1");
    assertTrue(page, page.contains("&lt;ServiceIndication&gt;IOTService"));
    assertFalse(page, page.contains("ServiceData"));

    // bob's repository data has no ServiceData yet: the update adds it
    page = submit("pur", "userName", "sip:bob@example.com", "requestType", "0", "domainType", "1",
        "serviceData", "color", "serviceValue", "red");
    assertTrue(page, page.contains("&lt;ServiceData&gt;") && page.contains("&lt;color&gt;red&lt;/color&gt;"));

    // a next page on another site is not followed: the update goes back to the application's page
    HttpURLConnection http = (HttpURLConnection) new URL(base + "/pur?nextPage=http://example.org/"
        + "&userName=sip:bob@example.com&requestType=0&domainType=1&serviceData=").openConnection();
    http.setInstanceFollowRedirects(false);
    assertEquals(base + "/", http.getHeaderField("Location"));
  }

  @Test
  public void subscribingAnUnknownUserShowsTheResultCode() throws Exception {
    String page = submit("snr", "userName", "sip:nobody@example.com", "requestType", "0", "domainType", "1");
    assertTrue(page, page.contains("DIAMETER_ERROR_USER_UNKNOWN (5001)"));
  }

  @Test
  public void sipMessageSubscribesAndTheUpdateReachesSipSNRPNRServlet() throws Exception {
    String answer = sendMessage("sh", "sip:alice@example.com");
    // The 200 carries Expires 3500 for the 3600 asked; an unknown user in To gets 400.
    assertTrue(answer, answer.startsWith("SIP/2.0 200") && answer.contains("Expires: 3500"));
    answer = sendMessage("sh", "sip:nobody@example.com");
    assertTrue(answer, answer.startsWith("SIP/2.0 400"));

    updateServiceData("sip:alice@example.com", "one");
    // No waiting is needed: HssProfileService.putDocument calls the matching listeners before the
    // pur request finishes.
    assertTrue(logged(com.bea.iot.sh.snr.SipSNRPNRServlet.class, "The Profile is updated") >= 1);
  }

  @Test
  public void subscribeServletIsNotifiedOnceThenCancels() throws Exception {
    String answer = sendMessage("subscribe", "sip:alice@example.com");
    assertTrue(answer, answer.startsWith("SIP/2.0 200"));
    // Awaited because the three lines may be logged after the 200 has arrived.
    awaitLogged(com.bea.iot.sh.snr.SubscribeServlet.class, "ps.getDocumentSelector(): sh://<sip:alice@example.com>/", 3);

    updateServiceData("sip:alice@example.com", "two");
    assertTrue(stdout.toString(), stdout.toString().contains("State updated:") && stdout.toString().contains("<note>two</note>"));
    updateServiceData("sip:alice@example.com", "three");
    // The second update prints no state, as the subscription was cancelled after the first
    // notification.
    assertFalse(stdout.toString(), stdout.toString().contains("State updated:"));
  }

  @Test
  public void webSubscriptionIsNotifiedOnlyInShSNRServlet() throws Exception {
    // Subscriptions are matched by user and path, so bob's update reaches only this web
    // subscription: one ShSNRServlet line, none from SipSNRPNRServlet and nothing printed.
    submit("snr", "userName", "sip:bob@example.com", "requestType", "0", "domainType", "1");
    updateServiceData("sip:bob@example.com", "four");
    assertEquals(1, logged(com.bea.iot.sh.snr.ShSNRServlet.class, "State updated:"));
    assertEquals(0, logged(com.bea.iot.sh.snr.SipSNRPNRServlet.class, "The Profile is updated"));
    assertEquals("", stdout.toString());
  }
}
