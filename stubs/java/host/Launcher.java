// Stand-in for the host application server: runs the application (src/main/webapp and the compiled
// classes) in embedded Jetty, with the HSS stand-in as its ProfileService and a stand-in SipFactory.
// Starts the SIP container stand-in too. Settings (system properties): http.port (8080), sip.port (5060),
// hss.data (stubs/hss-data.xml); it listens on 127.0.0.1.
package host;

import java.io.File;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

public class Launcher {

  public static void main(String[] args) throws Exception {
    Server server = start(Integer.getInteger("http.port", 8080), Integer.getInteger("sip.port", 5060),
        System.getProperty("hss.data", "stubs/hss-data.xml"));
    System.out.println("Open http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
    server.join();
  }

  public static Server start(int httpPort, int sipPort, String dataFile) throws Exception {
    Server server = new Server();
    ServerConnector http = new ServerConnector(server);
    http.setHost("127.0.0.1");
    http.setPort(httpPort);
    server.addConnector(http);

    Configuration.ClassList.setServerDefault(server)
        .addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.setParentLoaderPriority(true);
    webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
    // What the host puts into the ServletContext before the servlets start
    webapp.setAttribute("com.bea.wcp.profile.ProfileService", new HssProfileService(new File(dataFile)));
    webapp.setAttribute("javax.servlet.sip.SipFactory", SipFactoryStandIn.create());
    SipContainer sip = new SipContainer(webapp, sipPort);
    // An HTTP servlet that sip.xml declares a ProfileListener is told of the changes it subscribed to
    webapp.setServletHandler(new ServletHandler() {
      public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {
        ServletHolder holder = (ServletHolder) baseRequest.getUserIdentityScope();
        Servlet servlet = holder == null ? null : holder.getServlet();
        if (servlet instanceof ServletHolder.Wrapper) {
          servlet = ((ServletHolder.Wrapper) servlet).getWrapped();
        }
        HssProfileService.CALLER.set(sip.listener(servlet));
        try {
          super.doHandle(target, baseRequest, request, response);
        } finally {
          HssProfileService.CALLER.remove();
        }
      }
    });
    server.setHandler(webapp);
    server.addBean(sip);
    server.start();
    return server;
  }
}
