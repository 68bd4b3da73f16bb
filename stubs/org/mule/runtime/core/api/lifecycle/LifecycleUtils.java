// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.core.api.lifecycle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.slf4j.Logger;

public class LifecycleUtils {

  public static void initialiseIfNeeded(Object object) throws InitialisationException {
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }

  // Calls a public no-argument stop() when the object has one.
  public static void stopIfNeeded(Object object) throws MuleException {
    if (object == null) {
      return;
    }
    Method stop;
    try {
      // Any object with a public no-argument stop() is stopped here, such as Scheduler; the
      // runtime's version stops only objects implementing Stoppable.
      stop = object.getClass().getMethod("stop");
    } catch (NoSuchMethodException e) {
      return;
    }
    stop.trySetAccessible();
    try {
      stop.invoke(object);
    } catch (InvocationTargetException e) {
      throw new MuleException("Failed to stop " + object, e.getCause());
    } catch (IllegalAccessException e) {
      throw new MuleException("Failed to stop " + object, e);
    }
  }

  public static void disposeIfNeeded(Object object, Logger logger) {
    if (object instanceof Disposable) {
      try {
        ((Disposable) object).dispose();
      } catch (Exception e) {
        logger.error("Failed to dispose " + object, e);
      }
    }
  }
}
