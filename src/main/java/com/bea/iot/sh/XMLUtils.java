/*
 * Builds and edits elements of Sh-Data documents: createTextElement makes a text-only element, and
 * RepDataWrapper finds or adds RepositoryData under the root when constructed, then replaces or
 * removes its ServiceData in the wrapped document itself, which getDocument returns.
 */
package com.bea.iot.sh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtils {

  public static Element createTextElement(Document doc, String name, String value) {
    Element element = doc.createElement(name);
    // A null value gives an empty text node, so the element comes out empty.
    element.appendChild(doc.createTextNode(value == null ? "" : value));
    return element;
  }

  /** An Sh-Data document holding Sh-Data/RepositoryData/{ServiceIndication, SequenceNumber, ServiceData}. */
  public static class RepDataWrapper {
    private final Document doc;
    private final Element repositoryData;

    public RepDataWrapper(Document doc) {
      this.doc = doc;
      this.repositoryData = child(doc.getDocumentElement(), "RepositoryData");
    }

    public Document getDocument() {
      return doc;
    }

    public void setServiceData(Element data) {
      Element serviceData = child(repositoryData, "ServiceData");
      // Old content is removed first, so data ends up as the only child.
      while (serviceData.getFirstChild() != null) {
        serviceData.removeChild(serviceData.getFirstChild());
      }
      serviceData.appendChild(data);
    }

    public void removeServiceData() {
      NodeList list = repositoryData.getElementsByTagName("ServiceData");
      // The list is live: each removal shrinks it, so item 0 is the next ServiceData until none
      // remain.
      while (list.getLength() > 0) {
        repositoryData.removeChild(list.item(0));
      }
    }

    // The named child element of parent, added where it is missing
    private Element child(Element parent, String name) {
      NodeList list = parent.getElementsByTagName(name);
      if (list.getLength() > 0) {
        return (Element) list.item(0);
      }
      return (Element) parent.appendChild(doc.createElement(name));
    }
  }
}
