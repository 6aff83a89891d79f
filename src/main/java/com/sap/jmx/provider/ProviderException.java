/*
 * A checked exception that carries only a message, thrown by a provider that cannot answer the
 * framework.
 */
package com.sap.jmx.provider;

/**
 * Raised by an MBean provider that cannot answer the framework, e.g. while it looks for the
 * MBeans connected to a given one.
 */
public class ProviderException extends Exception {

  /**
   * @param message what went wrong
   */
  public ProviderException(String message) {
    super(message);
  }
}
