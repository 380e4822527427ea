package com.pelnovia.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the models that tell listeners of their property changes: subclasses fire through
 * _eventNotify, with themselves as the source of the events.
 */
public class BasePropertyChangeReporter
{
  protected final PropertyChangeSupport _eventNotify = new PropertyChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    _eventNotify.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    _eventNotify.removePropertyChangeListener(listener);
  }

  /** tells every listener that everything may have changed: property "UpdateAll", no values */
  public void notifyAllListeners()
  {
    _eventNotify.firePropertyChange("UpdateAll", null, null);
  }
}
