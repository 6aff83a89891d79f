package com.sap.jmx.provider;

import com.sap.tc.logging.Location;

import javax.management.ObjectName;

/**
 * Thread to search for connected MBeans in the background.
 *
 * Synchronisation is done with a counter and a flag, which tell the background thread to sleep or
 * to proceed. If an MBean is put on the to do list and the LazyLoader is in waitFlag mode
 * then this thread is notified by a wake call.
 *
 **/

public class LazyMBeanLoader implements Runnable {

  // trace and log
  private final static Location LOCATION = Location.getLocation(LazyMBeanLoader.class);

  // max length of the lazy load queue
  private static final int MAX_QUEUE_LENGTH = 1000;

  // offset between the object timestamp and the lazy load timestamp
  private static final int USED_UNUSED_STAMP_DIFF = 100;

  // timestamp counter
  private static int timeStamp = USED_UNUSED_STAMP_DIFF;

  // the provider and the cache containing the MBeans
  private LazyObjectNameCache cache;
  private ProviderInterceptor interceptor;

  // to do list
  private LazyMBeanInfo first;
  /**
   * These form the to-do queue, linked through nextToLoad/prevToLoad. first is processed next.
   */
  private LazyMBeanInfo last;

  private int loadPointer;

  // number of entries in the queue
  private int count;

  // states to put loader thread to sleep
  private boolean waitFlag;

  private int lowestTimeStamp = -1;

  /**
   * @return a system wide unique timestamp
   */
  public static synchronized int getTimeStamp() {
    // The counter starts at USED_UNUSED_STAMP_DIFF, so a lazy-load stamp derived by subtracting it
    // is at least 0 and never equals the unset value -1.
    return (timeStamp++);
  }

  /**
   * Constructor.
   * Initialises the object references of the cache and the interceptor
   *
   * @param cache       the cache instance
   * @param interceptor the interceptor instance
   */
  public LazyMBeanLoader(LazyObjectNameCache cache, ProviderInterceptor interceptor) {
    this.cache = cache;
    this.interceptor = interceptor;

    lowestTimeStamp = -1;

    loadPointer = 0;
    count = 0;
    waitFlag = false;

    // create the background thread and start it
    new Thread(this).start();
  }


  /**
   * Puts the given objectname on the to do list to be lazily loaded.
   * The last one inserted is processed first.
   * If the object is already on the list, then it is just moved to the top of the list.
   * If necessary this function wakes up the background thread from a sleep cycle.
   * If the list exceeds the MAX_QUEUE_LENGTH, then elements from the end of the queue are
   * removed.
   *
   * @param name the mbean name to be put on the to do list
   */
  public void lazyLoad(ObjectName name) {
    // insert any non lazy objects for which we have an object name
    LazyMBeanInfo inInfo = cache.getLazyMBeanInfo(name);
    if (inInfo != null) {
      // Example: objectTimeStamp 250 gives 150, so connected MBeans stamped with it rank older
      // than their parent. Names unknown to the cache are ignored.
      inInfo.setLazyLoadTimeStamp(inInfo.getObjectTimeStamp() - USED_UNUSED_STAMP_DIFF);
      insertFirst(inInfo);
    }
  } // lazyLoad

  /**
   * Get the current first element in the list and remove it from this list
   *
   * @return the first element in the list
   */
  private synchronized LazyMBeanInfo getFirst() {

    // A non-empty queue is required. The removed head already has a null prevToLoad.
    LazyMBeanInfo first2Load = first;
    first = first.getNextToLoad();
    if (first != null) {
      first.setPrevToLoad(null);
    }

    // clean up references of the removed element
    first2Load.setNextToLoad(null);

    if (last == first2Load) {
      last = null;
    }

    count--;

    return (first2Load);
  } // getFirst

