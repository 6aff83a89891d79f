package com.sap.jmx.provider;

import com.sap.tc.logging.Location;

import javax.management.ObjectName;

/*
 * This class is used to keep some state information about a lazy MBean.
 * It is used to synchronize multi-threaded access of clients and to keep the MBean information
 * while MBeans are loaded lazily.
 *
 * It also holds a pointer to the MBean instance itself. If the MBean is lazy loaded, then the MBean reference
 * will be null for the time between registration and the actual lazy loading process (except it has
 * already been instantiated by the client)
 *
 * State:
 *
 * isRegistered: This MBean is not known by the server unless this flag is set to true. These objectnames
 * are only used to do a lazy loading on this MBean.
 *
 * hasExclusive: True if a client has locked this MBean for exclusive use (eg. unregister)
 *
 * waitForExclusive: > 0 if clients try to obtain an exclusive lock, this counter allows multiple threads to wait.
 *
 * lockCount: Counts the number of clients trying to lock a MBean. Then only MBeans are unlocked if this counter
 * has reached zero. Each getAttribute, setAttribute, invoke methodes increase this counter.
 *
 * ObjectTimeStamp: An artificaial timestamp to determine the use of this object in the cache other that the
 * MRU list.
 *
 * LazyLoadTimeStamp: This is the objectTimeStamp value of this MBean at the time of registration of a new
 * connected MBean. Therefore it is not bigger than the objectTimeStamp, because the objectTimeStamp is
 * used to bring this instance to the top of the MRU list.
 *
 * mainFlag: Used to find out if this MBean also exists in the main cache. This flag is true if this MBean is
 * held by a hard reference in the main cache. It can be set back to false if this object is refreshed
 * from the main cache after it had been recycled.
 *
 *
 * The state hasExclusive, waitForExclusive, lockCount may only be seen and modified if a lock
 * to the this object has been obtained. This lock is done by the synchronized methodes of the class
 * LazyMBeanInfo itself.
 */
public class LazyMBeanInfo {
  // trace and log
  private final static Location LOCATION = Location.getLocation(LazyMBeanInfo.class);

  // variables to implement the lru linked list
  private static LazyMBeanInfo first = null;
  /**
   * The list runs from first (newest) to last. addNew puts items at the head, and addNewUnused
   * puts them directly after mid. getLast and getLowestTimeStamp read mid whenever last is set, so
   * mid must not be null while last is not.
   */
  private static LazyMBeanInfo last = null;
  private static LazyMBeanInfo mid = null;

  // attributes
  private boolean isRegistered;
  private boolean hasExclusive;
  /**
   * While this is above 0, addLock refuses new shared locks, so threads waiting for the exclusive
   * lock are not starved by a stream of readers.
   */
  private int waitForExclusive;
  private int lockCount;
  private LazyMBeanInfo next;
  private LazyMBeanInfo prev;
  /**
   * -1 means not yet stamped. Stamps from LazyMBeanLoader.getTimeStamp start at 100, and lazy-load
   * stamps derived from them start at 0.
   */
  private int objectTimeStamp;
  private int lazyLoadTimeStamp;
  private Object mBean;
  private ProviderConnectionInfo provider;
  private ObjectName name;
  private boolean mainFlag;

  private LazyMBeanInfo nextToLoad;
  private LazyMBeanInfo prevToLoad;
  private static LazyMBeanLoader loader = ProviderInterceptor.getLazyMBeanLoader();

  private LazyMBeanInfo nextMBeanInConnection;
  private LazyMBeanInfo prevMBeanInConnection;


  /**
   * Returns a string with internal information of this linked list
   *
   * @return internal state string
   */
  public static String printInfo() {
    String result = "";
    if (first == null) {
      result += "First: null";
    } else {
      result += "First: " + first.getObjectName();
    }
    if (mid == null) {
      result += "Mid: null";
    } else {
      result += "Mid: " + mid.getObjectName();
    }
    if (last == null) {
      result += "Last: null";
    } else {
      result += "Last: " + last.getObjectName();
    }
    return (result);
  }

