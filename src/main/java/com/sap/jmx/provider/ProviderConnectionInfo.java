package com.sap.jmx.provider;

import com.sap.tc.logging.Location;

import java.util.Hashtable;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Internal representation of a provider connection.
 */
public class ProviderConnectionInfo implements ProviderContext {

  // trace and log
  private final static Location LOCATION = Location.getLocation(ProviderConnectionInfo.class);

  // Connection to the provider
  private ProviderConnection connection;

  // interceptor used by this class    
  private ProviderInterceptor interceptor;

  // provider this connection belongs to
  private ProviderInfo provider;

  private String connectionId;
  private int usedCount;
  private long timeStamp;
  private long timeout;

  /**
   * This is the head of this connection's MBean list, linked through next/prevMBeanInConnection
   * and drained by invalidateMBeans.
   */
  private LazyMBeanInfo first;

  /**
   * @param interceptor    class interceptor to get descriptor of mbeans
   * @param id             id of this connection
   * @param connection     connection to the provider
   * @param timeout        timeout of the connection
   * @param parent         parent provider descriptor
   */
  public ProviderConnectionInfo(ProviderInterceptor interceptor, String id, ProviderConnection connection, long timeout,
                                ProviderInfo parent) {

    this.interceptor = interceptor;

    this.provider = parent;
    this.connectionId = id;
    this.connection = connection;
    this.timeout = timeout;
    this.usedCount = 0;
    // 0 means never stamped. With a positive timeout, isInactive reports such a connection
    // inactive at once, unless the timeout exceeds the current epoch milliseconds.
    this.timeStamp = 0;
    this.first = null;
  }

  /**
   * @return the ProviderConnection instance
   */
  public ProviderConnection getConnection() {
    return (connection);
  }

  /**
   * @return the ProviderInfo instance
   */
  public ProviderInfo getProvider() {
    return (provider);
  }

  /**
   * @return the connection id
   */
  public String getConnectionId() {
    return (connectionId);
  }


  /**
   * Increments the reference counter of this ProviderConnection instance.
   */
  public synchronized void incUsedCount() {
    usedCount++;
  }

  /**
   * Decrements the reference counter of this ProviderConnection instance.
   */
  public synchronized void decUsedCount() {
    usedCount--;
  }

  /**
   * @return the reference counter of this ProviderConnection instance.
   */
  public int getUsedCount() {
    return (usedCount);
  }


  /**
   * Invalidate a registered MBean.
   * @param name the name of the object to remove
   * @throws JMException thrown if a JMX error occured
   */
  public void invalidate(ObjectName name) throws JMException {
    interceptor.invalidate(name, true);
  }

  /**
   * Invalidate a registered MBean.
   * @param name the name of the object to remove
   * @param wait passed on to the interceptor
   * @throws JMException thrown if a JMX error occured
   */
  public void invalidate(ObjectName name, boolean wait) throws JMException {
    interceptor.invalidate(name, wait);
  }

  /**
   * Invalidate registered MBeans.
   * @param names an array of the objects to remove
   * @throws JMException thrown if a JMX error occured
   */
  public void invalidate(ObjectName[] names) throws JMException {
    interceptor.invalidate(names, true);
  }

  /**
   * Invalidate registered MBeans.
   * @param names the array of objects to remove
   * @param wait passed on to the interceptor
   * @throws JMException thrown if a JMX error occured
   */
  public void invalidate(ObjectName[] names, boolean wait) throws JMException {
    interceptor.invalidate(names, wait);
  }

  /**
   * Refresh connected MBeans
   * @param name ObjectName of the mbean to refresh connected
   * @throws JMException thrown if a JMX error occured
   */
  public void refreshConnected(ObjectName name) throws JMException {
    interceptor.refreshConnected(name);
  }

  /**
   * Registers a top-level MBean on startup.
   *
   * @param name the name of the MBean
   * @param providerMBean provider MBean object to register
   * @throws JMException thrown if a JMX error occured
   */
  public void registerMBeanOnStartup(ObjectName name, Object providerMBean) throws JMException {
    interceptor.registerMBeanOnStartup(name, providerMBean, this);
  }


  /**
   * Registers a top-level MBean.
   * @param name the name of the MBean
   * @param providerMBean provider MBean object to register
   * @throws JMException thrown if a JMX error occured
   */
  public void registerMBean(ObjectName name, Object providerMBean) throws JMException {
    interceptor.registerMBean(name, providerMBean, this);
  }


  /**
   * Returns an MBean with a given ObjectName.
   * @param name the name of the MBean requested
   * @param instantiate whether the MBean may be instantiated
   * @return the MBean with the given name
   * @throws JMException thrown if a JMX error occured
   */
  public Object getMBean(ObjectName name, boolean instantiate) throws JMException {
    return interceptor.getMBean(name, instantiate, this);
  }


