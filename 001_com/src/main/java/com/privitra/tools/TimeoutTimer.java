package com.privitra.tools;

/**
 * The Class TimeoutTimer.
 *
 */
public class TimeoutTimer extends Thread {
  /** The timeout. */
  private volatile long timeout;

  /** The sync object. */
  private Object syncObject = new Object();

  /** The reset pending. */
  private volatile boolean resetPending;

  /** The callback. */
  private TimeoutCallbackInterface callback;

  /** The running. */
  private volatile boolean running = false;

  /** The forever. */
  private boolean forever;

  /**
   * Instantiates a new timeout timer.
   *
   * @param timeout
   *          the timeout
   * @param callback
   *          the callback
   */
  public TimeoutTimer(long timeout, TimeoutCallbackInterface callback) {
    this(timeout, callback, false);
  }

  /**
   * Instantiates a new timeout timer.
   *
   * @param timeout
   *          the timeout
   * @param callback
   *          the callback
   * @param forever
   *          the forever
   */
  public TimeoutTimer(long timeout, TimeoutCallbackInterface callback, boolean forever) {
    this.timeout = timeout;
    this.callback = callback;
    this.forever = forever;
    setName("Timeout" + timeout);
  }

  /**
   * Reset.
   *
   * @param timeout
   *          the timeout
   */
  public void reset(long timeout) {
    // Setting the flag under the same lock the timer waits on ensures the wake-up is not mistaken
    // for a timeout.
    synchronized (syncObject) {
      this.timeout = timeout;
      resetPending = true;
      syncObject.notify();
    }
  }

  /**
   * Reset.
   */
  public void reset() {
    // Restarts the wait with the current timeout.
    reset(timeout);
  }

  /**
   * Gets the timeout.
   *
   * @return timeout
   */
  public long getTimeout() {
    return timeout;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Thread#run()
   */
  @Override
  public void run() {

    running = true;

    try {

      synchronized (syncObject) {

        while (running) {
          // A timeout of 0 waits until notified, never firing on its own.
          syncObject.wait(timeout);

          if (!running) {
            break;
          }

          // A reset wakes the wait early; the loop then waits a full timeout again.
          if (resetPending) {
            resetPending = false;
            continue;
          }

          // time has passed without reset.

          callback.tiemeoutFired();

          // Without forever the callback fires at most once.
          if (!forever) {
            break;
          }
        }
      }
    } catch (InterruptedException e) {
      // just quit
    }

    running = false;
  }

  /**
   * Checks if is running.
   *
   * @return true, if is running
   */
  public boolean isRunning() {
    return running;
  }

  /**
   * Exit.
   */
  public void exit() {
    // Cleared before notifying so the woken loop sees it and stops without firing.
    running = false;
    synchronized (syncObject) {
      syncObject.notifyAll();
    }
  }
}