  /**
   * Move this MBean to the top of the linked list
   *
   * @param doMove the item to move to the top
   */
  private static synchronized void moveAhead(LazyMBeanInfo doMove) {

    // An item already at the head keeps its place and its objectTimeStamp, but is queued for lazy
    // loading like any other.
    if (first == doMove) {
      if (LazyMBeanInfo.getLowestTimeStamp() > doMove.getLazyLoadTimeStamp()) {
        loader.lazyLoad(doMove.getObjectName());
      }
      return;
    }

    // remove it from the current position

    if (doMove.prev != null) {
      doMove.prev.next = doMove.next;
    }

    if (doMove.next != null) {
      doMove.next.prev = doMove.prev;
    }

    if (last == doMove) {
      if (doMove.prev != null) {
        last = doMove.prev;
      }
    }

    // mid moves to a neighbour that stays in the list, preferring the older side, so the split
    // stays in place.
    if (mid == doMove) {
      if (doMove.next != null) {
        mid = doMove.next;
      } else if (doMove.prev != null) {
        mid = doMove.prev;
      }
    }

    // move it to the top of the list

    if (first != null) {
      first.prev = doMove;
    }

    doMove.next = first;
    doMove.prev = null;

    first = doMove;

    // update the objectTimestamp

    doMove.setObjectTimeStamp(LazyMBeanLoader.getTimeStamp());

    // it is possible that only the mid list contains objects to load
    // So in case of moveAhead we need to check this case and insert the
    // mid object to load by setting the timestamp in the lazyloader

    if (LazyMBeanInfo.getLowestTimeStamp() > doMove.getLazyLoadTimeStamp()) {
      // This holds for the initial lazyLoadTimeStamp of -1 as long as stamps stay non-negative. It
      // runs while the class monitor is held, so the loader's monitor is taken inside it.
      loader.lazyLoad(doMove.getObjectName());
    }

  }

  /**
   * Add item to the MRU list auxilary
   *
   * @param insert item to insert
   */
  private static synchronized void addNew(LazyMBeanInfo insert) {
    // The new item becomes the head. mid and last change only when the list was empty.
    if (first != null) {
      first.prev = insert;
      insert.next = first;
      insert.prev = null;
      first = insert;
    } else {
      first = insert;
      insert.next = null;
      insert.prev = null;
      last = insert;
      mid = insert;
    }
  }

  /**
   * Add item to the MRU list auxilary
   *
   * @param insert item to insert
   */
  private static synchronized void addNewUnused(LazyMBeanInfo insert) {
    // Items with a supplied stamp go right after mid, so each later one sits ahead of earlier
    // ones. If mid was last, the new item becomes last.
    if (mid != null) {
      insert.next = mid.next;
      insert.prev = mid;
      if (mid.next != null) {
        mid.next.prev = insert;
      }
      mid.next = insert;
      if (last == mid) {
        last = insert;
      }
    } else {
      first = insert;
      insert.next = null;
      insert.prev = null;
      last = insert;
      mid = insert;
    }
  }

  /**
   * Remove an object from the MRU list
   *
   * @param doRemove item to removed from list
   */
  private static synchronized void remove(LazyMBeanInfo doRemove) {
    if (doRemove.prev != null) {
      doRemove.prev.next = doRemove.next;
    }
    if (doRemove.next != null) {
      doRemove.next.prev = doRemove.prev;
    }
    if (first == doRemove) {
      first = doRemove.next;
    }
    if (last == doRemove) {
      last = doRemove.prev;
    }
    // mid prefers the newer neighbour. Removing the only item leaves first, last and mid all null.
    if (mid == doRemove) {
      if (doRemove.prev != null) {
        mid = doRemove.prev;
      } else {
        mid = doRemove.next;
      }
    }
    // Clearing the links makes a repeated remove, or a remove of an unlinked item, change nothing.
    doRemove.prev = null;
    doRemove.next = null;
  }

  /**
   * Get the item that might be removed, because no one else uses it
   *
   * @return LazyMBeanInfo last item in oldest list
   */
  public static synchronized LazyMBeanInfo getLast() {
    // Only last and mid are candidates, and the one with the lower stamp is chosen. A candidate
    // still held by the main cache is moved to the head and null is returned, so null does not
    // always mean the list is empty.
    if (last != null) {
      // figure out which ot the two last entries have the lowest timestamp
      if (last.getObjectTimeStamp() < mid.getObjectTimeStamp()) {

        // check if this in the main cache
        if (last.getMainFlag()) {
          moveAhead(last);
          return (null);
        } else {
          return (last);
        }
      } else {
        if (mid.getMainFlag()) {
          moveAhead(mid);
          return (null);
        } else {
          return (mid);
        }
      }
    } else {
      return (null);
    }
  }

  /**
   * Get the lowest timestamp in the MRU list to reflect removal from cache
   *
   * @return lowest timestemp in the list
   */
  public static synchronized int getLowestTimeStamp() {
    // -1 signals an empty list.
    if (last == null) {
      return -1;
    } else if (last.getObjectTimeStamp() < mid.getObjectTimeStamp()) {
      return last.getObjectTimeStamp();
    } else {
      return mid.getObjectTimeStamp();
    }
  } // getLowestTimeStamp