  /**
   * Insert the object at the top of the to do list
   *
   * @param insertedMBean the MBean descriptor to insert
   */
  private synchronized void insertFirst(LazyMBeanInfo insertedMBean) {

    // remove the object, if it already exists

    // an object already queued is not counted again
    boolean queued = (first == insertedMBean) || (insertedMBean.getPrevToLoad() != null);
    if (insertedMBean.getNextToLoad() != null) {
      // Unlinking first lets an item already queued simply move to the head.
      insertedMBean.getNextToLoad().setPrevToLoad(insertedMBean.getPrevToLoad());
    }

    if (insertedMBean.getPrevToLoad() != null) {
      insertedMBean.getPrevToLoad().setNextToLoad(insertedMBean.getNextToLoad());
    }

    if (first == insertedMBean) {
      first = insertedMBean.getNextToLoad();
    }
    if (last == insertedMBean) {
      last = insertedMBean.getPrevToLoad();
    }

    // put it to the top of the queue

    insertedMBean.setNextToLoad(first);
    insertedMBean.setPrevToLoad(null);
    if (first != null) {
      first.setPrevToLoad(insertedMBean);
    }

    first = insertedMBean;

    if (last == null) {
      last = insertedMBean;
    }

    // The loader thread is woken only when it is parked in run.
    if (waitFlag) {
      notify();
    }

    if (!queued) {
      count++;
    }

    // Beyond MAX_QUEUE_LENGTH entries the tail, the longest-waiting entry, is dropped.
    if (count > MAX_QUEUE_LENGTH) {
      removeLast();
    }
  }

  /**
   * Remove the last object of the queue from the to do list.
   */
  private synchronized void removeLast() {

    // With a single entry, first and last both end up null.
    if (first == last) {
      first = null;
    }

    last = last.getPrevToLoad();
    if (last != null) {
      // last.getNextToLoad() is the dropped entry, and its back link is cleared here.
      last.getNextToLoad().setPrevToLoad(null);
      last.setNextToLoad(null);
    }
    count--;
  }

  /**
   * Method run. Background thread executing search for connected MBeans and registration
   * of these MBeans in the interceptor.
   */
  public void run() {
    while (true) {
      LazyMBeanInfo obj = null;

      // synchronized
      synchronized (this) {
        // wait, if no items are in the queue
        while (count == 0) {
          // waitFlag tells insertFirst to notify. An interrupt is traced; after it, or a spurious
          // wakeup, the thread waits on while the queue is empty.
          waitFlag = true;
          try {
            wait();
          } catch (InterruptedException iException) {
            LOCATION.traceThrowableT(500, "run() interrupted", iException);
          }
          waitFlag = false;
        }
      }

      // get object at the top of the list
      obj = this.getFirst();

      // execute search
      if (obj != null && obj.isRegistered()) {
        // Only registered entries are searched. Failures are traced so the thread keeps running.
        ProviderConnectionInfo p = obj.getProvider();
        ObjectName o = null;
        try {
          o = obj.getObjectName();
          ObjectName[] connected = p.getConnection().getConnected(o, obj.getMBean());
          if (connected != null) {
            registerConnectedMBeans(connected, p, obj.getLazyLoadTimeStamp());
          }
        } catch (Exception e) {
          LOCATION.traceThrowableT(500, "Error trying to obtain connected mbeans for " + o, e);
        }

      }
    }
  } // run


  /**
   * Register all unknown MBeans in a list of connected MBeans to the interceptor.
   *
   * @param connected         array of connected MBeans
   * @param provider          the provider these objects belongs to
   * @param lazyLoadTimeStamp the lazy load timestamp of the associated MBean of these beans
   */
  private void registerConnectedMBeans(ObjectName[] connected, ProviderConnectionInfo provider, int lazyLoadTimeStamp) {
    for (int i = 0; i < connected.length; i++) {
      LazyMBeanInfo inInfo = cache.getLazyMBeanInfo(connected[i]);

      // Names already in the cache are skipped. New ones get the parent's lazy-load stamp.
      if (inInfo == null) {
        interceptor.registerMBean(connected[i], provider, lazyLoadTimeStamp);
      }
    }
  } // registerConnectedMBeans 


}
