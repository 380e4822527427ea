package com.pelnovia.apps.md.view;

import com.pelnovia.apps.md.model.RootAccount;

import javax.swing.JComponent;

/**
 * A view shown on the home page (summary page). Views are built into the program or registered by
 * extensions through FeatureModuleContext.registerHomePageView. toString() gives the name shown to
 * the user.
 */
public interface HomePageView {
  /** A unique identifier for the view, used to store the home page layout. */
  public String getID();

  /** Returns the component that shows this view for the given data. Called on the UI thread. */
  public JComponent getGUIView(RootAccount rootAccount);

  /** Activates the view when it is shown, or deactivates it when it is hidden. */
  public void setActive(boolean active);

  /** Asks the view to rebuild itself from the current data. May be called from any thread. */
  public void refresh();

  /** Drops the view's component and listeners, e.g. when the data file is closed. */
  public void reset();

  /** The name of the view, as shown to the user. */
  public String toString();
}
