/*
 * Exercises one interceptor end to end on a JDK MBeanServer with TestProvider. It covers
 * connecting, calls routed to provider objects, instantiation on first use, connected MBeans found
 * by the background loader, registration conflicts, invalidation with and without waiting, and the
 * names a context builds. The tests share one server and interceptor, so each uses its own domain,
 * t1 to t9, to keep names apart. Background work is waited for with TestProvider.await.
 */
package com.sap.jmx.provider;

import static com.sap.jmx.provider.TestProvider.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.Test;

/**
 * Connecting, calls, instantiation on first use, connected MBeans, registration, invalidation and
 * object names, through one interceptor on a JDK MBeanServer, as a server joins it.
 */
class ProviderInterceptorTest {

  private static final MBeanServer SERVER = MBeanServerFactory.newMBeanServer();

  // an interval of 0: no timeout check runs
  private static final ProviderInterceptor INTERCEPTOR = new ProviderInterceptor(SERVER, 1000, 0);

  public interface GateMBean {
    void pass() throws InterruptedException;
  }

  /**
   * Holds a caller inside pass until the latch opens, which keeps that call, and so its lock, in
   * progress.
   */
  public static class Gate implements GateMBean {
    private CountDownLatch open;

    Gate(CountDownLatch open) {
      this.open = open;
    }

    public void pass() throws InterruptedException {
      open.await();
    }
  }

  private static ProviderConnectionInfo connect(TestProvider provider) throws JMException {
    return (INTERCEPTOR.connect(new ProviderInfo("test"), provider, 0));
  }

