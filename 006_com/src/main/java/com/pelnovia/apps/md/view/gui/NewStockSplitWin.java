/*
 * Dialog that asks for a stock split's date, share ratio and new price, and hands them back
 * through getters. The constructor lays out the fields with the ratio set to 1 for 1.
 * buttonPressed sends OK to storeValues, which copies the widget values into the result fields and
 * closes the dialog only when both share counts are positive. The results hold entered values only
 * after a successful OK, so callers check wasCancelled before using the getters.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/** Dialog to get stock split info from user. */
public class NewStockSplitWin extends SecondaryDialog implements OKButtonListener
{
   // widgets
   private JDateField dateField;
   private JRateField priceField;
   private JRateField outField;
   private JRateField inField;
   
   // values read from those widgets
   private double priceResult = 0.0;
   /**
    * Initial value, kept until storeValues reads the date field.
    */
   private int  dateResult = DateUtil.getStrippedDateInt();
   private double  outResult = 0.0;
   private double inResult = 0.0;
   
   // was the window cancelled?
   private boolean cancelled = true;
   
   //////////////////////////////////////////////////
   
   private PelnoviaGUI mdGUI;
   /**
    * Decimal character from the user's preferences, passed to every rate field so numbers are
    * parsed in the user's format.
    */
   private char dec;
   
   //////////////////////////////////////////////////
   
   public NewStockSplitWin( PelnoviaGUI mdGUI, Component parent )
   {
      super( mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr( "sec_split" ), true);
      this.mdGUI = mdGUI;
      
      // set up View
      UserPreferences prefs = mdGUI.getMain().getPreferences();
      dec = prefs.getDecimalChar();
      dateField = new JDateField( mdGUI.getMain().getPreferences().getShortDateFormatter() );
      priceField = new JRateField( 10, dec );
      outField   = new JRateField( 10, dec );
      // Out and in both start at 1, a 1-for-1 ratio, so the user only needs to change the side
      // that differs.
      outField.setValue(1.0);
      inField    = new JRateField( 10, dec );
      inField.setValue(1.0);
      
      JPanel p = new JPanel( new GridBagLayout() );
      p.setBorder( new EmptyBorder( 15, 15, 15, 15 ) );
   
      p.add( new JLabel( mdGUI.getStr( "txn_date" ) + ":" ), GridC.getc( 0, 0 ).label() );
      p.add( dateField, GridC.getc( 1, 0 ).field().colspan( 3 ) );
           
      p.add( new JLabel( mdGUI.getStr( "table_column_splitratio" ) + ":"), GridC.getc( 0, 1 ).label() );      
      p.add( outField, GridC.getc( 1, 1 ).field() );
      p.add( new JLabel( mdGUI.getStr( "sec_split_for" ) ), GridC.getc( 2, 1 ) );
      p.add( inField, GridC.getc( 3, 1 ).field() );
      
      p.add( new JLabel( mdGUI.getStr( "sec_new_price" ) + ":") , GridC.getc( 0, 2 ).label() );
      // The price has no default; it reads as whatever the field yields when left empty.
      p.add( priceField, GridC.getc( 1, 2 ).field().colspan(3) );
     
      p.add( new OKButtonPanel( mdGUI, this, 3 ),
             GridC.getc( 0, 4 ).wx( 1f ).colspan( 4 ).fillx().south() );

	  // show the window
     getContentPane().add( p );
     AwtUtil.setupWindow( this, parent );      
   }
   
   //////////////////////////////////////////////////

   public boolean wasCancelled()
   {
      // True unless OK passed validation; it starts true, so closing the dialog any other way
      // counts as a cancel.
      return cancelled;
   }
   
   //////////////////////////////////////////////////

   public int getDate()
   {
      return dateResult;
   }
   
   //////////////////////////////////////////////////

   public double getPrice()
   {
      return priceResult;
   }

   //////////////////////////////////////////////////

   public double getSharesIn()
   {
       return inResult;
   }

   //////////////////////////////////////////////////
   
   public double getSharesOut()
   {
      return outResult;
   }
         
   //////////////////////////////////////////////////
   
   private boolean storeValues()
   {
      // read values from widgets and cache them in private variables
      dateResult = dateField.getDateInt();
      // The price is not checked, so zero or negative values are returned as entered.
      priceResult = priceField.getValue();
      outResult = outField.getValue();
      inResult = inField.getValue();

      // check values
      if(inResult <= 0.0) {
          // Each share count must be strictly positive. For example, 0 in the in field shows the
          // error with "0.0" and leaves the dialog open, although the result fields already hold
          // the new values.
          mdGUI.showErrorMessage(
                mdGUI.getStr("invalid_value")+": "+(inResult) );
    	  return false;
      }
      if(outResult <= 0.0) {
          mdGUI.showErrorMessage(
                  mdGUI.getStr("invalid_value")+": "+(outResult) );
      	  return false;
        }
      
      return true;
   }
   
   //////////////////////////////////////////////////
   
   /** OKButtonListener */
   public void buttonPressed( int buttonNum )
   {
      // Button 0 validates and closes, button 2 cancels, and any other number does nothing.
      if ( buttonNum == 0 )
      {
         if ( storeValues() ) {
            cancelled = false;
            goAway();
         }
      }
      else if ( buttonNum == 2 )
      {
         cancelled = true;
         goAway(); 
      }
   }
}
