package com.sap.jmx.provider;

import java.util.Hashtable;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * The effective implementation of this interface by the JMX framework makes it possible
 * for an MBean provider to interact with the JMX framework.
 * 
 * This context object can be used to register MBeans of a provider connection.
 * 
 */
public interface ProviderContext {

  /**
   * Returns the connection Id.
   * @return connection Id
   */
  public String getConnectionId();
  
  /**
   * Convenience method to create an object name for this connection.
   * 
   * @param name the key of the property
   * @param value the value of the property
   * @throws JMException Raised if the object name could not be created.
   * 
   */
  public ObjectName createObjectName(String name, String value) throws JMException;  
  /**
   * Convenience method to create an object name for this connection.
   * 
   * @param nameValuePairs the hashtable containing the Mbean object name properties
   * @throws JMException Raised if the object name could not be created.
   * 
   */
  public ObjectName createObjectName(Hashtable nameValuePairs) throws JMException;  
  
  /**
   * Invalidates a registered MBean.
   * @param name name of the MBean
   * @throws JMException thrown if a JMX error occured
   */
  public void invalidate(ObjectName name) throws JMException;
  
  /**
   * Invalidates a registered MBean.
   * 
   * @param name name of the MBean
   * @param wait passed on to the interceptor
   * @throws JMException thrown if a JMX error occured
   */
  public void invalidate(ObjectName name, boolean wait) throws JMException;
  
  /**
   * Invalidates several registered MBeans.
   * @param names array of the MBeans
   * @throws JMException thrown if a JMX error occured
   */
  public void invalidate(ObjectName[] names) throws JMException;
  
  /**
   * Invalidates several registered MBeans.
   * 
   * @param names array of the MBeans
   * @param wait passed on to the interceptor
   * @throws JMException thrown if a JMX error occured
   */
  public void invalidate(ObjectName[] names, boolean wait) throws JMException;
  
  /**
   * Refresh connected MBeans.
   * @param name name of the MBean
   * @throws JMException thrown if a JMX error occured
   */
  public void refreshConnected(ObjectName name) throws JMException;
    
  /**
   * Register a top-level MBean on startup.
   * @param name name of the MBean
   * @param providerMBean the live MBean object
   * @throws JMException thrown if a JMX error occured
   */
  public void registerMBeanOnStartup(ObjectName name, Object providerMBean) throws JMException;

	/**
	 * Unregister a registered MBean.
	 * @param name the name of the object to remove
	 * @throws JMException thrown if a JMX error occured
	 */
	public void unregisterMBean(ObjectName name) throws JMException;

  
  /**
   * Register a top-level MBean.
   * @param name name of the MBean
   * @param providerMBean the MBean itself (object)
   * @throws JMException thrown if a JMX error occured
   */
  public void registerMBean(ObjectName name, Object providerMBean) throws JMException;
  
  /**
   * Returns an MBean with a given name.
   * @param name name of the MBean
   * @param instantiate whether the MBean may be instantiated
   * @return providerMBean the MBean itself (object)
   * @throws JMException thrown if a JMX error occured
   */
  public Object getMBean(ObjectName name, boolean instantiate) throws JMException;
  
  /**
   * Set a new connection timeout value.
   * @param timeout time in ms after which an unused connection is inactive.
   */
  public void setConnectionTimeout(long timeout);
  
}