  /**
   * Constructor, create a new instance.
   *
   * @param name the name of the MBean
   */
  public LazyMBeanInfo(ObjectName name) {

    this.name = name;
    this.isRegistered = false;
    this.hasExclusive = false;
    this.lockCount = 0;
    this.waitForExclusive = 0;
    this.objectTimeStamp = -1;
    this.lazyLoadTimeStamp = -1;
    this.mainFlag = false;
  }


  /**
   * @return true if the lock was added, otherwise false
   */
  public synchronized boolean addLock() {
    // This fails at once instead of waiting. The caller gets false while an exclusive lock is held
    // or awaited.
    if (hasExclusive || (waitForExclusive > 0)) {
      return false;
    }
    // moveAhead takes the class monitor while this instance's monitor is held. Code holding the
    // class monitor must not then lock an instance, or the order is reversed.
    this.lockCount++;
    moveAhead(this);
    return true;
  }


  /**
   * Remove one lock
   */
  public synchronized void removeLock() {
    // Each call must balance an addLock or reduceExclusiveLock. provider is set only by register,
    // so the instance must already be registered.
    this.lockCount--;

    // For MBeans, that are used in a connection, we invalidate the timestamp at the end of a callback
    provider.invalidateTimeStamp();

    // Only the last release wakes threads, and only when an exclusive claimant is waiting.
    // waitForLock threads never wait on lockCount.
    if ((this.lockCount == 0) && (waitForExclusive > 0)) {
      notifyAll();
    }
  }


  /**
   * Check if the MBean is already registered
   *
   * @return true iff this MBean has already been registered
   */
  public boolean isRegistered() {
    return (this.isRegistered);
  }


  /**
   * Register this MBean; if this MBean is already registered, it is not done again
   *
   * @param mBean      the MBean
   * @param provider   the provider, this MBean belongs to
   * @param objectTime use the defined timestamp for this MBean instead of the current timestamp
   * @return true if the object has been registered, false if does already exist
   */
  public boolean register(Object mBean, ProviderConnectionInfo provider, int objectTime) {

    // if not exists, then register    
    if (!this.isRegistered) {
      this.isRegistered = true;

      // add a new entry to the linked list
      if (objectTime == -1) {
        // -1 means stamp now and insert at the head. Any other value is kept as given and the item
        // goes after mid, e.g. objectTime 150 ranks older than a parent stamped 250.
        objectTimeStamp = LazyMBeanLoader.getTimeStamp();
        addNew(this);
      } else {
        objectTimeStamp = objectTime;
        addNewUnused(this);
      }
      this.mBean = mBean;
      this.provider = provider;
      return (true);

    } else {
      return (false);
    }
  }

  /**
   * Unregister this MBean
   *
   * @return true if this MBean was registered before
   */
  public boolean unregister() {
    boolean wasRegistered = this.isRegistered;
    // remove changes nothing on an unlinked instance, so this also works on one that was never
    // registered.
    LazyMBeanInfo.remove(this);
    this.isRegistered = false;
    return wasRegistered;
  }


  /**
   * Enter in a locked state of the MBean; No callback as setAtttribute, getAttribute, invoke,
   * addNotificationListeners may be done as long as exclusive access to this MBean is needed.
   */
  public synchronized void waitForLock() {
    while (hasExclusive) {
      try {
        // An interrupt is only traced. The loop keeps waiting, and the cleared interrupt status is
        // not restored.
        wait();
      } catch (InterruptedException iException) {
        LOCATION.traceThrowableT(500, "waitForLock() interrupted", iException);
      }
    }
  }


  /**
   * Enter in an exclusibe locked state of the MBean
   *
   * @return true if the exclusive lock could be obtained; otherwise false
   */
  public synchronized boolean addExclusiveLock() {
    // This does not block. It fails if any shared or exclusive lock is held, and
    // waitForExclusiveLock is the waiting counterpart.
    if (hasExclusive || (this.lockCount > 0)) {
      return false;
    }
    hasExclusive = true;
    return true;
  }

  /**
   * Wait for exclusive lock. This is implemented by notifyAll() and Wait()
   *
   */
  public synchronized void waitForExclusiveLock() {
    while (hasExclusive || (this.lockCount > 0)) {
      try {
        // The counter is raised around each wait so addLock refuses new shared locks meanwhile,
        // and finally lowers it even on interrupt. On return the bean is free, but no lock is
        // taken here.
        waitForExclusive++;
        wait();
      } catch (InterruptedException iException) {
        LOCATION.traceThrowableT(500, "waitForExclusiveLock() interrupted", iException);
      } finally {
        waitForExclusive--;
      }
    }
  }

  /**
   * Remove exclusibe lock of the MBean
   */
  public synchronized void removeExclusiveLock() {
    // notifyAll wakes both waitForLock and waitForExclusiveLock threads, which recheck their
    // conditions. This requires provider, so the instance must be registered.
    hasExclusive = false;

    // For MBeans, that are used in a connection, we invalidate the timestamp at the end of a callback
    provider.invalidateTimeStamp();

    notifyAll();
  }

