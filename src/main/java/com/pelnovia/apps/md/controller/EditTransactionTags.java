package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditCommandType;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListResult;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Static helper class to build an EditStringListDialog for the transaction tags of a data file
 * and to apply the edits (renamed, added and deleted tags) to its TxnTagSet.
 */
public final class EditTransactionTags
    {
    /**
     * Create a new instance of the EditStringListDialog listing the tags of the data file, each
     * with the accounts whose transactions use it.
     * @param mdGui The standard main application, used for localized strings.
     * @param parent A reference to the GUI parent window.
     * @param rootAccount The data file whose tags are edited.
     * @return EditStringListDialog set up to edit the tag list.
     */
    public static EditStringListDialog buildTagEditor(
        PelnoviaGUI mdGui,
        Frame parent,
        RootAccount rootAccount )
        {
        EditStringListDialog editor = new EditStringListDialog( parent, mdGui );

        TxnTag[] tags = rootAccount.getTxnTagSet().getSortedTags();
        List<String> current = new ArrayList<String>( tags.length );
        List<List<String>> inUse = new ArrayList<List<String>>( tags.length );
        for ( int i = 0; i < tags.length; i++ )
            {
            current.add( tags[i].getName() );
            inUse.add( getAccountsUsingTag( rootAccount, tags[i] ) );
            }

        editor.init( current, inUse, mdGui.getStr( "edit_txn_tag_prompt" ), mdGui.getStr( "tag" ),
                     mdGui.getStr( "tag_inuse_tip" ) );
        return editor;
        }

    /**
     * Apply the result of editing the tag list: deleted tags are removed (TxnTagSet refuses to
     * remove a tag still in use), edited tags are renamed and items without an existing tag are
     * added as new tags.
     * @param editedList The edited string list.
     * @param rootAccount The data file whose tags are edited.
     */
    public static void processEditedTags(
        List<EditStringListResult> editedList,
        RootAccount rootAccount )
        {
        TxnTagSet tagSet = rootAccount.getTxnTagSet();
        for ( EditStringListResult item : editedList )
            {
            TxnTag tag = findTag( tagSet, item.getOriginalText() );
            if ( EditCommandType.DELETE.equals( item.getCommandType() ) )
                {
                if ( tag != null )
                    {
                    tagSet.removeTag( tag );
                    }
                }
            else if ( tag == null )
                {
                String name = item.getEditedText();
                if ( name != null && name.trim().length() > 0 )
                    {
                    tagSet.makeNewTag( name );
                    }
                }
            else if ( EditCommandType.EDIT.equals( item.getCommandType() ) )
                {
                tag.setName( item.getEditedText() );
                }
            }
        }

    private static TxnTag findTag( TxnTagSet tagSet, String name )
        {
        if ( name == null )
            {
            return null;
            }
        TxnTag[] tags = tagSet.getSortedTags();
        for ( int i = 0; i < tags.length; i++ )
            {
            if ( name.equals( tags[i].getName() ) )
                {
                return tags[i];
                }
            }
        return null;
        }

    /**
     * @return the full names of the accounts having transactions that carry the tag.
     */
    private static List<String> getAccountsUsingTag( RootAccount rootAccount, TxnTag tag )
        {
        List<String> users = new ArrayList<String>();
        Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
        while ( txns.hasMoreElements() )
            {
            AbstractTxn txn = (AbstractTxn) txns.nextElement();
            if ( TxnTagSet.txnContainsTag( txn, tag ) )
                {
                String acctName = txn.getAccount().getFullAccountName();
                if ( !users.contains( acctName ) )
                    {
                    users.add( acctName );
                    }
                }
            }
        return users;
        }

    // private constructor to prevent instantiation
    private EditTransactionTags()
        {
        }
    }
