package com.pelnovia.apps.md.model;

/**
 * Only the first numTags slots of the array are live, and slots beyond that may still hold old
 * entries.
 */
public final class TagSet {
  private Tag tags[] = null;
  private int numTags;

  public synchronized void removeTag(String key) {
    int i = getTagIndex(key);
    if (i >= 0) {
      int len = numTags-i-1;
      // Shifts later tags down one slot; for example, removing index 1 of 4 copies 2 entries.
      System.arraycopy(tags, i+1, tags, i, len);
      numTags--;
    }
  }
  
  public synchronized int getIntTag(String key, int defaultValue) {
  	String v = this.getTag(key);
  	if (v == null) return defaultValue;
  	int ret = defaultValue;
  	try {
      ret = Integer.parseInt(v);
    }
    catch (Exception e) {
      // value is not an int - ignore, reset and move on
      ret = defaultValue;
    }
    return ret;
  }
  
  public synchronized double getDoubleTag(String key, double defaultValue) {
    String v = this.getTag(key);
    if (v == null) return defaultValue;
    double ret = defaultValue;
    try {
      ret = Double.valueOf(v);
    }
    catch (Exception e) {
      // value is not a number - ignore, reset and move on
      ret = defaultValue;
    }
    return ret;
  }
  
  public synchronized boolean getBooleanTag(String key, boolean defaultValue) {
  	String v = this.getTag(key);
  	if (v == null) return defaultValue;
  	// Only values starting with y or Y are true. Any other text, including "true", is false.
  	if (v.startsWith("y") || v.startsWith("Y")) {
  		return true; 
  	}
  	else {
  		return false;
  	}
  }
  
  public synchronized long getLongTag(String key, long defaultValue) {
    String v = this.getTag(key);
    if (v == null) return defaultValue;
    long ret = defaultValue;
    try {
      ret = Long.parseLong(v);
    }
    catch (Exception e) {
      // value is not a long - ignore, reset and move on
      ret = defaultValue;
    }
    return ret;
  }
  
  public synchronized String getTag(String key) {
    if (tags == null) return null;
    for (int i=0; i<numTags; i++) {
      if (tags[i].key.compareTo(key) == 0) {
        return tags[i].value;
      }
    }
    return null;
  }
  
  public synchronized int getTagCount() {
    return tags == null ? 0 : numTags;
  }

  public synchronized Tag getTagAt(int i) {
    return tags[i];
  }

  private int getTagIndex(String key) {
    if (tags == null) return -1;
    for (int i=0; i<numTags; i++) {
      if (tags[i].key.equals(key)) {
        return i;
      }
    }
    return -1;
  }
  
  public synchronized void setTag(String key, String value) {
    if (tags == null) {
      tags = new Tag[] { new Tag(key, value) };
      numTags = 1;
    }
    else {
      // check to see if the key is already being used
      int index = getTagIndex(key);
      if (index < 0) {
        // add new one, growing the array if it is full
        if (numTags >= tags.length) {
          // The array grows by four slots at a time; for example, a full array of 4 becomes 8.
          Tag t[] = new Tag[tags.length + 4];
          System.arraycopy(tags, 0, t, 0, tags.length);
          tags = t;
        }
        tags[numTags++] = new Tag(key, value);
      }
      else {
        // An existing key keeps its position, and its entry is replaced with a new Tag.
        tags[index] = new Tag(key, value);
      }
    }
  }

  /** A copy of this tag set (the tags themselves are shared; they are not changed in place). */
  public synchronized TagSet duplicate() {
    TagSet copy = new TagSet();
    for (int i = 0; i < getTagCount(); i++) {
      Tag tag = getTagAt(i);
      if (tag != null) copy.setTag(tag.getKey(), tag.getValue());
    }
    return copy;
  }

  public TagSet(Tag tags[]) {
    // Uses the given array itself, so every slot must hold a tag and later changes to the array
    // show through.
    this.tags = tags;
    this.numTags = tags.length;
  }
  
  public TagSet() {
    numTags = 0;
  }
}
