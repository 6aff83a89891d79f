/*
 * Serves as a scripted provider whose answers the test sets through public maps and lists, while
 * it records what the framework asks. init registers one Counter per name given to the
 * constructor. instantiateMBean and getConnected append each requested name to instantiated and
 * asked. getConnected may block on a test-held latch, then either throws for names in failing or
 * returns the entry from connected. isAlive and disconnect only read or set flags that the test
 * controls or inspects.
 */
package com.sap.jmx.provider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.management.JMException;
import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A provider for the tests: its own MBeans, the names connected to each and the failing ones are
 * set by the test; it records what the framework asks of it.
 */
public class TestProvider implements ProviderConnection {

  public interface CounterMBean {
    int getValue();

    void setValue(int value);

    int add(int amount);
  }

  public static class Counter implements CounterMBean {
    /**
     * Volatile, so a value written through setValue on one thread is seen by getValue on another.
     */
    private volatile int value;

    public int getValue() {
      return (value);
    }

    public void setValue(int value) {
      this.value = value;
    }

    public int add(int amount) {
      value += amount;
      return (value);
    }
  }

  public ProviderContext context;
  public final Map<ObjectName, ObjectName[]> connected = new ConcurrentHashMap<>();
  public final List<ObjectName> failing = new CopyOnWriteArrayList<>();
  public final Map<ObjectName, CountDownLatch> gates = new ConcurrentHashMap<>();
  public final List<ObjectName> asked = new CopyOnWriteArrayList<>();
  public final List<ObjectName> instantiated = new CopyOnWriteArrayList<>();
  public volatile boolean alive = true;
  public volatile boolean disconnected = false;
  private ObjectName[] own;

  /**
   * Each string is parsed as an ObjectName, so a malformed name makes the constructor throw
   * JMException.
   */
  public TestProvider(String... own) throws JMException {
    this.own = new ObjectName[own.length];
    for (int i = 0; i < own.length; i++) {
      this.own[i] = new ObjectName(own[i]);
    }
  }

  public void init(ProviderContext context) throws JMException {
    this.context = context;
    for (ObjectName name : own) {
      // Each own name gets a fresh Counter whose value starts at 0.
      context.registerMBeanOnStartup(name, new Counter());
    }
  }

  public Object instantiateMBean(ObjectName name) {
    instantiated.add(name);
    return (new Counter());
  }

  public ObjectName[] getConnected(ObjectName name, Object mBean) throws ProviderException {
    // The name is recorded before waiting on the gate, so a test can see that a lookup has started
    // while it is still blocked.
    asked.add(name);
    CountDownLatch gate = gates.get(name);
    try {
      if (gate != null) {
        gate.await();
      }
    } catch (InterruptedException e) {
      throw new ProviderException("interrupted at " + name);
    }
    // The failing check runs only after the gate opens, so a gated name that is also failing
    // throws only once the test counts the latch down.
    if (failing.contains(name)) {
      throw new ProviderException("cannot look at " + name);
    }
    // A name with no entry in connected yields null rather than an empty array.
    return (connected.get(name));
  }

  public boolean isAlive() {
    return (alive);
  }

  public void disconnect() {
    disconnected = true;
  }

  /** Polls, with a generous bound, until the condition holds. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // The loop checks the condition, asserts the 20 s deadline, then sleeps 10 ms. For example, a
    // condition that first holds on the third check returns after about 20 ms.
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
      assertTrue(System.currentTimeMillis() < end, "condition not met in time");
    }
  }
}
