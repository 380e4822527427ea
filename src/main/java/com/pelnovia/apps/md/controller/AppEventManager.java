package com.pelnovia.apps.md.controller;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>A simple class that manages a set of listeners for Pelnovia application
 * events. </p>
 * <p> Events are identified by (arbitrary) <code>String</code>s. </p>
 * <p> Firing an event dispatches that event to all the listeners, in the order
 * in which they were registered, and then to the extensions.  These listeners
 * do not implement 'veto' style semantics. </p>
 */
public class AppEventManager {
  /** This string is an application identifier.
   * It is passed to listeners to inform them that a file is about to be closed.
   */
  public static final String FILE_CLOSING = "md:file:closing";

  /** This string is an application identifier.
   * It is passed to listeners to inform them that a file has just been closed.
   */
  public static final String FILE_CLOSED = "md:file:closed";

  /** This string is an application identifier.
   * It is passed to listeners to inform them that a file is about to be opened.
   */
  public static final String FILE_OPENING = "md:file:opening";

  /** This string is an application identifier.
   * It is passed to listeners to inform them that a file has just been opened.
   */
  public static final String FILE_OPENED = "md:file:opened";

  /** This string is an application identifier.
   * It is passed to listeners to inform them that Pelnovia is about to close.
   */
  public static final String APP_EXITING = "md:app:exiting";

  /**
   * Listeners are kept in registration order, and fireEvent notifies them in that same order.
   */
  private Vector eventListeners = new Vector();
  private Main main;

  //
  // constructors
  //

  /** Construct an AppEventManager object. */
  AppEventManager(Main main) {
    this.main = main;
  }

  //
  // behavior
  //

  /** Adds a listener; it is notified after the listeners added before it. */
  public void addAppEventListener(AppEventListener listener) {
    eventListeners.addElement(listener);
  }

  /** Removes a listener; returns true if it was registered. */
  public boolean removeAppEventListener(AppEventListener listener) {
    return eventListeners.removeElement(listener);
  }

  /** <p>Fire an App event.  The listeners will be notified in the same order
   *    as the listeners were added. SEE the class description. </p>
   *    @param   eventID the identifier of the event to dispatch
   */
  public void fireEvent(String eventID) {
    AppEventListener listener = null;
    Enumeration en = eventListeners.elements();
    while (en.hasMoreElements()) {
      listener = (AppEventListener)en.nextElement();
      // Each listener runs inside its own try block, so one that throws is only logged. The
      // remaining listeners and the extensions are still notified.
      try {
        listener.handleEvent(eventID);
      } catch (Throwable t) {
        System.err.println("Exception dispatching event: " + eventID);
        t.printStackTrace();
      }
    }

    // Extensions are notified only after every listener has been called, even if some listeners
    // threw.
    main.sendEventToExtensions(eventID);
  }
}
