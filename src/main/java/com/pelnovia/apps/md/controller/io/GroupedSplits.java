/*
 * Buckets the splits of one parent transaction by the account each split posts to, keeping the
 * groups in the order their accounts first appear. The constructor walks the splits by index and
 * sends each one through add. add reuses the group that holds the same Account object, or starts a
 * new group. Each group then reports its summed amount, its size and whether it looks suspect.
 */
package com.pelnovia.apps.md.controller.io;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SplitTxn;

import java.util.ArrayList;

public class GroupedSplits 
{
	/**
	 * Groups are kept in first-seen order, and each account has at most one group because add
	 * looks the account up before creating a group.
	 */
	private ArrayList<Group> groups = new ArrayList<Group>();
	
	public GroupedSplits(ParentTxn txn) 
	{
		createGroupsFor(txn);
	}

	private void createGroupsFor(ParentTxn txn) 
	{
		final int splitCount = txn.getSplitCount();
		for ( int i = 0; i < splitCount; i++ )
		{
			SplitTxn split = txn.getSplit(i);
			add(split);
		}
	}
	
	@Override
	public String toString()
	{
		String result;
		
		result = "Number of groups: " + numberOfGroups() + "\n";
		
		for ( Group group : groups )
		{
			result += group.toString();
		}
		return result;
	}
	private void add(SplitTxn split) 
	{
		final Account account = split.getAccount();
		Group group = getGroupForAccount(account);
		if ( group == null )
		{
			group = new Group(account);
			groups.add(group);
		}
		group.add(split);
	}

	public Group[] getGroups() 
	{
		Group[] result = new Group[numberOfGroups()];
		
		return groups.toArray(result);
	}

	public int numberOfGroups() 
	{
		return groups.size();
	}

	public Group getGroupForAccount(Account account) 
	{
		for( Group group : groups )
		{
			if ( group.matchesAccount(account ) )
			{
				return group;
			}
		}
		return null;
	}

	public class Group
	{
		private Account 		account;
		private ArrayList<SplitTxn> splits;

		public Group(Account account) 
		{
			this.account = account;
			this.splits = new ArrayList<SplitTxn>();
		}

		public void add(SplitTxn split) 
		{
			splits.add(split);
		}

		public int size() 
		{
			return splits.size();
		}

		public boolean matchesAccount(Account account) 
		{
			// This is an identity comparison, so two distinct Account objects with equal contents
			// still form separate groups.
			return this.account == account;
		}
		
		@Override
		public String toString()
		{
			String result = "";
			result += "Account: " + account + "\n";
			result += "Total value: " + totalValue() + "\n";
			result += "Number of splits in group: " + size() + "\n";
			result += "Is potential problem: " + isPotentialProblem() + "\n";
			
			for ( SplitTxn split : splits )
			{
				result += split + "\n";
			}
			
			return result;
		}

		public Account getAccount() 
		{
			return account;
		}

		public long totalValue() {
			long result = 0;
			
			for ( SplitTxn split : splits )
			{
				result += split.getAmount();
			}
			return result;
		}

		public boolean isPotentialProblem() 
		{
			// A group is flagged only when two or more splits go to one account that is neither
			// income nor expense; for example, two splits into the same bank account give true,
			// while two into one expense account give false.
			if ( size() > 1 && isNotIncomeOrExpense() )
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public int getDateInt() 
		{
			// Reads the first split. Groups built by add always hold at least one split, but a
			// Group made empty through its public constructor would throw here.
			return splits.get(0).getDateInt();
		}

		public ParentTxn getParentTxn() 
		{
			return splits.get(0).getParentTxn();
		}
		
		private boolean isNotIncomeOrExpense()
		{
			return 	account.getAccountType() != Account.ACCOUNT_TYPE_EXPENSE && 
					account.getAccountType() != Account.ACCOUNT_TYPE_INCOME;
		}
	}
}
