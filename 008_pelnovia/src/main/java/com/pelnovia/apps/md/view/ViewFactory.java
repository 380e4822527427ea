package com.pelnovia.apps.md.view;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ViewListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ViewFactory implements ViewListener
{
  private Main main;
  private Hashtable externalViews;
  private Hashtable internalViews;

  public ViewFactory(Main appMain) {
    this.externalViews = new Hashtable();
    this.internalViews = new Hashtable();
    this.main = appMain;
    reloadViews();
  }
  

  public void addInternalView(HomePageView v) {
    if (v == null)
      return;
    // A view with an ID already present replaces the earlier one.
    this.internalViews.put(v.getID(), v);
  }
  

  /**
   * Builds a fresh table and swaps it in, so views Main no longer lists are dropped rather than
   * kept alongside new ones.
   */
  private void reloadViews() {
    Hashtable viewTable = new Hashtable();
    

    Enumeration extViews = this.main.getExternalViews();
    while (extViews.hasMoreElements()) {
      HomePageView externalView = (HomePageView)extViews.nextElement();
      viewTable.put(externalView.getID(), externalView);
    }
    

    this.externalViews = viewTable;
  }



  /**
   * Internal views come first, then external ones. The order within each table is unspecified.
   */
  public Enumeration getAllViews()
  {
    Vector v = new Vector();
    Enumeration en = this.internalViews.elements();
    while (en.hasMoreElements())
    {
      v.addElement(en.nextElement());
    }
    Enumeration en1 = this.externalViews.elements();
    while (en1.hasMoreElements())
    {
      v.addElement(en1.nextElement());
    }
    


    return v.elements();
  }
  



  /**
   * Internal views take precedence over external views with the same ID. A null ID returns early
   * because Hashtable.get rejects null keys.
   */
  public HomePageView viewForID(String viewID)
  {
    if (viewID == null) {
      return null;
    }
    
    HomePageView result = (HomePageView)this.internalViews.get(viewID);
    if (result != null)
      return result;
    return (HomePageView)this.externalViews.get(viewID);
  }
  


  /**
   * Each view is reset in its own try block, so one failing view does not stop the rest from being
   * reset.
   */
  public void reset()
  {
    this.main.removeViewListener(this);
    

    Enumeration views = this.internalViews.elements();
    while (views.hasMoreElements()) {
      try {
        ((HomePageView)views.nextElement()).reset();
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
    }
    views = this.externalViews.elements();
    while (views.hasMoreElements()) {
      try {
        ((HomePageView)views.nextElement()).reset();
      } catch (Throwable t) {
        t.printStackTrace(System.err);
      }
    }
  }
  


  public void goneAway()
  {
    reset();
  }
  

  public void viewListModified() { reloadViews(); }

}
