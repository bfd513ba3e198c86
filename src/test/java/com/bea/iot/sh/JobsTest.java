package com.bea.iot.sh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Launcher;

/** The jobs end to end, through the application running on the stand-in host. */
public class JobsTest {
  private static Server server;
  private static String base;

  @BeforeClass
  public static void startHost() throws Exception {
    server = Launcher.start(0, "stubs/hss-data.xml");
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stopHost() throws Exception {
    server.stop();
  }

  @Before
  public void newBrowserSession() {
    CookieHandler.setDefault(new CookieManager());
  }

  /** Sends the form to the servlet and gives the results part of the page it redirects to. */
  private static String submit(String servlet, String... params) throws Exception {
    StringBuilder query = new StringBuilder("nextPage=index.jsp&serviceIndication=IOTService&serverName=sip:as.example.com");
    for (int i = 0; i < params.length; i += 2) {
      query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    HttpURLConnection http = (HttpURLConnection) new URL(base + "/" + servlet + "?" + query).openConnection();
    try (InputStream in = http.getInputStream()) {
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0; ) {
        page.write(b);
      }
      String text = page.toString("UTF-8");
      return text.substring(text.indexOf("<h2>Results"));
    }
  }

  @Test
  public void readsOneReferenceOfAUser() throws Exception {
    String page = submit("udr", "userName", "sip:alice@example.com", "requestType", "17", "domainType", "1");
    assertTrue(page, page.contains("&lt;MSISDN&gt;15551230001&lt;/MSISDN&gt;"));
    assertFalse(page, page.contains("diameterRc"));

    page = submit("udr", "userName", "sip:nobody@example.com", "requestType", "0", "domainType", "1");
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
    assertTrue(page, page.contains("&lt;ServiceData&gt;\n            &lt;size&gt;big&lt;/size&gt;\n        &lt;/ServiceData&gt;"));

    submit("pur", "userName", "sip:alice@example.com", "requestType", "0", "domainType", "1", "serviceData", "");
    page = submit("udr", "userName", "sip:alice@example.com", "requestType", "0", "domainType", "1");
    assertTrue(page, page.contains("&lt;ServiceIndication&gt;IOTService"));
    assertFalse(page, page.contains("ServiceData"));

    // bob's repository data has no ServiceData yet: the update adds it
    page = submit("pur", "userName", "sip:bob@example.com", "requestType", "0", "domainType", "1",
        "serviceData", "color", "serviceValue", "red");
    assertTrue(page, page.contains("&lt;ServiceData&gt;") && page.contains("&lt;color&gt;red&lt;/color&gt;"));
  }

  @Test
  public void subscribingAnUnknownUserShowsTheResultCode() throws Exception {
    String page = submit("snr", "userName", "sip:nobody@example.com", "requestType", "0", "domainType", "1");
    assertTrue(page, page.contains("DIAMETER_ERROR_USER_UNKNOWN (5001)"));
  }
}
