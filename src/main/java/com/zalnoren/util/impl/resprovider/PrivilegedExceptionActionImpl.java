package com.zalnoren.util.impl.resprovider;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.osgi.framework.Bundle;

/**
 * set() takes the lock and run() releases it once it has copied type, arg and bundle, so a shared
 * instance serves one caller at a time between set and run.
 */
class PrivilegedExceptionActionImpl implements PrivilegedExceptionAction {

  private int type;
  private Object arg;
  private Bundle bundle;

  private boolean locked = false;
  private int waiting = 0;

  void set(
    int type,
    Object arg,
    Bundle bundle
  ) {
    lock();
    this.type = type;
    this.arg = arg;
    this.bundle = bundle;
  }

  public Object run() throws IOException {
    Object arg = this.arg;
    Bundle bundle = this.bundle;
    int type = this.type;
    unlock();

    switch (type) {
      case 1:
        return Type.openResourceStream0((String) arg, bundle);
      case 2:
        return ResourceBundle.getURL0(bundle, arg);
      case 3:
        Resources.processBundle0(bundle, (Boolean) arg);
      default:
        return null;
    }
  }

  private synchronized void lock() {
    boolean interrupted = false;
    while (locked) {
      ++waiting;
      try {
        wait();
      } catch (Exception e) {
        interrupted = true;
      }
      --waiting;
    }
    locked = true;
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  private synchronized void unlock() {
    // Clearing the fields drops the references before the next caller may enter set().
    this.arg = this.bundle = null;
    locked = false;

    if (waiting > 0) {
      notifyAll();
    }
  }


}