  /**
   * Checked exceptions from the task become IllegalStateException on the thread, since a Runnable
   * cannot throw them.
   */
  private static Thread background(Callable<?> task) {
    Thread thread = new Thread(() -> {
      try {
        task.call();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    thread.start();
    return (thread);
  }

  @Test
  void connectInitialisesTheProviderWithItsStampedContext() throws Exception {
    TestProvider provider = new TestProvider("t1:name=own");
    ProviderConnectionInfo context = INTERCEPTOR.connect(new ProviderInfo("test"), provider, 60000);
    assertSame(context, provider.context);
    // connect counts the connection as used once, and init does not change the count.
    assertEquals(1, context.getUsedCount());
    assertFalse(context.isInactive());
    assertTrue(SERVER.isRegistered(new ObjectName("t1:name=own")));
  }

  @Test
  void callsThroughTheServerReachTheProviderObject() throws Exception {
    ProviderConnectionInfo context = INTERCEPTOR.connect(new ProviderInfo("test"),
      new TestProvider("t2:name=counter"), 60000);
    ObjectName counter = new ObjectName("t2:name=counter");
    SERVER.setAttribute(counter, new Attribute("Value", 5));
    // 5 plus 2 gives 7, and the value stays in the provider's object, as the last assertion reads
    // back.
    assertEquals(7, SERVER.invoke(counter, "add", new Object[] {2}, new String[] {"int"}));
    assertEquals(7, SERVER.getAttribute(counter, "Value"));
    assertEquals("add", SERVER.getMBeanInfo(counter).getOperations()[0].getName());
    assertEquals(7, ((TestProvider.Counter) context.getMBean(counter, false)).getValue());
    // a dynamic MBean object takes the calls itself
    ObjectName dynamic = new ObjectName("t2:name=dynamic");
    // Already a DynamicMBean, so Call uses it without wrapping it.
    context.registerMBean(dynamic, new StandardMBean(new TestProvider.Counter(), TestProvider.CounterMBean.class));
    assertEquals(0, SERVER.getAttribute(dynamic, "Value"));
    // each finished call stamps the connection's last use
    context.setTimeStamp(0);
    // Setting the stamp to 0 makes the connection inactive under its 60000 ms timeout.
    assertTrue(context.isInactive());
    SERVER.getAttribute(counter, "Value");
    assertFalse(context.isInactive());
  }

  @Test
  void anMBeanKnownByNameIsInstantiatedOnceOnFirstUse() throws Exception {
    TestProvider provider = new TestProvider();
    ProviderConnectionInfo context = connect(provider);
    ObjectName used = new ObjectName("t3:name=used");
    ObjectName asked = new ObjectName("t3:name=asked");
    context.registerMBean(used, null);
    context.registerMBean(asked, null);
    SERVER.setAttribute(used, new Attribute("Value", 3));
    assertEquals(3, SERVER.getAttribute(used, "Value"));
    // Only used has been instantiated; asked is still known by name only.
    assertEquals(List.of(used), provider.instantiated);
    assertNull(context.getMBean(asked, false));
    Object mBean = context.getMBean(asked, true);
    // The second request finds the object and does not instantiate it again.
    assertSame(mBean, context.getMBean(asked, true));
    assertEquals(List.of(used, asked), provider.instantiated);
  }

  @Test
  void connectedMBeansOfTheOnlyMBeanAppearAfterUseAndOnRefresh() throws Exception {
    TestProvider provider = new TestProvider("t4:name=root");
    ObjectName root = new ObjectName("t4:name=root");
    ObjectName first = new ObjectName("t4:name=first");
    ObjectName second = new ObjectName("t4:name=second");
    provider.connected.put(root, new ObjectName[] {first});
    ProviderConnectionInfo context = connect(provider);
    // Not registered until root is used.
    assertFalse(SERVER.isRegistered(first));
    SERVER.getAttribute(root, "Value");
    await(() -> SERVER.isRegistered(first));
    provider.connected.put(root, new ObjectName[] {first, second});
    // refreshConnected asks the loader again: first is already registered, and second is new.
    context.refreshConnected(root);
    await(() -> SERVER.isRegistered(second));
  }

  @Test
  void aProviderExceptionIsTracedAndLoadingGoesOn() throws Exception {
    List<LogRecord> traces = new CopyOnWriteArrayList<>();
    Logger.getLogger(LazyMBeanLoader.class.getName()).addHandler(new Handler() {
      public void publish(LogRecord record) {
        traces.add(record);
      }

      public void flush() {
      }

      public void close() {
      }
    });
    TestProvider provider = new TestProvider("t5:name=failing", "t5:name=fine");
    ObjectName failing = new ObjectName("t5:name=failing");
    ObjectName fine = new ObjectName("t5:name=fine");
    ObjectName child = new ObjectName("t5:name=child");
    provider.failing.add(failing);
    provider.connected.put(fine, new ObjectName[] {child});
    connect(provider);
    SERVER.getAttribute(failing, "Value");
    // The loader traces the failure, and the handler added above records it.
    await(() -> !traces.isEmpty());
    assertTrue(traces.get(0).getThrown() instanceof ProviderException);
    SERVER.getAttribute(fine, "Value");
    // The loader still serves fine after the failure.
    await(() -> SERVER.isRegistered(child));
  }

  @Test
  void theLoaderGoesOnAfterANameIsQueuedTwiceOrIsUnknownOrItIsInterrupted() throws Exception {
    TestProvider provider = new TestProvider("t6:name=busy", "t6:name=twice", "t6:name=later");
    ObjectName busy = new ObjectName("t6:name=busy");
    ObjectName twice = new ObjectName("t6:name=twice");
    ObjectName later = new ObjectName("t6:name=later");
    ObjectName first = new ObjectName("t6:name=first");
    ObjectName second = new ObjectName("t6:name=second");
    CountDownLatch gate = new CountDownLatch(1);
    provider.gates.put(busy, gate);
    ProviderConnectionInfo context = connect(provider);
    // busy's gate holds the loader inside getConnected until it opens.
    context.refreshConnected(busy);
    await(() -> provider.asked.contains(busy));
    // queued while the loader is busy
    context.refreshConnected(twice);
    context.refreshConnected(twice);
    context.refreshConnected(new ObjectName("t6:name=unknown"));
    gate.countDown();
    // The loader got past the duplicate and the unknown name and asked for twice.
    await(() -> provider.asked.contains(twice));
    // interrupted while its queue is empty
    Thread.getAllStackTraces().forEach((thread, stack) -> {
      if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(LazyMBeanLoader.class.getName()))) {
        thread.interrupt();
      }
    });
    provider.connected.put(later, new ObjectName[] {first});
    context.refreshConnected(later);
    // The loader still works after the interrupt.
    await(() -> SERVER.isRegistered(first));
    provider.connected.put(later, new ObjectName[] {first, second});
    context.refreshConnected(later);
    await(() -> SERVER.isRegistered(second));
  }

  @Test
  void mBeansAreRegisteredAndUnregisteredAtRunTime() throws Exception {
    ProviderConnectionInfo context = connect(new TestProvider());
    ObjectName added = new ObjectName("t7:name=added");
    context.registerMBean(added, new TestProvider.Counter());
    assertEquals(0, SERVER.getAttribute(added, "Value"));
    // The name is already in the cache.
    assertThrows(InstanceAlreadyExistsException.class, () -> context.registerMBean(added, null));
    // a name that another MBean holds in the server is refused, and that MBean stays
    ObjectName foreign = new ObjectName("t7:name=foreign");
    SERVER.registerMBean(new TestProvider.Counter(), foreign);
    // The failure happens in the server, and the rollback leaves the foreign MBean in place.
    assertThrows(InstanceAlreadyExistsException.class, () -> context.registerMBean(foreign, null));
    assertTrue(SERVER.isRegistered(foreign));
    context.unregisterMBean(added);
    assertFalse(SERVER.isRegistered(added));
    assertThrows(InstanceNotFoundException.class, () -> context.getMBean(added, false));
    // a connection that is not in use takes no new MBeans
    context.decUsedCount();
    // Refused before the cache or the server is touched.
    assertThrows(JMException.class, () -> context.registerMBean(added, null));
    assertFalse(SERVER.isRegistered(added));
    assertThrows(InstanceNotFoundException.class, () -> context.getMBean(added, false));
  }

  @Test
  void invalidatedMBeansLeaveTheServerAndTheCache() throws Exception {
    String[] names = {"t8:name=a", "t8:name=b", "t8:name=c", "t8:name=d", "t8:name=e"};
    ProviderConnectionInfo context = connect(new TestProvider(names));
    // All four invalidate forms, with and without the wait flag, remove the names from both the
    // server and the cache.
    context.invalidate(new ObjectName(names[0]));
    context.invalidate(new ObjectName(names[1]), false);
    context.invalidate(new ObjectName[] {new ObjectName(names[2]), new ObjectName(names[3])});
    context.invalidate(new ObjectName[] {new ObjectName(names[4])}, false);
    for (String name : names) {
      assertFalse(SERVER.isRegistered(new ObjectName(name)));
      assertThrows(InstanceNotFoundException.class, () -> context.getMBean(new ObjectName(name), false));
    }
  }

  @Test
  void invalidateWaitsForRunningCallsOnlyWhenAsked() throws Exception {
    ProviderConnectionInfo context = connect(new TestProvider());
    ObjectName waited = new ObjectName("t9:name=waited");
    ObjectName dropped = new ObjectName("t9:name=dropped");
    CountDownLatch open = new CountDownLatch(1);
    context.registerMBean(waited, new Gate(open));
    context.registerMBean(dropped, new Gate(open));
    Thread waitedCall = background(() -> SERVER.invoke(waited, "pass", null, null));
    Thread droppedCall = background(() -> SERVER.invoke(dropped, "pass", null, null));
    // Both calls are blocked in pass, each holding its MBean's shared lock.
    await(() -> (waitedCall.getState() == Thread.State.WAITING) && (droppedCall.getState() == Thread.State.WAITING));
    // Without waiting, the MBean leaves the server at once even though its call is still running.
    context.invalidate(dropped, false);
    assertFalse(SERVER.isRegistered(dropped));
    Thread invalidation = background(() -> {
      context.invalidate(waited, true);
      return (null);
    });
    // The invalidation waits for the running call's lock, so waited stays registered.
    await(() -> invalidation.getState() == Thread.State.WAITING);
    assertTrue(SERVER.isRegistered(waited));
    open.countDown();
    // Opening the gate ends the call and lets the invalidation finish.
    await(() -> !SERVER.isRegistered(waited));
  }

  @Test
  void objectNamesCarryTheDefaultDomainAndTheConnectionId() throws Exception {
    ProviderConnectionInfo context = connect(new TestProvider());
    ObjectName single = context.createObjectName("type", "x");
    assertEquals(SERVER.getDefaultDomain(), single.getDomain());
    assertEquals("x", single.getKeyProperty("type"));
    // The connection id is put under CONNECTION_KEY.
    assertEquals(context.getConnectionId(), single.getKeyProperty(ProviderConnection.CONNECTION_KEY));
    Hashtable<String, String> table = new Hashtable<>();
    table.put("type", "y");
    // A value the caller puts under the connection key is replaced by the connection id.
    table.put(ProviderConnection.CONNECTION_KEY, "other");
    ObjectName fromTable = context.createObjectName(table);
    assertEquals(SERVER.getDefaultDomain(), fromTable.getDomain());
    assertEquals("y", fromTable.getKeyProperty("type"));
    assertEquals(context.getConnectionId(), fromTable.getKeyProperty(ProviderConnection.CONNECTION_KEY));
    // Each connect gets a new id from the shared counter.
    assertNotEquals(context.getConnectionId(), connect(new TestProvider()).getConnectionId());
  }
}