 /**
  * Create an MBeanObjectName from a given Hashtable.
  * The object name contains the key property CONNECTION_KEY with the connection id
  * and the default domain of the interceptor.
  * @param props Properties of the object name
  * @return Object Name for these properties
  * @throws JMException thrown if a JMX error occured
  */
  public ObjectName createObjectName(Hashtable props) throws JMException {
    // This writes into the caller's table, and any CONNECTION_KEY already there is replaced by
    // this connection's id.
    props.put(ProviderConnection.CONNECTION_KEY, connectionId);
    return new ObjectName(interceptor.getDefaultDomain(), props);
  }

  /**
   * Create an MBeanObjectName from a given key value pair.
   * The object name contains the key property CONNECTION_KEY with the connection id
   * and the default domain of the interceptor.
   * @param key Key of the Property
   * @param value Value of this Property
   * @return Object Name for this property
   * @throws JMException thrown if a JMX error occured
   */
  public ObjectName createObjectName(String key, String value) throws JMException {
    Hashtable props = new Hashtable<>();
    props.put(key, value);
    // This is put after the caller's pair, so a key equal to CONNECTION_KEY ends up holding the
    // connection id.
    props.put(ProviderConnection.CONNECTION_KEY, connectionId);
    return new ObjectName(interceptor.getDefaultDomain(), props);
  }


  //-------------------------------------------------------------------
  // these methods are used by the interceptor to efficiently unregister
  // MBeans connected to this ProviderConnectionInfo instance
  //-------------------------------------------------------------------

  public synchronized boolean registerNewMBean(LazyMBeanInfo newObj) {
    // no registration of new objects in this connection is possible
    // while the connection is not used
    if (usedCount <= 0) {
      // Registration is refused while usedCount is 0 or below. The caller gets false and nothing
      // is linked.
      return (false);
    }

    newObj.setNextMBeanInConnection(first);
    newObj.setPrevMBeanInConnection(null);
    if (first != null) {
      first.setPrevMBeanInConnection(newObj);
    }
    first = newObj;

    return (true);
  }

  public synchronized void unregisterMBean(LazyMBeanInfo remObj) {

    // This works only from remObj's own links, so remObj must belong to this connection's list.
    if (remObj.getNextMBeanInConnection() != null) {
      remObj.getNextMBeanInConnection().setPrevMBeanInConnection(remObj.getPrevMBeanInConnection());
    }

    if (remObj.getPrevMBeanInConnection() != null) {
      remObj.getPrevMBeanInConnection().setNextMBeanInConnection(remObj.getNextMBeanInConnection());
    }

    if (first == remObj) {
      first = remObj.getNextMBeanInConnection();
    }
  }

  public synchronized LazyMBeanInfo getNext() {

    // The head is popped and its forward link cleared, so each MBean is handed out once.
    LazyMBeanInfo result = first;
    if (first != null) {
      first = first.getNextMBeanInConnection();
      if (first != null) {
        first.setPrevMBeanInConnection(null);
      }
      result.setNextMBeanInConnection(null);
    }
    return (result);
  }

  public void invalidateMBeans(boolean wait) {
    // Each pop holds the monitor only briefly, and the interceptor call runs without it, so MBeans
    // registered at the head meanwhile are drained too. A failure is traced and the loop moves on.
    LazyMBeanInfo next = getNext();
    while (next != null) {
      ObjectName name = null;
      try {
        name = next.getObjectName();
        interceptor.invalidateMBean(name, wait);
      } catch (JMException jmException) {
        LOCATION.traceThrowableT(500, "Failed to invalidate MBean " + name, jmException);
      }
      next = getNext();
    }
  }

  /**
   * Unregister a registered MBean.
   * @param name the name of the object to remove
   * @throws JMException thrown if a JMX error occured
   */
  public void unregisterMBean(ObjectName name) throws JMException {
    interceptor.unregisterMBean(null, name);
  }


  public void invalidateTimeStamp() {
    // This records the time of last use, and isInactive measures the timeout from it.
    timeStamp = System.currentTimeMillis();
  }

  public void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }


  public boolean isInactive() {
    // A dead connection is always inactive, and with timeout <= 0 a live one never is. Example:
    // stamp 10000 and timeout 5000 become inactive once the clock passes 15000.
    if (connection.isAlive()) {
      if (timeout > 0) {
        if (System.currentTimeMillis() > this.timeStamp + timeout) {
          return (true);
        } else {
          return (false);
        }
      } else {
        return (false);
      }
    } else {
      return (true);
    }
  } // isInactive method


  /**
   * Set a new connection timeout value.
   * @param timeout time in ms after which an unused connection is inactive
   */
  public void setConnectionTimeout(long timeout) {
    this.timeout = timeout;
  }

}
