/*
 * Keeps the LazyMBeanInfo of each known MBean under its ObjectName in a concurrent map, and
 * reports when the map holds more entries than a fixed bound. The cache only counts and never
 * evicts by itself. ProviderInterceptor adds an entry before it registers the MBean in the server,
 * removes it when registration fails or the MBean is dropped, and asks isOverBound after each
 * registration to decide whether to evict.
 */
package com.sap.jmx.provider;

import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

/**
 * The one cache of every LazyMBeanInfo the framework knows, by object name.
 *
 * It has a bound: beyond it, the interceptor drops the entries that LazyMBeanInfo.getLast names.
 */
public class LazyObjectNameCache {

  /**
   * ConcurrentHashMap allows neither null keys nor null values, so a null name or descriptor makes
   * get, add and remove throw NullPointerException.
   */
  private ConcurrentHashMap<ObjectName, LazyMBeanInfo> infos = new ConcurrentHashMap<>();

  private int bound;

  /**
   * @param bound number of entries the cache is meant to hold at most
   */
  public LazyObjectNameCache(int bound) {
    this.bound = bound;
  }

  /**
   * @param name the name of the MBean
   * @return the descriptor of the MBean, or null if the name is unknown
   */
  public LazyMBeanInfo getLazyMBeanInfo(ObjectName name) {
    return (infos.get(name));
  }

  /**
   * @param name the name of the MBean
   * @param info the descriptor of the MBean
   * @return true if it was added, false if the name is known already
   */
  public boolean add(ObjectName name, LazyMBeanInfo info) {
    // putIfAbsent checks and inserts in one atomic step, so when two threads register the same
    // name at once only one of them gets true.
    return (infos.putIfAbsent(name, info) == null);
  }

  /**
   * Removes the descriptor, if it still stands under its name.
   *
   * @param name the name of the MBean
   * @param info the descriptor of the MBean
   */
  public void remove(ObjectName name, LazyMBeanInfo info) {
    // The two-argument remove drops the entry only if the name still maps to this very descriptor,
    // so undoing one registration cannot remove a descriptor that another registration has put
    // under the same name.
    infos.remove(name, info);
  }

  /**
   * @return the number of entries
   */
  public int size() {
    return (infos.size());
  }

  /**
   * @return true if the cache holds more entries than its bound
   */
  public boolean isOverBound() {
    // The bound itself is allowed: with a bound of 4, four entries are not over it and five are.
    return (infos.size() > bound);
  }
}
