/*
 * Keeps the registry of transaction tags for one root account, persisting each tag as a root
 * parameter "md.txntag.<id>" holding its name, and the next free ID under "md.nexttxntagid". A
 * transaction records its tags as an ID string such as "|3|7|" under the "md.txntags" tag. The
 * static helpers build and test these strings, and getTagsForIDString maps them back to registered
 * tags. Creating, renaming and removing a tag updates the map and the parameters first, then tells
 * each listener.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class TxnTagSet {
  public static final String TAG_PARAM_PREFIX = "md.txntag.";
  
  private static final String NEXT_TAG_ID_PARAM = "md.nexttxntagid";
  
  private static final TxnTag[] EMPTY_TAG_ARRAY = new TxnTag[0];
  
  private ArrayList listeners;
  
  private RootAccount root;
  
  /**
   * Maps bare ID strings, with the prefix removed, to TxnTag.
   */
  private HashMap tags = new HashMap<Object, Object>();
  
  /**
   * Next candidate ID; it may point at a taken ID, so callers skip forward past existing keys.
   */
  private long nextID = 1L;
  
  private Comparator tagSorter;
  
  public static final String TXN_TAG_KEY = "md.txntags";
  
  TxnTagSet(RootAccount rootAcct) {
    if (rootAcct == null)
      throw new NullPointerException(); 
    this.listeners = new ArrayList();
    this.root = rootAcct;
    // Sorts by name ignoring case, with a case-sensitive tie break so names differing only in case
    // still get a fixed order, e.g. "Food" before "food".
    this.tagSorter = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          String s1 = ((TxnTag)o1).getName();
          String s2 = ((TxnTag)o2).getName();
          int result = s1.compareToIgnoreCase(s2);
          if (result == 0)
            result = s1.compareTo(s2); 
          return result;
        }

        public boolean equals(Object o1, Object o2) {
          TxnTag t1 = (TxnTag)o1;
          TxnTag t2 = (TxnTag)o2;
          return t1.getID().equals(t2.getID());
        }
      };
    // Rebuilds the map from every parameter under the tag prefix; parameters whose value is null
    // are skipped.
    this.nextID = this.root.getIntParameter("md.nexttxntagid", 1);
    int prefixLen = TAG_PARAM_PREFIX.length();
    Enumeration keys = this.root.getParameterKeys();
    while (keys.hasMoreElements()) {
      String key = String.valueOf(keys.nextElement());
      if (!key.startsWith(TAG_PARAM_PREFIX))
        continue; 
      String val = this.root.getParameter(key, null);
      key = key.substring(prefixLen);
      if (val == null)
        continue; 
      this.tags.put(key, new TxnTag(this, key, val));
    } 
    // Moves nextID past any stored ID and persists it only if it moved; e.g. stored tags 1 and 2
    // with a counter of 1 leave nextID at 3.
    boolean nextIDIncremented = false;
    // tags are keyed by their bare ID, without the parameter prefix
    while (this.tags.containsKey(String.valueOf(this.nextID))) {
      this.nextID++;
      nextIDIncremented = true;
    } 
    if (nextIDIncremented)
      saveNextID(); 
  }
  
  public int getNumTags() {
    return this.tags.size();
  }
  
  public void addListener(TxnTagListener listener) {
    this.listeners.add(listener);
  }
  
  public void removeListener(TxnTagListener listener) {
    this.listeners.remove(listener);
  }
  
  /**
   * Each listener is called in its own try, so an exception is printed and the remaining listeners
   * are still notified.
   */
  private void fireTagAdded(TxnTag newTag) {
    Iterator iter = this.listeners.iterator();
    while (iter.hasNext()) {
      try {
        ((TxnTagListener)iter.next()).tagAdded(newTag);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      } 
    } 
  }
  
  private void fireTagModified(TxnTag tag) {
    Iterator iter = this.listeners.iterator();
    while (iter.hasNext()) {
      try {
        ((TxnTagListener)iter.next()).tagModified(tag);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      } 
    } 
  }
  
  private void fireTagRemoved(TxnTag oldTag) {
    Iterator iter = this.listeners.iterator();
    while (iter.hasNext()) {
      try {
        ((TxnTagListener)iter.next()).tagRemoved(oldTag);
      } catch (Exception e) {
        e.printStackTrace(System.err);
      } 
    } 
  }
  
  public Iterator getAllTags() {
    return this.tags.values().iterator();
  }
  
  public TxnTag[] getSortedTags() {
    TxnTag[] allTags = (TxnTag[])this.tags.values().toArray(new TxnTag[this.tags.size()]);
    sortTagArray(allTags);
    return allTags;
  }
  
  public void sortTagArray(TxnTag[] tagArray) {
    Arrays.sort(tagArray, this.tagSorter);
  }
  
  private synchronized void saveNextID() {
    this.root.setParameter("md.nexttxntagid", this.nextID);
  }
  
  /**
   * Refuses removal, returning false, while any transaction in the root set, or any transaction
   * reminder's parent transaction or one of its splits, carries "|id|"; otherwise drops the
   * parameter and map entry, then notifies listeners.
   */
  public synchronized boolean removeTag(TxnTag tag) {
    String key = tag.getID();
    String searchStr = "|" + key + "|";
    Enumeration txns = this.root.getTransactionSet().getAllTransactions();
    while (txns.hasMoreElements()) {
      AbstractTxn txn = (AbstractTxn)txns.nextElement();
      if (txn.getTag("md.txntags", "").indexOf(searchStr) >= 0)
        return false; 
    } 
    Enumeration reminders = this.root.getReminderSet().getAllReminders();
    while (reminders.hasMoreElements()) {
      Reminder r = (Reminder)reminders.nextElement();
      if (!(r instanceof TransactionReminder))
        continue; 
      ParentTxn txn = ((TransactionReminder)r).getTransaction();
      if (txn == null)
        continue; 
      if (txn.getTag("md.txntags", "").indexOf(searchStr) >= 0)
        return false; 
      for (int i = txn.getSplitCount() - 1; i >= 0; i--) {
        if (txn.getSplit(i).getTag("md.txntags", "").indexOf(searchStr) >= 0)
          return false; 
      } 
    } 
    this.root.removeParameter(TAG_PARAM_PREFIX + key);
    this.tags.remove(key);
    fireTagRemoved(tag);
    return true;
  }
  
  /**
   * Takes the first ID from nextID upward that is not already a key, e.g. with nextID 5 and "5"
   * taken the tag gets "6" and nextID becomes 7. The name and counter are stored before listeners
   * hear of it.
   */
  public synchronized TxnTag makeNewTag(String tagName) {
    String txnID;
    do {
      txnID = String.valueOf(this.nextID++);
    } while (this.tags.containsKey(txnID));
    TxnTag newTag = new TxnTag(this, txnID, tagName);
    this.tags.put(newTag.getID(), newTag);
    this.root.setParameter(TAG_PARAM_PREFIX + txnID, newTag.getName());
    saveNextID();
    fireTagAdded(newTag);
    return newTag;
  }
  
  /**
   * Called from TxnTag.setName; only tags still in the map are persisted and announced.
   */
  synchronized void tagWasModified(TxnTag modTag) {
    if (modTag == null)
      return; 
    String id = modTag.getID();
    if (this.tags.containsKey(id)) {
      this.root.setParameter(TAG_PARAM_PREFIX + id, modTag.getName());
      fireTagModified(modTag);
    } 
  }
  
  public static final void setTagsForTxn(AbstractTxn txn, TxnTag[] tags) {
    if (txn == null)
      return; 
    txn.setTag("md.txntags", getIDStringForTags(tags));
  }
  
  /**
   * Joins non-null tag IDs as "|3|7|"; null or empty input gives null, and an array of only nulls
   * gives an empty string.
   */
  public static final String getIDStringForTags(TxnTag[] tags) {
    if (tags == null || tags.length <= 0)
      return null; 
    StringBuilder sb = new StringBuilder("");
    for (int i = 0; i < tags.length; i++) {
      TxnTag tag = tags[i];
      if (tag == null)
        continue; 
      sb.append('|');
      sb.append(tag.getID());
    } 
    if (sb.length() > 0)
      sb.append('|'); 
    return sb.toString();
  }
  
  private static final TxnTag[] nullList = new TxnTag[0];
  
  /**
   * Matching the wrapped "|id|" keeps tag 1 from matching inside "|12|".
   */
  public static final boolean txnContainsTag(Txn txn, TxnTag tag) {
    if (txn == null)
      return false; 
    String tagVal = txn.getTag("md.txntags", null);
    if (tagVal == null)
      return false; 
    return (tagVal.indexOf(tag.searchStr) >= 0);
  }
  
  public static int txnTagCount(Txn txn) {
    String tagStr = txn.getTag("md.txntags", null);
    if (tagStr == null)
      return 0; 
    // Subtracts 2 for the empty fields outside the first and last '|' of a string such as "|3|7|",
    // and clamps the result to 0.
    int n = StringUtils.countFields(tagStr, '|') - 2;
    return (n <= 0) ? 0 : n;
  }
  
  public static boolean txnContainsTag(AbstractTxn txn, TxnTag tag) {
    return txnContainsTag((Txn)txn, tag);
  }
  
  public final synchronized TxnTag[] getTagsForTxn(AbstractTxn txn) {
    return getTagsForTxn((Txn)txn);
  }
  
  public final synchronized TxnTag[] getTagsForTxn(Txn txn) {
    if (txn == null)
      return nullList; 
    String tagStr = txn.getTag("md.txntags", null);
    return getTagsForIDString(tagStr);
  }
  
  /**
   * Names are joined with ", " in the order of the stored ID string.
   */
  public final synchronized String getTagStringForTxn(AbstractTxn txn) {
    TxnTag[] tags = getTagsForTxn(txn);
    StringBuffer sb = new StringBuffer("");
    for (int i = 0; i < tags.length; i++) {
      if (i != 0)
        sb.append(", "); 
      sb.append(tags[i].getName());
    } 
    return sb.toString();
  }
  
  /**
   * Splits on '|' and keeps fields that are registered IDs; empty fields and unknown IDs are
   * dropped, and an empty result returns the shared zero-length nullList.
   */
  public final synchronized TxnTag[] getTagsForIDString(String tagStr) {
    if (tagStr == null)
      return nullList; 
    tagStr = tagStr.trim();
    if (tagStr.length() <= 0)
      return nullList; 
    int numFields = StringUtils.countFields(tagStr, '|');
    ArrayList tagList = new ArrayList();
    for (int i = 0; i < numFields; i++) {
      String fieldStr = StringUtils.fieldIndex(tagStr, '|', i);
      TxnTag tag = (TxnTag)this.tags.get(fieldStr);
      if (tag != null)
        tagList.add(tag); 
    } 
    if (tagList.size() <= 0)
      return nullList; 
    return (TxnTag[])tagList.toArray(nullList);
  }
}
