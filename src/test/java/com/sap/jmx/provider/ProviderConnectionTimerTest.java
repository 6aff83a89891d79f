/*
 * Checks the timer through an interceptor that runs its check every 20 ms. A connection with a 1
 * ms timeout is disconnected and its MBean leaves the server, a connection that reports not alive
 * is dropped despite timeout 0, and stopIt ends the timer thread. A second test pins down when
 * isInactive holds.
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
 * The timer drops connections that are unused for too long or no longer alive.
 */
class ProviderConnectionTimerTest {

  private static final MBeanServer SERVER = MBeanServerFactory.newMBeanServer();

  private static final ProviderInterceptor INTERCEPTOR = new ProviderInterceptor(SERVER, 1000, 20);

  @Test
  void inactiveConnectionsAreDroppedUntilTheInterceptorStops() throws Exception {
    TestProvider idle = new TestProvider("t1:name=idle");
    TestProvider dead = new TestProvider("t1:name=dead");
    ObjectName idleName = new ObjectName("t1:name=idle");
    ObjectName deadName = new ObjectName("t1:name=dead");
    ProviderConnectionInfo idleContext = INTERCEPTOR.connect(new ProviderInfo("test"), idle, 0);
    INTERCEPTOR.connect(new ProviderInfo("test"), dead, 0);
    // Set after connect, so a later check drops the idle connection once 1 ms passes without use.
    idleContext.setConnectionTimeout(1);
    await(() -> idle.disconnected && !SERVER.isRegistered(idleName));
    assertThrows(InstanceNotFoundException.class, () -> idleContext.getMBean(idleName, false));
    // With timeout 0, the dead connection stays as long as it reports alive.
    assertFalse(dead.disconnected);
    dead.alive = false;
    await(() -> dead.disconnected && !SERVER.isRegistered(deadName));
    INTERCEPTOR.stopIt();
    // The timer thread is found by the name the constructor gives it.
    await(() -> Thread.getAllStackTraces().keySet().stream()
      .noneMatch(thread -> thread.getName().equals("ProviderConnectionTimer")));
  }

  @Test
  void aLiveConnectionTimesOutOnlyUnderAPositiveTimeout() throws Exception {
    TestProvider provider = new TestProvider();
    ProviderConnectionInfo connection = new ProviderConnectionInfo(INTERCEPTOR, "rule", provider, 0, null);
    // With timeout 0, a live connection is never inactive.
    assertFalse(connection.isInactive());
    connection.setConnectionTimeout(60000);
    // Never stamped, the connection counts as inactive under a positive timeout.
    assertTrue(connection.isInactive());
    connection.invalidateTimeStamp();
    assertFalse(connection.isInactive());
    provider.alive = false;
    // A connection that is not alive is inactive even right after a stamp.
    assertTrue(connection.isInactive());
  }
}
