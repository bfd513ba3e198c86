// Stand-in for the host's SIP servlet container: SIP requests over UDP on 127.0.0.1 (JAIN SIP does the SIP),
// handed to the SIP servlets of WEB-INF/sip.xml by its servlet mappings (the conditions and, equal on
// request.method and request.uri.user). Requests and responses offer only what the servlets call.
package host;

import com.bea.wcp.profile.ProfileListener;

import gov.nist.javax.sip.header.ExtensionHeaderImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.sip.Address;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SipContainer extends AbstractLifeCycle implements SipListener {
  private static final Logger logger = Logger.getLogger(SipContainer.class.getName());
  private final WebAppContext webapp;
  private final int port;
  private final Map<String, SipServlet> servlets = new HashMap<String, SipServlet>();
  private final List<Element> mappings = new ArrayList<Element>();
  private final Set<String> listenerClasses = new HashSet<String>();
  private SipStack stack;
  private SipProvider provider;
  private MessageFactory messageFactory;
  private HeaderFactory headerFactory;

  public SipContainer(WebAppContext webapp, int port) {
    this.webapp = webapp;
    this.port = port;
  }

  /** The servlet as the ProfileListener that sip.xml declares it to be, else null. */
  ProfileListener listener(Servlet servlet) {
    return servlet != null && listenerClasses.contains(servlet.getClass().getName()) ? (ProfileListener) servlet : null;
  }

  protected void doStart() throws Exception {
    ServletContext context = webapp.getServletContext();
    DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
    parser.setNamespaceAware(true);
    Element sipApp = parser.newDocumentBuilder().parse(context.getResourceAsStream("/WEB-INF/sip.xml")).getDocumentElement();
    // Listener classes are only recorded, to pick out servlets that get profile notifications;
    // unlike a real SIP container, none of them is instantiated or called on container events.
    for (Element listener : elements(sipApp, "listener-class")) {
      listenerClasses.add(listener.getTextContent().trim());
    }
    for (Element servlet : elements(sipApp, "servlet")) {
      String name = text(servlet, "servlet-name");
      SipServlet instance = (SipServlet) webapp.getClassLoader().loadClass(text(servlet, "servlet-class")).newInstance();
      instance.init(new ServletConfig() {
        public String getServletName() { return name; }
        public ServletContext getServletContext() { return context; }
        // Init parameters declared in sip.xml are not passed on: every name gives null, where a
        // real container returns the declared value.
        public String getInitParameter(String param) { return null; }
        public java.util.Enumeration<String> getInitParameterNames() { return java.util.Collections.emptyEnumeration(); }
      });
      servlets.put(name, instance);
    }
    mappings.addAll(elements(sipApp, "servlet-mapping"));

    SipFactory factory = SipFactory.getInstance();
    factory.setPathName("gov.nist");
    Properties properties = new Properties();
    properties.setProperty("javax.sip.STACK_NAME", "sip-container-" + port);
    stack = factory.createSipStack(properties);
    provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
    provider.addSipListener(this);
    messageFactory = factory.createMessageFactory();
    headerFactory = factory.createHeaderFactory();
    logger.info("SIP container listening on 127.0.0.1:" + port + "/udp, servlets " + servlets.keySet());
  }

  protected void doStop() throws Exception {
    stack.stop();
    for (SipServlet servlet : servlets.values()) {
      servlet.destroy();
    }
    servlets.clear();
    mappings.clear();
    listenerClasses.clear();
  }

  public void processRequest(RequestEvent event) {
    Request request = event.getRequest();
    String name = null;
    for (Element mapping : mappings) {
      if (matches(elements(mapping, "pattern").get(0), request)) {
        name = text(mapping, "servlet-name");
        break;
      }
    }
    try {
      if (name == null) {
        provider.sendResponse(messageFactory.createResponse(Response.NOT_FOUND, request));
        return;
      }
      SipServlet servlet = servlets.get(name);
      HssProfileService.CALLER.set(listener(servlet));
      servlet.service(servletRequest(request), null);
    } catch (Exception e) {
      logger.warn("SIP servlet " + name + " failed on " + request.getMethod() + ": " + e);
    } finally {
      HssProfileService.CALLER.remove();
    }
  }

  // The conditions that sip.xml uses: a pattern or an and holds conditions that must all hold
  private boolean matches(Element condition, Request request) {
    switch (condition.getLocalName()) {
      case "pattern":
      case "and":
        for (Node child = condition.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Element && !matches((Element) child, request)) {
            return false;
          }
        }
        return true;
      case "equal":
        // Comparison is always exact; the ignore-case attribute that sip.xml may set on equal is
        // not read.
        return text(condition, "value").equals(variable(text(condition, "var"), request));
      // Only pattern, and and equal are known here: or, not, exists, contains and subdomain-of,
      // which the SIP servlet specification also defines, never match.
      default:
        return false;
    }
  }

  private static String variable(String name, Request request) {
    switch (name) {
      case "request.method": return request.getMethod();
      case "request.uri.user": return ((SipURI) request.getRequestURI()).getUser();
      // Only two variables are known; any other, such as request.from.uri, gives null, so an equal
      // on it never matches.
      default: return null;
    }
  }

  private SipServletRequest servletRequest(Request request) {
    AtomicBoolean finalSent = new AtomicBoolean();
    SipApplicationSession session = SipFactoryStandIn.createApplicationSession();
    String to = ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().toString();
    Address toAddress = SipFactoryStandIn.proxy(Address.class,
        (self, method, args) -> SipFactoryStandIn.objectMethod(self, method.getName(), args, to));
    return SipFactoryStandIn.proxy(SipServletRequest.class, (self, method, args) -> {
      switch (method.getName()) {
        case "getMethod": return request.getMethod();
        case "getTo": return toAddress;
        case "getExpires": return request.getExpires() == null ? -1 : request.getExpires().getExpires();
        case "getHeader": return headerValue(request.getHeader((String) args[0]));
        case "getApplicationSession": return session;
        case "createResponse":
          if (finalSent.get()) {
            throw new IllegalStateException("a final response was already sent");
          }
          return servletResponse(messageFactory.createResponse((Integer) args[0], request), finalSent);
        default: return SipFactoryStandIn.objectMethod(self, method.getName(), args, request.toString());
      }
    });
  }

  private SipServletResponse servletResponse(Response response, AtomicBoolean finalSent) {
    return SipFactoryStandIn.proxy(SipServletResponse.class, (self, method, args) -> {
      switch (method.getName()) {
        case "setExpires":
          response.setHeader(headerFactory.createExpiresHeader((Integer) args[0]));
          return null;
        case "setHeader":
          // the value goes out as the servlet gives it; a header of the servlet's own is not parsed
          ExtensionHeaderImpl header = new ExtensionHeaderImpl((String) args[0]);
          header.setValue((String) args[1]);
          response.setHeader(header);
          return null;
        case "send":
          if (response.getStatusCode() >= 200 && finalSent.getAndSet(true)) {
            throw new IllegalStateException("a final response was already sent");
          }
          provider.sendResponse(response);
          return null;
        default: return SipFactoryStandIn.objectMethod(self, method.getName(), args, response.toString());
      }
    });
  }

  private static String headerValue(Header header) {
    if (header == null) {
      return null;
    }
    String line = header.toString();
    return line.substring(line.indexOf(':') + 1).trim();
  }

  private static List<Element> elements(Element parent, String name) {
    List<Element> list = new ArrayList<Element>();
    NodeList nodes = parent.getElementsByTagNameNS("*", name);
    for (int i = 0; i < nodes.getLength(); i++) {
      list.add((Element) nodes.item(i));
    }
    return list;
  }

  private static String text(Element parent, String name) {
    return elements(parent, name).get(0).getTextContent().trim();
  }

  public void processResponse(ResponseEvent event) {
  }

  public void processTimeout(TimeoutEvent event) {
  }

  public void processIOException(IOExceptionEvent event) {
  }

  public void processTransactionTerminated(TransactionTerminatedEvent event) {
  }

  public void processDialogTerminated(DialogTerminatedEvent event) {
  }
}
