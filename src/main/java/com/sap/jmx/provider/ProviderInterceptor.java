package com.sap.jmx.provider;

import com.sap.tc.logging.Location;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

/**
 * The framework that joins MBean providers to a JMX MBeanServer.
 *
 * Every MBean it knows stands in the MBeanServer under its name; a call on it takes the MBean's
 * locks, gets the provider's object, instantiating it on first use, and hands the call to it.
 * The MBeans connected to a used one are found in the background by the LazyMBeanLoader, a
 * ProviderConnectionTimer drops connections that time out, and beyond the bound of the cache the
 * least recently used MBeans are dropped.
 *
 * The loader and the LRU list of LazyMBeanInfo are static: there is one interceptor per JVM, and
 * it has to be made before the first LazyMBeanInfo.
 */
public class ProviderInterceptor {

  // trace and log
  private final static Location LOCATION = Location.getLocation(ProviderInterceptor.class);

  /**
   * Each constructor sets this, so the static getter returns the loader of the most recently made
   * interceptor.
   */
  private static LazyMBeanLoader loader;

  private MBeanServer server;
  private LazyObjectNameCache cache;
  private ProviderConnectionTimer timer;

  /**
   * Copy-on-write, so checkTimeout can iterate over a snapshot while disconnect removes entries
   * from the list.
   */
  private CopyOnWriteArrayList<ProviderConnectionInfo> connections = new CopyOnWriteArrayList<>();
  /**
   * Shared by all providers, so ids stay distinct even when two providers have the same name.
   */
  private AtomicInteger connectionCount = new AtomicInteger();

  /**
   * Makes the cache and the loader, and starts the timer thread.
   *
   * @param server        the MBeanServer the MBeans are registered in
   * @param cacheBound    number of MBeans the cache is meant to hold at most
   * @param checkInterval interval in ms of the timeout check
   */
  public ProviderInterceptor(MBeanServer server, int cacheBound, long checkInterval) {
    this.server = server;
    cache = new LazyObjectNameCache(cacheBound);
    loader = new LazyMBeanLoader(cache, this);
    timer = new ProviderConnectionTimer(this, checkInterval);
    // From here on the timer runs on its own thread until stopIt is called.
    new Thread(timer, "ProviderConnectionTimer").start();
  }

  /**
   * @return the loader that finds connected MBeans in the background
   */
  public static LazyMBeanLoader getLazyMBeanLoader() {
    return (loader);
  }

  /**
   * @return the default domain of the MBeanServer
   */
  public String getDefaultDomain() {
    return (server.getDefaultDomain());
  }

  /**
   * Connects a provider: makes its context, counts it used, stamps it and initialises the
   * provider with it. If the initialisation fails, the connection is dropped again.
   *
   * @param provider   the provider the connection belongs to
   * @param connection the connection to the provider
   * @param timeout    time in ms after which an unused connection is dropped; 0 or less never
   * @return the context of the connection
   * @throws JMException thrown if the provider's initialisation fails
   */
  public ProviderConnectionInfo connect(ProviderInfo provider, ProviderConnection connection, long timeout)
    throws JMException {
    // For example, the first connection made by this interceptor, for provider "test", gets id
    // "test_1"; the next connection of any provider ends in "_2".
    String id = provider.getName() + "_" + connectionCount.incrementAndGet();
    ProviderConnectionInfo info = new ProviderConnectionInfo(this, id, connection, timeout, provider);
    // The connection is counted as used and stamped before init. The provider's own registrations
    // from init therefore pass registerNewMBean, which refuses a connection that is not in use,
    // and right after connect the connection is not inactive.
    info.incUsedCount();
    info.invalidateTimeStamp();
    // It is added before init so that a failing init can be cleaned up by disconnect, the same way
    // as a timed-out connection, which also drops the MBeans registered so far.
    connections.add(info);
    try {
      connection.init(info);
    } catch (JMException | RuntimeException e) {
      disconnect(info);
      // The multi-catch rethrows the caught exception unchanged, so the caller still sees either a
      // JMException or the RuntimeException.
      throw e;
    }
    return (info);
  }

  /**
   * Stops the timer thread.
   */
  public void stopIt() {
    timer.stopIt();
  }

  /**
   * Drops each connection that is inactive: its MBeans leave the MBeanServer and it is
   * disconnected.
   */
  public void checkTimeout() {
    // The loop runs over a snapshot: connections added meanwhile wait for the next check, and
    // removing the inactive ones during the loop is allowed.
    for (ProviderConnectionInfo connection : connections) {
      if (connection.isInactive()) {
        disconnect(connection);
      }
    }
  }

