/*
 * Holds the name of an MBean provider; ProviderInterceptor.connect appends "_" and a running
 * counter to it to form each connection id, e.g. "example_1".
 */
package com.sap.jmx.provider;

/**
 * Descriptor of an MBean provider, to which its connections belong.
 */
public class ProviderInfo {

  private String name;

  /**
   * @param name name of the provider; the ids of its connections start with it, so it has to be
   *             valid as a value in an object name
   */
  public ProviderInfo(String name) {
    this.name = name;
  }

  /**
   * @return the name of the provider
   */
  public String getName() {
    return (name);
  }
}
