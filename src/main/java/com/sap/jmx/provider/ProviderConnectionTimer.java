package com.sap.jmx.provider;

/**
 * Background thread that periodically lets the interceptor check for connection timeouts.
 */
public class ProviderConnectionTimer implements Runnable {

  private boolean active;

  private long checkInterval;

  private ProviderInterceptor interceptor;

  /**
   *
   * @param interceptor    the provider interceptor object
   * @param checkInterval  in ms defines the interval, within the timeout run is executed
   */
  public ProviderConnectionTimer(ProviderInterceptor interceptor, long checkInterval) {
    this.interceptor = interceptor;

    active = true;

    this.checkInterval = checkInterval;
  }


  /**
   * <code>run</code> {@inheritDoc}.
   */
  public void run() {
    while (active) {

      try {
        synchronized (this) {
          // The timed wait lets stopIt wake the thread at once. An interval of 0 waits until
          // notified, so a stopIt that came before the wait is seen here.
          if (active) {
            this.wait(checkInterval);
          }
        }
      } catch (InterruptedException i) {
        active = false;
      }
      // This is rechecked so no timeout check runs after stopIt or an interrupt.
      if (active) {
        interceptor.checkTimeout();
      }

    }
  }


  /**
   * Stop the timer thread.
   */
  public synchronized void stopIt() {
    active = false;
    this.notify();
  }


}
