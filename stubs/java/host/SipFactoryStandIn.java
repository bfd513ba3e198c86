// Stand-in for the host's SipFactory: only createApplicationSession(), whose sessions answer getId() alone.
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;

final class SipFactoryStandIn {
  private static final AtomicLong lastId = new AtomicLong();

  static SipFactory create() {
    return proxy(SipFactory.class, (self, method, args) -> {
      if (method.getName().equals("createApplicationSession")) {
        return createApplicationSession();
      }
      return objectMethod(self, method.getName(), args, "SipFactory");
    });
  }

  static SipApplicationSession createApplicationSession() {
    String id = "app-" + lastId.incrementAndGet();
    // Session calls other than getId and the Object methods throw here, whereas a container's
    // SipApplicationSession also supports attributes, invalidate and timers.
    return proxy(SipApplicationSession.class, (self, method, args) ->
        method.getName().equals("getId") ? id : objectMethod(self, method.getName(), args, id));
  }

  /** An implementation of the interface whose calls go to the handler; an uncalled member is refused. */
  static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }

  static Object objectMethod(Object self, String name, Object[] args, String text) {
    switch (name) {
      case "toString": return text;
      case "hashCode": return System.identityHashCode(self);
      case "equals": return self == args[0];
      default: throw new UnsupportedOperationException(name + " is not in this stand-in");
    }
  }
}
