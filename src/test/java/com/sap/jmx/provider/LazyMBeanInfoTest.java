/*
 * Checks eviction from the bounded cache through a real interceptor with a bound of 4 and no
 * timeout check. Also checks that a LazyMBeanInfo refuses shared locks while an exclusive lock is
 * held or awaited.
 */
package com.sap.jmx.provider;

import static com.sap.jmx.provider.TestProvider.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The bounded cache, and the locks of an MBean.
 */
class LazyMBeanInfoTest {

  private static final MBeanServer SERVER = MBeanServerFactory.newMBeanServer();

  /**
   * With a bound of 4, the provider's three MBeans plus one connected MBean fit, and a fifth entry
   * does not.
   */
  private static final ProviderInterceptor INTERCEPTOR = new ProviderInterceptor(SERVER, 4, 0);

  @Test
  void theOldestUnusedConnectedMBeanLeavesAndComesBackWithItsParent() throws Exception {
    TestProvider provider = new TestProvider("lru:name=c", "lru:name=a", "lru:name=b");
    ObjectName c = new ObjectName("lru:name=c");
    ObjectName a = new ObjectName("lru:name=a");
    ObjectName b = new ObjectName("lru:name=b");
    ObjectName a1 = new ObjectName("lru:name=a1");
    ObjectName b1 = new ObjectName("lru:name=b1");
    provider.connected.put(a, new ObjectName[] {a1});
    provider.connected.put(b, new ObjectName[] {b1});
    ProviderConnectionInfo context = INTERCEPTOR.connect(new ProviderInfo("test"), provider, 0);
    // as if many MBeans were used meanwhile: c, never used, is older than what is loaded now
    for (int i = 0; i < 200; i++) {
      LazyMBeanLoader.getTimeStamp();
    }
    // Using a makes the loader register a1, giving four entries, which is within the bound.
    SERVER.getAttribute(a, "Value");
    await(() -> SERVER.isRegistered(a1));
    // b1 makes five entries. a1, the older connected MBean, is evicted while c, a and b stay.
    SERVER.getAttribute(b, "Value");
    await(() -> SERVER.isRegistered(b1) && !SERVER.isRegistered(a1));
    assertThrows(InstanceNotFoundException.class, () -> context.getMBean(a1, false));
    assertTrue(SERVER.isRegistered(a) && SERVER.isRegistered(b) && SERVER.isRegistered(c));
    // Using a again brings a1 back, and c, never used, is still registered.
    SERVER.getAttribute(a, "Value");
    await(() -> SERVER.isRegistered(a1));
    assertTrue(SERVER.isRegistered(c));
  }

  @Test
  void aSharedLockIsRefusedWhileAnExclusiveLockIsHeldOrAwaited() throws Exception {
    ProviderConnectionInfo connection = new ProviderConnectionInfo(INTERCEPTOR, "locks", new TestProvider(), 0, null);
    LazyMBeanInfo info = new LazyMBeanInfo(new ObjectName("locks:name=info"));
    info.register(null, connection, -1);
    assertTrue(info.addExclusiveLock());
    assertFalse(info.addLock());
    info.removeExclusiveLock();
    assertTrue(info.addLock());
    // The claimant blocks in waitForExclusiveLock because the shared lock taken above is still
    // held.
    Thread claimant = new Thread(info::waitForExclusiveLock);
    claimant.start();
    await(() -> claimant.getState() == Thread.State.WAITING);
    assertFalse(info.addLock());
    info.removeLock();
    await(() -> !claimant.isAlive());
    // The claimant only waited, so the exclusive lock is still free for this thread.
    assertTrue(info.addExclusiveLock());
    info.unregister();
  }
}
