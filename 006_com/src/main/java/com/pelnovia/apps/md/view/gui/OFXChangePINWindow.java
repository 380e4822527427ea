/*
 * Dialog that changes an OFX PIN for one realm of a service. After construction, setRealm has to
 * be called to fill the realm label and user ID and to clear the PIN fields; okPressed then uses
 * that realm for the length limits. OK checks that both new-PIN entries match and fit the realm's
 * minimum and maximum lengths, then asks the online manager to change the PIN using the old one.
 * The dialog closes only when that call succeeds, and cancelled stays true otherwise.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.SwingUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OFXChangePINWindow extends SecondaryDialog implements OKButtonListener
{
   private PelnoviaGUI mdGUI;
   private JTextField userIDField;
   private JPasswordField oldPINField;
   private JPasswordField newPINField;
   private JPasswordField newPINField2;
   private JLabel realmLabel;
   private OnlineService service;
   private MDAccountProxy acct;
   /**
    * Null until setRealm is called.
    */
   private String realm;

   public OFXChangePINWindow( PelnoviaGUI mdGUI, Frame parent, OnlineService service, MDAccountProxy acct )
   {
      super( mdGUI, parent, mdGUI.getStr( "chg_pin_win_title" ), true );
      
      this.mdGUI = mdGUI;
      this.service = service;
      this.acct = acct;
      
      JPanel p = new JPanel( new GridBagLayout() );
      userIDField = new JTextField( "", 15);
      oldPINField = new JPasswordField( "", 15);
      newPINField = new JPasswordField( "", 15);
      newPINField2 = new JPasswordField( "", 15);
      realmLabel  = new JLabel( "", JLabel.LEFT );
   
      int y = 0;
      p.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
      
      // The description spans both columns of the first row.
      p.add( new JTextPanel( mdGUI.getStr( "ofx_chg_pin_desc" ) ), 
             AwtUtil.getConstraints( 0, y++, 1, 1, 2, 1, true, true ) );

      // Each call adds a labelled row at y, and y moves on one row per field.
      SwingUtil.addField( 0, y++, mdGUI.getResources(), p, "ofx_realm", realmLabel );
      SwingUtil.addField( 0, y++, mdGUI.getResources(), p, "ofx_userid", userIDField );
      SwingUtil.addField( 0, y++, mdGUI.getResources(), p, "ofx_oldpass", oldPINField );
      SwingUtil.addField( 0, y++, mdGUI.getResources(), p, "ofx_newpass", newPINField );
      SwingUtil.addField( 0, y++, mdGUI.getResources(), p, "ofx_newpass2", newPINField2 );

      // Blank spacer row between the fields and the buttons.
      p.add( new JLabel( " " ), AwtUtil.getConstraints( 0, y++, 1, 1, 2, 1, true, true ) );
     
      p.add( new OKButtonPanel( mdGUI, this, 3 ),
             AwtUtil.getConstraints( 0, y++, 1, 0, 2, 1, true, false ) );   
   
      getContentPane().add( p );
      AwtUtil.setupWindow( this, parent );
   }

   /**
    * Reset to true by each setRealm, so one dialog can be reused for several realms and each use
    * starts as cancelled.
    */
   private boolean cancelled = true;
   
   public void setRealm( String realm )
   {
      cancelled = true;
      this.realm = realm;
      realmLabel.setText( realm );
      // Shows the ID the service has stored for this realm and account, so the user usually only
      // types PINs.
      userIDField.setText( service.getUserId(realm, acct) );
      oldPINField.setText( "" );
      newPINField.setText( "" );
      newPINField2.setText( "" );
   }

   private void okPressed()
   {
      String newPIN1 = new String( newPINField.getPassword() );
      String newPIN2 = new String( newPINField2.getPassword() );
      // The match is checked before the length, so a mismatch is reported even when both entries
      // would be too short.
      if ( !newPIN1.equals( newPIN2 ) )
      {
          mdGUI.showErrorMessage(mdGUI.getStr("ofx_pin_mismatch"));
          return;
      }
         
      // Both limits are inclusive. With a minimum of 4 and a maximum of 8, "123" is refused and
      // both "1234" and "12345678" pass.
      if ( ( newPIN1.length() < service.getMinPasswdLength( realm ) ) ||
           ( newPIN1.length() > service.getMaxPasswdLength( realm ) ) )
      {
         // The message puts the two limits between three resource fragments.
         String msg = mdGUI.getResources().getString( "ofx_bad_pin1"  ) +
                      service.getMinPasswdLength( realm ) + 
                      mdGUI.getResources().getString( "ofx_bad_pin2"  ) +
                      service.getMaxPasswdLength( realm ) +
                      mdGUI.getResources().getString( "ofx_bad_pin3"  );
         mdGUI.showErrorMessage( msg );
         return;
      }
   
      try{
          // The old PIN authenticates the change. A false result leaves the dialog open, and this
          // method shows no message for it.
          OFXAuthInfo auth = new OFXAuthInfo( userIDField.getText(), new String( oldPINField.getPassword() ), null, 0);
          if ( !mdGUI.getOnlineManager().changePIN( service, auth, newPIN1 ) )
              return;
      }catch ( Exception e ) {
          // Any exception is shown as its string form and keeps the dialog open.
          mdGUI.showErrorMessage( String.valueOf(e) );
          e.printStackTrace( System.err );
          return;
      }

      // Reached only after the manager reports success.
      cancelled = false;
      goAway();
   }
      
   private void cancelPressed()
   {
      cancelled = true;
      goAway();
   }
   
   public boolean wasCancelled()
   {
      return cancelled;
   }
   

   /**
    * Button 0 runs the OK checks, button 2 cancels, and any other number does nothing.
    */
   public void buttonPressed( int buttonNum )
   {
      if ( buttonNum == 0 )
      {
         okPressed();
      }
      else if ( buttonNum == 2 )
      {
         cancelPressed();
      }
   }
   
}