  /**
   * reduce the exclusive lock to a normal lock
   */
  public synchronized void reduceExclusiveLock() {
    // Exclusive becomes shared within one monitor hold, so no other exclusive claimant can get in
    // between. Woken exclusive waiters see lockCount > 0 and wait again.
    hasExclusive = false;
    lockCount++;
    notifyAll();
    moveAhead(this);
  }

  /**
   * @return the objectTimeStamp of this instance
   */
  public int getObjectTimeStamp() {
    return (objectTimeStamp);
  }

  /**
   * Set the objectTimeStamp of this MBean
   *
   * @param objectTimeStamp the timestamp to set
   */
  public void setObjectTimeStamp(int objectTimeStamp) {
    this.objectTimeStamp = objectTimeStamp;
  }

  /**
   * @return the lazyLoadTimeStamp of this instance
   */
  public int getLazyLoadTimeStamp() {
    return (lazyLoadTimeStamp);
  }

  /**
   * @param lazyLoadTimeStamp the timestamp to set
   */
  public void setLazyLoadTimeStamp(int lazyLoadTimeStamp) {
    this.lazyLoadTimeStamp = lazyLoadTimeStamp;
  }

  /**
   * @return a reference to the MBean instance represented by this class
   */
  public Object getMBean() {
    return (mBean);
  }

  /**
   * @return a reference to the provider this MBean belongs to
   */
  public ProviderConnectionInfo getProvider() {
    return (provider);
  }

  /**
   * @return the object name represented by this class
   */
  public ObjectName getObjectName() {
    return (name);
  }

  /**
   * Set the pointer to the next element int the list
   *
   * @param next element  in the to do list
   */
  public void setNextToLoad(LazyMBeanInfo next) {
    this.nextToLoad = next;
  }

  /**
   * Set the pointer to the prev element int the list
   *
   * @param prev element  in the to do list
   */
  public void setPrevToLoad(LazyMBeanInfo prev) {
    this.prevToLoad = prev;
  }

  /**
   * @return the next element in the to do list
   */
  public LazyMBeanInfo getNextToLoad() {
    return (this.nextToLoad);
  }

  /**
   * @return the previous element in the to do list
   */
  public LazyMBeanInfo getPrevToLoad() {
    return (this.prevToLoad);
  }

  /**
   * Set this MBean as a part of the main cache or not
   *
   * @param mainCache true if this MBean is in the main cache
   */
  public void setMainFlag(boolean mainCache) {
    this.mainFlag = mainCache;
  }

  /**
   * @return true if this is a part of the main cache
   */
  public boolean getMainFlag() {
    return (this.mainFlag);
  }

  /**
   * @param next LazyMBeanInfo in list
   */
  public void setNextMBeanInConnection(LazyMBeanInfo next) {
    nextMBeanInConnection = next;
  }

  /**
   * @return object descriptor for next MBean in connected list
   */
  public LazyMBeanInfo getNextMBeanInConnection() {
    return (nextMBeanInConnection);
  }

  /**
   * @param prev previous LazyMBeanInfo in list
   */
  public void setPrevMBeanInConnection(LazyMBeanInfo prev) {
    prevMBeanInConnection = prev;
  }

  /**
   * @return object descriptor for previous MBean in connected list
   */
  public LazyMBeanInfo getPrevMBeanInConnection() {
    return (prevMBeanInConnection);
  }


  /**
   * Represent the state of this object.
   *
   * @return a string representing the internal state of this object
   */
  public String toString() {
    String state = " IsRegistered: " + this.isRegistered + " HasExclusive: " + this.hasExclusive +
                   " WaitForExclusive: " + this.waitForExclusive + " LockCount: " + this.lockCount +
                   " ObjectTimeStamp: " + this.objectTimeStamp + " LazyLoadTimeStamp: " + this.lazyLoadTimeStamp +
                   " mBean: " + this.mBean + " MainFlag: " + this.mainFlag;

    if (next != null) {
      state += " Next: " + next.getObjectName();
    } else {
      state += " Next: null";
    }

    if (prev != null) {
      state += " Prev: " + prev.getObjectName();
    } else {
      state += " Prev: null";
    }

    if (nextToLoad != null) {
      state += " NextToLoad: " + nextToLoad.getObjectName();
    } else {
      state += " NextToLoad: null";
    }

    if (prevToLoad != null) {
      state += " PrevToLoad: " + prevToLoad.getObjectName();
    } else {
      state += " PrevToLoad: null";
    }

    return state;
  }// toString method

}