  private void disconnect(ProviderConnectionInfo connection) {
    // remove returns true for one caller only, so a connection that the timer and a failing
    // connect both try to drop is disconnected once.
    if (connections.remove(connection)) {
      // no MBean is registered in the connection any more while its MBeans are dropped
      connection.decUsedCount();
      connection.invalidateMBeans(true);
      // The provider's own disconnect comes last, after its MBeans have left the server.
      connection.getConnection().disconnect();
    }
  }

  /**
   * Registers a top-level MBean of a provider while it is initialised.
   *
   * @param name       the name of the MBean
   * @param mBean      the MBean object, or null if it is to be instantiated on first use
   * @param connection the connection the MBean belongs to
   * @throws JMException thrown if the MBean could not be registered
   */
  public void registerMBeanOnStartup(ObjectName name, Object mBean, ProviderConnectionInfo connection)
    throws JMException {
    // Takes the same path as registerMBean; startup registration has no separate handling.
    registerMBean(name, mBean, connection);
  }

  /**
   * Registers a top-level MBean of a provider.
   *
   * @param name       the name of the MBean
   * @param mBean      the MBean object, or null if it is to be instantiated on first use
   * @param connection the connection the MBean belongs to
   * @throws JMException thrown if the MBean could not be registered
   */
  public void registerMBean(ObjectName name, Object mBean, ProviderConnectionInfo connection) throws JMException {
    // Passes -1 as objectTime, the same value instantiate passes when it registers a descriptor
    // again.
    register(name, mBean, connection, -1, true);
  }

  /**
   * Registers an MBean that the loader found connected to another one; it has no object yet.
   * A failure is traced.
   *
   * @param name              the name of the MBean
   * @param connection        the connection the MBean belongs to
   * @param lazyLoadTimeStamp the lazy load timestamp of the MBean it is connected to
   */
  public void registerMBean(ObjectName name, ProviderConnectionInfo connection, int lazyLoadTimeStamp) {
    try {
      // Connected MBeans get mainFlag false and no object, so they are instantiated on first use
      // and, unlike a provider's own MBeans, can be evicted by checkBound.
      register(name, null, connection, lazyLoadTimeStamp, false);
    } catch (JMException jmException) {
      // A failure, such as InstanceAlreadyExistsException for a name already in the cache, is
      // traced and not passed to the caller.
      LOCATION.traceThrowableT(500, "Failed to register connected MBean " + name, jmException);
    }
  }

  private void register(ObjectName name, Object mBean, ProviderConnectionInfo connection, int objectTime,
                        boolean mainFlag) throws JMException {
    LazyMBeanInfo info = new LazyMBeanInfo(name);
    // The connection is asked first, so a connection that is no longer in use takes no new MBean
    // and nothing has to be undone.
    if (!connection.registerNewMBean(info)) {
      throw new JMException("Connection " + connection.getConnectionId() + " is not in use");
    }
    // A name already in the cache is refused before the server is touched; only the descriptor
    // just added to the connection is taken out again.
    if (!cache.add(name, info)) {
      connection.unregisterMBean(info);
      throw new InstanceAlreadyExistsException(name.toString());
    }
    // the MBeans a provider registered itself are held: nothing could find them again
    info.setMainFlag(mainFlag);
    info.register(mBean, connection, objectTime);
    LazyMBean lazyMBean = new LazyMBean(name);
    try {
      server.registerMBean(lazyMBean, name);
    } catch (JMException | RuntimeException e) {
      // the name in the server may be another MBean's: only what was done here is undone
      info.unregister();
      cache.remove(name, info);
      connection.unregisterMBean(info);
      throw e;
    }
    lazyMBean.registered = true;
    // Eviction runs after each registration, so between a registration and this check the cache
    // can briefly exceed its bound.
    checkBound();
  }

  // Drops the entries that getLast names while the cache is over its bound; an entry in use stays.
  private void checkBound() {
    // tries starts at the current size, so the loop ends after that many passes even if getLast
    // keeps naming entries it cannot remove. For example, with a bound of 4 and 5 entries, one
    // successful removal brings the size to 4 and ends the loop.
    for (int tries = cache.size(); (tries > 0) && cache.isOverBound(); tries--) {
      LazyMBeanInfo last = LazyMBeanInfo.getLast();
      if (last != null) {
        // If the exclusive lock cannot be had at once, the entry is in use; eviction then stops
        // completely rather than waiting, and the next registration tries again.
        if (!last.addExclusiveLock()) {
          return;
        }
        try {
          remove(last);
        } catch (JMException jmException) {
          LOCATION.traceThrowableT(500, "Failed to drop MBean " + last.getObjectName(), jmException);
        } finally {
          last.removeExclusiveLock();
        }
      }
    }
  }

