/*
 * Configures the shared add/remove dialog for accounts. The account filter provides the full list
 * of candidates and the starting set of included accounts built from the given root data. The
 * overrides supply the type header for each item, the array factory and the text used to show and
 * sort items.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.FullAccountList;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.addremovedlg.AddRemoveDialog;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarUtil;

import java.awt.Frame;
import java.util.List;

public class AddRemoveAccountDialog extends AddRemoveDialog<Account> {

	private final FullAccountList _fullItemList;

	public AddRemoveAccountDialog(
		Frame dialogComp,
		PelnoviaGUI mdGUI,
		AccountFilter filter,
		RootAccount data) {

		super(dialogComp, mdGUI, "sel_categories", 2);
		_fullItemList = filter.getFullList();
		// init runs after _fullItemList is assigned, in case init calls getFullItemList.
		init(filter.buildIncludedAccountList(data), true);
	}
	
	@Override
	protected List<Account> getFullItemList() {
		return _fullItemList.getFullAccountList();
	}
	
	@Override
	public String getNodeHeader(Account cat) {
		// The header comes from the account's type, so items are labelled by their account type
		// name.
		return BudgetBarUtil.getAccountTypeName(_resources, cat.getAccountType());
	}

	@Override
	public Account [] getNodeArray(int size) {
		return new Account[size];
	}

	@Override
	public String getItemDisplayText(Account aCat) {
		return BudgetBarUtil.getAccountDisplayText(aCat);
	}

	@Override
	public String getItemSortingText(Account aCat) {
		// Sorting uses the same text as the display, so items appear ordered by what the user
		// reads.
		return BudgetBarUtil.getAccountDisplayText(aCat);
	}
}
