/*
 * Panel that shows the financial institution and, for MDAccountProxy accounts, the account's full
 * name, then collects a user ID and password for an OFX request. The ID field starts with the ID
 * the service has stored for this realm and account. getAuthInfo writes the edited ID back to the
 * service and returns both values.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OFXAuthPanel extends JPanel
{
   private JTextField idField;
   private JPasswordField  passField;
   
   private PelnoviaGUI mdGUI;
   
   private OnlineAccountProxy account;
   private String realm;
   private OnlineService service;
   
   public OFXAuthPanel( OnlineService service, String realm, OnlineAccountProxy account, PelnoviaGUI mdGUI )
   {
      super( new GridBagLayout() );
      this.mdGUI = mdGUI;
      
      this.service = service;
      this.realm = realm;
      this.account = account;

      // Prefilled from the service; the password always starts empty.
      idField = new JTextField( service.getUserId(realm, account), 15 );
      passField = new JPasswordField( "", 15 );

      int y = 0, x = 0;

      add( new JLabel( mdGUI.getStr( "fi" ) + ": "), GridC.getc( x, y ).label() );
      add( new JLabel( service.getFIName() ), GridC.getc( x + 1, y++ ).field() );
      
      // Other proxy types get no account row, and y keeps the rows below it packed.
      if(account instanceof MDAccountProxy) {
          Account mdAcct = ((MDAccountProxy)account).getAccount();
          add( new JLabel( mdGUI.getStr( "account" ) + ":"), GridC.getc( x, y ).label() );
          add( new JLabel( mdAcct.getFullAccountName() ), GridC.getc( x + 1, y++ ).field() );
      }

      add( new JLabel(mdGUI.getStr("ofx_userid") +":"), GridC.getc( x, y ).label() );
      add( idField, GridC.getc( x + 1, y++ ).field() );

      add( new JLabel( mdGUI.getStr( "password_pin" ) + ":"), GridC.getc( x, y ).label() );
      add( passField, GridC.getc( x + 1, y++ ).field() );

      setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
   }
   
   /**
    * Passes focus on to the password field, so typing starts there.
    */
   public void requestFocus()
   {
      super.requestFocus();
      if ( passField != null )
         passField.requestFocus();
   }
         
   public OFXAuthInfo getAuthInfo()
   {
       // Each call stores the current ID for this realm and account, even if the caller then
       // discards the result.
       service.setUserId(realm, account, idField.getText());
       return new OFXAuthInfo( idField.getText(), new String(passField.getPassword()), "", 0 );
   }
   
}
