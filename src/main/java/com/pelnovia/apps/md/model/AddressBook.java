/*
 * Stores the address book as a StreamTable kept under the root account's "addressbook" parameter,
 * with its entries as StreamTables in a StreamVector under "entries". The constructor parses that
 * string, gives an ID to each entry that has none, and sorts the entries by name and then
 * identifier. AddressEntry wraps one of those tables and reads and writes its fields in place.
 * Setters, addEntry and removeEntry report changes through rootAccount.addressBookChanged(), and
 * save writes the whole table back as a preference string.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

public class AddressBook {

  private RootAccount rootAccount;
  private StreamTable addressBookInfo;
  private StreamVector entries;
  private long nextAvailableID;
  
  public AddressBook(RootAccount rootAccount)
  {
    this.rootAccount = rootAccount;

    addressBookInfo = new StreamTable();
    try {
      // If parsing fails, the error is only printed and construction goes on; a missing entries
      // list is created just below.
      addressBookInfo.readFrom(rootAccount.getParameter("addressbook", "{}"));
    }
    catch (Exception ex)
    {
      System.err.println("Error reading addressbook: " + ex);
    }

    entries = (StreamVector)addressBookInfo.get("entries");

    if (entries == null)
    {
      entries = new StreamVector();
      addressBookInfo.put("entries", entries);
    }
    
    // This must run before the loop below so that new IDs come after every stored one. If the
    // highest stored ID is 7, nextAvailableID becomes 8, and because getNextID pre-increments, the
    // first ID handed out is 9.
    calculateNextAvailableID();
    
    for (int count = 0; count < getSize(); count++)
    {
      if (getEntry(count).getID() == -1L)
      {
        getEntry(count).setID(getNextID());
      }
    }

    sortEntries();
  }

  /**
   * An in-place exchange sort using compare, with O(n²) comparisons. addEntry does not call it, so
   * added entries stay at the end until this runs again.
   */
  public synchronized void sortEntries(){
    int sz = entries.size();
    for (int idx=0; idx<sz; idx++) {
      for (int jdx=idx+1; jdx<sz; jdx++) {
        if (compare(entries.elementAt(idx), entries.elementAt(jdx)) > 0) {
          Object tmp = entries.elementAt(idx);
          entries.setElementAt(entries.elementAt(jdx), idx);
          entries.setElementAt(tmp, jdx);
        }
      }
    }
  }
  
  private static int compare(Object obj1, Object obj2) {
    StreamTable addr1 = (StreamTable) obj1;
    StreamTable addr2 = (StreamTable) obj2;
    int result = addr1.getStr("name", "").compareTo(addr2.getStr("name", ""));
    if (result != 0) {
      return result;
    } else {
      // Entries with equal names are ordered by identifier, and a missing identifier counts as -1.
      // The long difference is cast to int.
      return (int) (addr1.getLong("identifier", -1L) - addr2.getLong("identifier", -1L));
    }
  }

  void save()
  {
    rootAccount.setPreference("addressbook", addressBookInfo.writeToString());
  }

  private synchronized long getNextID()
  {
    return ++nextAvailableID;
  }

  public AddressEntry getEntryWithID(int id)
  {
    return getEntryWithID((long)id);
  }

  public AddressEntry getEntryWithID(long id)
  {
    // getID returns -1 for an entry without an identifier, so a lookup of -1 returns null instead
    // of matching such an entry.
    if(id == -1)
      return null;
    
    AddressEntry entry = null;
    
    for (int count = 0; count < getSize(); count++)
    {
      entry = getEntry(count);
      
      if (entry.getID() == id)
        return entry;
    }
    
    return null;
  }
  
  private void calculateNextAvailableID()
  {
    long highest = 0L;
    
    for (int count = 0; count < getSize(); count++)
    {
      if (getEntry(count).getID() > highest)
      {
        highest = getEntry(count).getID();
      }
    }
    
    // This holds the last ID counted, not the next one; getNextID increments it before returning
    // it.
    nextAvailableID = highest + 1L;
  }
    
  public void addEntry(AddressEntry theEntry)
  {
    if(theEntry.getID() == -1L) {
      theEntry.setID(getNextID());
    }
    
    // Only the backing table is stored, not the AddressEntry wrapper.
    entries.addElement(theEntry.getTable());

    setDirty();
  }

  public void removeEntry(AddressEntry theEntry)
  {
    for (int count = 0; count < getSize(); count++)
    {
      // Matching uses isEqualTo, so name, address, phone, email and ID must all agree.
      if (theEntry.isEqualTo(getEntry(count)))
      {
        entries.removeElementAt(count);
      }
    }

    setDirty();
  }

  public int getSize()
  {
    return entries.size();
  }

  public AddressEntry getEntry(int index)
  {
    // Each call builds a new wrapper around the stored table. Changes made through it go straight
    // into the book's data, but two calls never return the same object, so compare entries with
    // isEqualTo rather than ==.
    return new AddressEntry((StreamTable)entries.elementAt(index));
  }

  // the addressbook has been changed - give this info to the root account
  private void setDirty()
  {
    rootAccount.addressBookChanged();
  }

  public class AddressEntry
  {
    private StreamTable table;

    private AddressEntry(StreamTable table)
    {
      this.table = table;
    }

    public AddressEntry()
    {
      table = new StreamTable();
    }

    public StreamTable getTable()
    {
      return table;
    }

    public void setParameter(String key, String val) {
      // Extra parameters get an "ext." prefix so they stay apart from the built-in field keys.
      table.put("ext."+key, val);
    }

    public String getParameter(String key, String defaultVal) {
      return table.getStr("ext."+key, defaultVal);
    }

    public long getID()
    {
      return table.getLong("identifier", -1L);
    }
    
    protected void setID(long newID)
    {
      table.put("identifier", String.valueOf(newID));          
    }
    
    public String getName()
    {
      return table.getStr("name", "");
    }
    
    public String toString()
    {
      return getName();
    }
    
    public void setName(String newName)
    {
      // A null value always counts as a change; otherwise the book is only marked dirty when the
      // value actually differs.
      boolean isChange = (newName == null || !newName.equals(getName()));
      table.put("name", newName);
      if(isChange) {
        setDirty();
      }
    }
        
    public String getAddress()
    {
      return table.getStr("address", "");
    }
    
    public boolean isEqualTo(AddressEntry ae){
        // The getters fall back to "", so a missing field counts as equal to an empty one.
        if( ae.getName().equals(getName()) &&
            ae.getAddress().equals(getAddress()) &&
            ae.getPhoneNumber().equals(getPhoneNumber()) &&
            ae.getEmailAddress().equals(getEmailAddress()) &&
            ae.getID() == getID() ) {
            return true;
        } else {
            return false;
        }
    
    }
    
    public void setAddress(String newAddress)
    {
      boolean isChange = (newAddress == null || !newAddress.equals(getAddress()));
      table.put("address", newAddress);
      if(isChange) {
        setDirty();
      }
    }
    
    public String getPhoneNumber()
    {
      return table.getStr("phone_number", "");
    }
    
    public void setPhoneNumber(String newPhoneNumber)
    {
      boolean isChange = (newPhoneNumber == null || !newPhoneNumber.equals(getPhoneNumber()));
      table.put("phone_number", newPhoneNumber);
      if(isChange) {
        setDirty();
      }
    }
    
    public String getEmailAddress()
    {
      return table.getStr("email_address", "");
    }
    
    public void setEmailAddress(String newEmailAddress)
    {
      boolean isChange = (newEmailAddress == null || !newEmailAddress.equals(getEmailAddress()));
      table.put("email_address", newEmailAddress);
      if(isChange) {
        setDirty();
      }
    }
  }
}
