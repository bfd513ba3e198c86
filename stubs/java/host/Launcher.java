// Stand-in for the host application server: runs the application (src/main/webapp and the compiled
// classes) in embedded Jetty, with the HSS stand-in as its ProfileService and a stand-in SipFactory.
// Settings (system properties): http.port (8080), hss.data (stubs/hss-data.xml); it listens on 127.0.0.1.
package host;

import java.io.File;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

public class Launcher {

  public static void main(String[] args) throws Exception {
    Server server = start(Integer.getInteger("http.port", 8080), System.getProperty("hss.data", "stubs/hss-data.xml"));
    System.out.println("Open http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
    server.join();
  }

  public static Server start(int httpPort, String dataFile) throws Exception {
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
    server.setHandler(webapp);
    server.start();
    return server;
  }
}
