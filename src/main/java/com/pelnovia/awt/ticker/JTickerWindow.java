package com.pelnovia.awt.ticker;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JWindow;

/** a ticker that is displayed inside of an independent window which eschew's
 * any framing or whatever else that would make it look like an app.*/
public class JTickerWindow extends JWindow {
  public static final int TOP = 0;
  public static final int RIGHT = 1;
  public static final int LEFT = 2;
  public static final int BOTTOM = 3;
  
  private JTicker ticker;
  private int location = -1;

  public JTicker getTicker() {
    return(ticker);
  }
  
  public int getTickerLocation() {
    return(location);
  }

  public void removeTicker() {
	getContentPane().removeAll();
  }

  public void setTickerLocation(int location) {
    // Setting the same location again does nothing. Because the initial value is -1, the first
    // call always applies.
    if(this.location == location){
      return;
    }
    this.location = location;
    Dimension d = getToolkit().getScreenSize();
    // TOP and BOTTOM are full-width strips 20 pixels high, and LEFT and RIGHT are full-height
    // strips 70 pixels wide. Unknown values act as BOTTOM, so a 1920x1080 screen gives bounds of
    // 0,1060,1920,20.
    switch(location) {
      case TOP : setBounds(0, 0, d.width, 20); break;
      case RIGHT : setBounds(d.width-70, 0, 70, d.height); break;
      case LEFT : setBounds(0,0,70, d.height); break;
      case BOTTOM:
      default:
        setBounds(0,d.height-20, d.width, 20);
        break;
    }    
    validate();
  }
  
  
  /**
   * Create a ticker window with a particular size/position
   */
  public JTickerWindow(JTicker ticker, JFrame parent, int location) {
    // Without a parent frame, a new untitled JFrame becomes the owner.
    super(parent == null? new JFrame("") : parent);
    this.ticker = ticker;
    setTickerLocation(location);
    getContentPane().add(ticker);
  }

}
