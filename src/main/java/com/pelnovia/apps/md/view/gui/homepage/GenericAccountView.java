package com.pelnovia.apps.md.view.gui.homepage;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/**
 * A generic account view.
 *
 */
public class GenericAccountView extends AccountView 
{
	private String id;
	private int acctType;
	private String rsrcTag;
	private String balTypePref; // the view settings preferences tag
	private String expandedPref;

	/**
	 * Main constructor.
	 * @param mdGUI Pelnovia overall UI
	 * @param id view identifier
	 * @param acctType type of the accounts shown
	 * @param rsrcTag resource tag of the view title
	 * @param balTypePref Balance type preferences setting.
	 * @param expandedPref section expanded preferences setting
	 */
	public GenericAccountView(PelnoviaGUI mdGUI, String id, int acctType, String rsrcTag, String balTypePref, String expandedPref)
	{
		// The values are stored as given. Each getter returns its value unchanged, so one class
		// can serve several account-type sections that differ only by these values.
		super(mdGUI);
		this.id = id;
		this.acctType = acctType;
		this.rsrcTag = rsrcTag;
		this.balTypePref = balTypePref;
		this.expandedPref = expandedPref;
	}
	
	public String getID() 
	{
		return this.id;
	}

	public String toString()
	{
		// rsrcTag is looked up on every call, not cached.
		return mdGUI.getStr(rsrcTag);
	}
	
	@Override
	public int getAccountType()
	{
		return acctType;
	}
	
	@Override
	public String getBalanceTypePref()
	{
		return balTypePref;
	}
	
	@Override
	public String getSectionExpandedPref()
	{
		return expandedPref;
	}
}
