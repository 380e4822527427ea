package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SecurityType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditCommandType;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListResult;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Static helper class to build an EditStringListDialog and process the results
 * to update the Security SubType list and Security Account's SubType fields.
 */
public final class EditSecuritySubtypes
    {
    /**
     * Create a new instance of the EditStringListDialog with the correct
     * items.
     * @param mdGui The standard main application, used mainly for details
     * of the current account and access to localized strings.
     * @param parent A reference to the GUI parent window.
     * @param subTypeManager The SecuritySubTypeManager providing access to the
     * list of subtypes.
     * @param secType The security type whose subtypes are being edited.
     * @return EditStringListDialog set up with the information needed to build
     * the edit subtype list dialog.
     */
    public static EditStringListDialog buildSubtypeEditor(
        PelnoviaGUI mdGui,
        Frame parent,
        SecuritySubTypeManager subTypeManager,
        SecurityType secType )
        {
        EditStringListDialog editor = new EditStringListDialog( parent, mdGui );

        StringBuffer prompt = new StringBuffer( mdGui.getStr( secType.getResourceKey() ) );
        prompt.append( " " );
        prompt.append( mdGui.getStr( "sec_subtype" ) );

        List<String> current = subTypeManager.getSubTypeList( secType );
        List<List<String>> inUse = getSubTypesInUse( secType, mdGui.getCurrentAccount(), current );

        String newItemName = mdGui.getStr( "sec_subtype" );
        String inUseTooltip = mdGui.getStr( "subtype_inuse_tip" );
        
        editor.init( current, inUse, prompt.toString(), newItemName, inUseTooltip );
        return editor;
        }

    /**
     * Process the result of editing the subtype list. Any deleted subtypes are removed
     * from the results list. Edited subtypes are stored in the results and all related
     * security accounts will be updated simultaneously.
     * <p>
     * @param secType The security type whose subtypes are being edited.
     * @param editedList The edited string list.
     * @param rootAccount The root account is needed to find out what securities use
     * which of the subtypes.
     * @return the edited subtype list.
     */
    public static List<String> processSubtypeEdits(
        SecurityType secType,
        List<EditStringListResult> editedList,
        RootAccount rootAccount )
        {
        List<String> result = new ArrayList<String>( editedList.size() );
        List<List<SecurityAccount>> renamedAccounts = new ArrayList<List<SecurityAccount>>();
        List<String> renamedTypes = new ArrayList<String>();

        EditStringListResult item;
        for ( Iterator<EditStringListResult> it = editedList.iterator(); it.hasNext(); )
            {
            item = it.next();
            if ( EditCommandType.DELETE.equals( item.getCommandType() ) )
                {
                 continue;
                }

            if ( EditCommandType.EDIT.equals( item.getCommandType() ) )
                {
                List<SecurityAccount> matches = new ArrayList<SecurityAccount>();
                findSubTypeAccounts( rootAccount, secType, item.getOriginalText(), matches );
                renamedAccounts.add( matches );
                renamedTypes.add( item.getEditedText() );
                }
                                                 // add to result
            result.add( item.getEditedText() );
            }
                                                 // apply all renames after matching against the original subtypes
        for ( int i = 0; i < renamedAccounts.size(); i++ )
            {
            for ( SecurityAccount secAccount : renamedAccounts.get( i ) )
                {
                secAccount.setSecuritySubType( renamedTypes.get( i ) );
                }
            }

        return result;
        }


    /**
     * @return a list containing, for each subtype in the current list, the
     * names of the accounts that use it.
     */
    private static List<List<String>> getSubTypesInUse(
        SecurityType secType,
        RootAccount rootAccount,
        List<String> current )
        {
        List<List<String>> result = new ArrayList<List<String>>( current.size() );

                                                 // build the list
        for ( Iterator<String> it = current.iterator(); it.hasNext(); )
            { 
            String subType = it.next();
            if ( subType == null || subType.length() == 0 )
                {
                List<String> notUsed = Collections.emptyList();
                result.add( notUsed );
                continue;
                }
                                                 // search for accounts that use this subtype
            List<String> users = new ArrayList<String>();
            buildSubtypeUserList( rootAccount, secType, subType, users );
            result.add( users );
            }
        return result;
        }


    private static void buildSubtypeUserList(
        Account parent,
        SecurityType secType,
        String subType,
        List<String> users )
        {
        if ( parent instanceof SecurityAccount )
            {
            SecurityAccount secAccount = (SecurityAccount) parent;
            if ( secType.equals( secAccount.getSecurityType() ) )
                {
                if ( subType.equals( secAccount.getSecuritySubType() ) )
                    {
                    users.add( secAccount.getFullAccountName() );
                    }
                }
            }
                                                 // process all of the children too
        for ( int childIndex = 0; childIndex < parent.getSubAccountCount(); childIndex++ )
            {
            buildSubtypeUserList( parent.getSubAccount( childIndex ), secType, subType, users );
            }
        }


    private static void findSubTypeAccounts( Account parent, SecurityType secType, String subType, List<SecurityAccount> found )
        {
        if ( parent instanceof SecurityAccount )
            {
            SecurityAccount secAccount = (SecurityAccount) parent;
            if ( secType.equals( secAccount.getSecurityType() ) && subType.equals( secAccount.getSecuritySubType() ) )
                {
                found.add( secAccount );
                }
            }

        for ( int childIndex = 0; childIndex < parent.getSubAccountCount(); childIndex++ )
            {
            findSubTypeAccounts( parent.getSubAccount( childIndex ), secType, subType, found );
            }
        }

    // private constructor to prevent instantiation
    private EditSecuritySubtypes()
        {
        }
    }
