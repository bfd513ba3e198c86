// Stand-in for the HSS behind the host's Sh profile service: the Sh data of a few users, loaded from
// a plain XML data file (stubs/hss-data.xml) and kept in memory; the file is never written.
package host;

import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ProfileListener;
import com.bea.wcp.profile.ProfileService;
import com.bea.wcp.profile.ProfileSubscription;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.sip.SipApplicationSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HssProfileService implements ProfileService {
  /** The listener servlet whose request this thread runs, set by the containers: it gets the notifications. */
  static final ThreadLocal<ProfileListener> CALLER = new ThreadLocal<ProfileListener>();

  // user -> data reference path (what follows the user in a selector) -> Sh-Data document
  private final Map<String, Map<String, Document>> users = new HashMap<String, Map<String, Document>>();
  private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

  public HssProfileService(File dataFile) throws Exception {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    NodeList userList = builder.parse(dataFile).getElementsByTagName("user");
    for (int i = 0; i < userList.getLength(); i++) {
      Element user = (Element) userList.item(i);
      Map<String, Document> docs = new ConcurrentHashMap<String, Document>();
      NodeList dataList = user.getElementsByTagName("data");
      for (int j = 0; j < dataList.getLength(); j++) {
        Element data = (Element) dataList.item(j);
        Document doc = builder.newDocument();
        doc.appendChild(doc.importNode(data.getElementsByTagName("Sh-Data").item(0), true));
        removeBlankText(doc);
        docs.put(data.getAttribute("ref"), doc);
      }
      users.put(user.getAttribute("identity"), docs);
    }
  }

  /**
   * Reads from memory and gives a deep copy; the real service fetches the data from the HSS with a
   * Diameter Sh User-Data-Request.
   */
  public Document getDocument(String docSelector) throws ProfileException {
    Document doc = userData(docSelector).get(path(docSelector));
    if (doc == null) {
      throw failure(4100, "DIAMETER_USER_DATA_NOT_AVAILABLE", docSelector);
    }
    return (Document) doc.cloneNode(true);
  }

  /**
   * Matching listeners are called on the caller's thread before this returns; with a real HSS the
   * change arrives as a separate Sh Push-Notification-Request.
   */
  public void putDocument(String docSelector, Document document) throws ProfileException {
    Map<String, Document> docs = userData(docSelector);
    String path = path(docSelector);
    if (!path.startsWith("RepositoryData/")) {
      throw failure(5103, "DIAMETER_ERROR_USER_DATA_CANNOT_BE_MODIFIED", docSelector);
    }
    docs.put(path, (Document) document.cloneNode(true));
    String key = key(docSelector);
    for (Subscription s : subscriptions) {
      if (s.key.equals(key) && s.listener != null) {
        s.listener.update(s, (Document) document.cloneNode(true));
      }
    }
  }

  /**
   * The session argument is ignored and no Sh Subscribe-Notifications-Request is sent; the
   * subscription is only recorded for putDocument to match.
   */
  public ProfileSubscription subscribe(SipApplicationSession session, String docSelector, Serializable info)
      throws ProfileException {
    userData(docSelector);
    Subscription s = new Subscription(docSelector, info, CALLER.get());
    subscriptions.add(s);
    return s;
  }

  private Map<String, Document> userData(String docSelector) throws ProfileException {
    Map<String, Document> docs = users.get(user(docSelector));
    if (docs == null) {
      throw failure(5001, "DIAMETER_ERROR_USER_UNKNOWN", docSelector);
    }
    return docs;
  }

  // sh://user/path, where the user may be a SIP name-address such as <sip:alice@example.com>
  private static String user(String docSelector) {
    String rest = docSelector.substring(docSelector.indexOf("://") + 3);
    String user = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
    int lt = user.indexOf('<');
    return lt < 0 ? user.trim() : user.substring(lt + 1, user.indexOf('>', lt));
  }

  private static String path(String docSelector) {
    String rest = docSelector.substring(docSelector.indexOf("://") + 3);
    return rest.indexOf('/') < 0 ? "" : rest.substring(rest.indexOf('/') + 1);
  }

  private static String key(String docSelector) {
    return user(docSelector) + "/" + path(docSelector);
  }

  private static ProfileException failure(int code, String name, String docSelector) {
    ResultCode rc = new ResultCode(code, name);
    return new ProfileException(rc + " for " + docSelector, new MessageException(rc));
  }

  private static void removeBlankText(Node node) {
    for (Node child = node.getFirstChild(); child != null; ) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
        node.removeChild(child);
      } else {
        removeBlankText(child);
      }
      child = next;
    }
  }

  private class Subscription implements ProfileSubscription {
    final String selector;
    final String key;
    final Serializable info;
    final ProfileListener listener;

    Subscription(String selector, Serializable info, ProfileListener listener) {
      this.selector = selector;
      this.key = key(selector);
      this.info = info;
      this.listener = listener;
    }

    public String getDocumentSelector() {
      return selector;
    }

    public Serializable getInfo() {
      return info;
    }

    /**
     * Only drops the subscription from the list; no unsubscribe request goes to an HSS as it would
     * with the real service.
     */
    public void cancel() {
      subscriptions.remove(this);
    }
  }
}