  // Takes the MBean out of the LRU list, the cache, its connection and the MBeanServer, so an MBean
  // that has left the server has left the cache too.
  private void remove(LazyMBeanInfo info) throws JMException {
    // When unregister returns false, the cache, the connection and the server are left as they
    // are.
    if (info.unregister()) {
      ObjectName name = info.getObjectName();
      cache.remove(name, info);
      info.getProvider().unregisterMBean(info);
      // This check avoids an InstanceNotFoundException when the name has already left the server.
      if (server.isRegistered(name)) {
        server.unregisterMBean(name);
      }
    }
  }

  /**
   * Unregisters an MBean, after the calls running on it.
   *
   * @param info the descriptor of the MBean, or null to look it up by name
   * @param name the name of the MBean
   * @throws JMException thrown if the MBean is unknown or could not be unregistered
   */
  public void unregisterMBean(LazyMBeanInfo info, ObjectName name) throws JMException {
    if (info == null) {
      // getInfo throws InstanceNotFoundException for a name that is not in the cache, so an
      // unknown name fails before any lock is taken.
      info = getInfo(name);
    }
    // Taking the exclusive lock waits until the calls running on the MBean have released their
    // shared locks; the finally releases it even when removal fails.
    lockExclusive(info);
    try {
      remove(info);
    } finally {
      info.removeExclusiveLock();
    }
  }

  /**
   * Invalidates an MBean: it leaves the MBeanServer and the cache.
   *
   * @param name the name of the MBean
   * @param wait whether to wait for the calls running on it
   * @throws JMException thrown if the MBean is unknown or could not be unregistered
   */
  public void invalidateMBean(ObjectName name, boolean wait) throws JMException {
    if (wait) {
      unregisterMBean(null, name);
    } else {
      // No lock is taken here: a call already running on the object goes on to its end, while new
      // calls no longer find the name.
      remove(getInfo(name));
    }
  }

  /**
   * Invalidates an MBean of a provider.
   *
   * @param name the name of the MBean
   * @param wait whether to wait for the calls running on it
   * @throws JMException thrown if the MBean is unknown or could not be unregistered
   */
  public void invalidate(ObjectName name, boolean wait) throws JMException {
    // Both invalidate overloads only forward to invalidateMBean.
    invalidateMBean(name, wait);
  }

  /**
   * Invalidates MBeans of a provider.
   *
   * @param names the names of the MBeans
   * @param wait  whether to wait for the calls running on them
   * @throws JMException thrown if an MBean is unknown or could not be unregistered
   */
  public void invalidate(ObjectName[] names, boolean wait) throws JMException {
    // Names are handled in order. The first one that fails stops the loop, leaving the earlier
    // names invalidated and the later ones untouched.
    for (int i = 0; i < names.length; i++) {
      invalidateMBean(names[i], wait);
    }
  }

  /**
   * Lets the loader look for the MBeans connected to the given one again.
   *
   * @param name the name of the MBean
   */
  public void refreshConnected(ObjectName name) {
    // Goes through the static loader, which is the one of the most recently constructed
    // interceptor.
    loader.lazyLoad(name);
  }

  /**
   * Returns the object of an MBean.
   *
   * @param name        the name of the MBean
   * @param instantiate whether an MBean known by name only may be instantiated
   * @param connection  the connection that instantiates it
   * @return the MBean object, or null if it has none
   * @throws JMException thrown if the MBean is unknown
   */
  public Object getMBean(ObjectName name, boolean instantiate, ProviderConnectionInfo connection)
    throws JMException {
    LazyMBeanInfo info = getInfo(name);
    // The unlocked check skips locking when the object already exists. instantiate checks again
    // under the exclusive lock, so two callers racing here create the object only once.
    if (instantiate && (info.getMBean() == null)) {
      lockExclusive(info);
      try {
        instantiate(info, connection);
      } finally {
        info.removeExclusiveLock();
      }
    }
    // Read after the lock is released. It is null when instantiate is false and the MBean is still
    // known by name only.
    return (info.getMBean());
  }

  private LazyMBeanInfo getInfo(ObjectName name) throws InstanceNotFoundException {
    LazyMBeanInfo info = cache.getLazyMBeanInfo(name);
    if (info == null) {
      throw new InstanceNotFoundException(String.valueOf(name));
    }
    return (info);
  }

