package com.sap.jmx.provider;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Connection of the framework to an MBean provider.
 *
 * It has to be implemented by the provider.
 *
 **/
public interface ProviderConnection {

  /**
   * The connection key
   */
  public final static String CONNECTION_KEY = "ext_conn";

  /**
   * Initialises the connection.
   * The supplied ProviderContext object can be used to register MBeans to the JMX services.
   *
   * @param context context used to register MBeans on startup
   * @throws JMException thrown if a problem during initialisation occurs
   */
  public void init(ProviderContext context) throws JMException;

  /**
   * Instantiates an MBean
   *
   * @param object the name of the object to instantiate
   * @return the instantiated object
   */
  public Object instantiateMBean(ObjectName object);


  /**
   * @param name                Object Name of MBean to find the connected MBeans
   * @param providerMBeanObject Reference to JMX MBean
   * @return ObjectNames of all MBeans connected to the given one
   */
  public ObjectName[] getConnected(ObjectName name, Object providerMBeanObject) throws ProviderException, JMException;


  /**
   * Checks, if the external provider connection is still alive.
   * @return true if the connection is (still) alive; false otherwise
   */
  public boolean isAlive();

  /**
   * should disconnect the ProviderConnection instance from the provider
   */
  public void disconnect();

}