  private static void lockExclusive(LazyMBeanInfo info) {
    // Each wait is followed by another attempt, because the lock can be taken by another thread
    // between the wake-up and the retry.
    while (!info.addExclusiveLock()) {
      info.waitForExclusiveLock();
    }
  }

  // Gives a registered MBean known by name only its object; the caller holds the exclusive lock.
  private static void instantiate(LazyMBeanInfo info, ProviderConnectionInfo connection) {
    // Both conditions are checked again under the lock: while this thread waited, another may have
    // instantiated the object or dropped the MBean.
    if (info.isRegistered() && (info.getMBean() == null)) {
      // The object comes from the connection the caller passes: Call passes the descriptor's own
      // provider, getMBean the caller's connection.
      Object mBean = connection.getConnection().instantiateMBean(info.getObjectName());
      // registering again is how the descriptor takes the object; it goes to the head of the list
      info.unregister();
      info.register(mBean, info.getProvider(), -1);
    }
  }

  /**
   * The shared lock of one call on an MBean, with the MBean object the call goes to; released
   * when the call ends.
   */
  private class Call implements AutoCloseable {

    private LazyMBeanInfo info;
    private DynamicMBean mBean;

    Call(ObjectName name) {
      // No lock is held yet, so the descriptor found here may be dropped before the lock is taken;
      // the isRegistered check below catches that.
      info = cache.getLazyMBeanInfo(name);
      if (info == null) {
        throw new JMRuntimeException("MBean " + name + " is no longer known");
      }
      // Without an object, the exclusive lock ensures that only one call instantiates it. With an
      // object, the shared lock is retried until no exclusive lock stands in the way.
      if (info.getMBean() == null) {
        lockExclusive(info);
        try {
          instantiate(info, info.getProvider());
        } catch (RuntimeException e) {
          // A failed instantiation releases the exclusive lock completely rather than reducing it,
          // because close never runs for a Call whose constructor threw.
          info.removeExclusiveLock();
          throw e;
        }
        // The lock is reduced rather than removed, so this call keeps a lock that close later
        // gives back with removeLock, just as on the shared path.
        info.reduceExclusiveLock();
      } else {
        while (!info.addLock()) {
          info.waitForLock();
        }
      }
      try {
        if (!info.isRegistered()) {
          // it was dropped while this call waited; addLock put it back in the list
          info.unregister();
          throw new JMRuntimeException("MBean " + name + " is no longer known");
        }
        Object object = info.getMBean();
        // A plain object is wrapped in a new StandardMBean with a null interface, which
        // introspects the object's class for the matching standard MBean interface. An object that
        // does not comply gives NotCompliantMBeanException.
        mBean = (object instanceof DynamicMBean) ? (DynamicMBean) object : new StandardMBean(object, null);
      } catch (NotCompliantMBeanException e) {
        info.removeLock();
        throw new JMRuntimeException(e.getMessage());
      } catch (RuntimeException e) {
        info.removeLock();
        throw e;
      }
    }

    public void close() {
      // Runs at the end of every try-with-resources in LazyMBean, also when the provider's object
      // throws.
      info.removeLock();
    }
  }

  /**
   * What stands in the MBeanServer for an MBean the framework knows.
   */
  private class LazyMBean implements DynamicMBean {

    private ObjectName name;

    // false while the MBeanServer registers this MBean and reads its MBeanInfo
    private volatile boolean registered = false;

    LazyMBean(ObjectName name) {
      this.name = name;
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException,
      ReflectionException {
      try (Call call = new Call(name)) {
        return (call.mBean.getAttribute(attribute));
      }
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
      MBeanException, ReflectionException {
      try (Call call = new Call(name)) {
        call.mBean.setAttribute(attribute);
      }
    }

    public AttributeList getAttributes(String[] attributes) {
      try (Call call = new Call(name)) {
        return (call.mBean.getAttributes(attributes));
      }
    }

    public AttributeList setAttributes(AttributeList attributes) {
      try (Call call = new Call(name)) {
        return (call.mBean.setAttributes(attributes));
      }
    }

    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
      ReflectionException {
      try (Call call = new Call(name)) {
        return (call.mBean.invoke(actionName, params, signature));
      }
    }

    public MBeanInfo getMBeanInfo() {
      if (!registered) {
        // The placeholder names LazyMBean as its class and, with null arrays, has no attributes,
        // operations or notifications.
        return (new MBeanInfo(LazyMBean.class.getName(), null, null, null, null, null));
      }
      try (Call call = new Call(name)) {
        return (call.mBean.getMBeanInfo());
      }
    }
  }
}
