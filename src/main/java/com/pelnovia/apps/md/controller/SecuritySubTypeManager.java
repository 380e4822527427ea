/*
 * Keeps an editable list of subtype names for each of six security types, and loads and saves
 * those lists through user preferences. The constructor creates one list per type in a map, and
 * those list objects last as long as the manager does. setSubTypeList and the per-type loaders
 * clear and refill the lists rather than replacing them. load fills each list from its stored
 * preference vector, or from localized default names in the resource provider when the preference
 * call returns null. save writes each list back under the same key as a fresh StreamVector.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.SecurityType;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.StreamVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SecuritySubTypeManager {

  public static final String PARAM_KEY = "sec_subtype";

  /**
   * Maps each type to its live list. Looking up a type other than the six put in the constructor
   * returns null, which makes getSubTypeList and setSubTypeList throw NullPointerException.
   */
  private final Map<SecurityType, List<String>> _map = new HashMap<SecurityType, List<String>>();

  public SecuritySubTypeManager() {
    this._map.put(SecurityType.MUTUAL, new ArrayList<String>());
    this._map.put(SecurityType.STOCK, new ArrayList<String>());
    this._map.put(SecurityType.BOND, new ArrayList<String>());
    this._map.put(SecurityType.CD, new ArrayList<String>());
    this._map.put(SecurityType.OPTION, new ArrayList<String>());
    this._map.put(SecurityType.OTHER, new ArrayList<String>());
  }

  /**
   * Returns unmodifiable list
   */
  public List<String> getSubTypeList(final SecurityType securityType) {
    // The stored list is never replaced, so this read-only view keeps showing later changes made
    // by load or setSubTypeList.
    return Collections.unmodifiableList(this._map.get(securityType));
  }

  public void setSubTypeList(final SecurityType securityType, final List<String> subTypes) {
    // Copies the given names into the existing list, so views handed out earlier see the new
    // contents; the caller's list object is not kept.
    final List<String> current = this._map.get(securityType);
    current.clear();
    current.addAll(subTypes);
  }

  /**
   * Each loader touches only its own type, so the call order does not change the result. Until
   * this runs, every list is the empty one made by the constructor.
   */
  public void load(final MDResourceProvider resources, final UserPreferences prefs) {
    loadMutualSubTypes(resources, prefs);
    loadStockSubTypes(resources, prefs);
    loadBondSubTypes(resources, prefs);
    loadCDSubTypes(resources, prefs);
    loadOptionSubTypes(resources, prefs);
    loadOtherSubTypes(resources, prefs);
  }

  /**
   * These key strings must match the ones the loaders read. Otherwise saved lists would be ignored
   * on the next load and the defaults would come back.
   */
  public void save(final UserPreferences prefs) {
    prefs.setSetting("gui.secSubType_mutual", getVector(SecurityType.MUTUAL));
    prefs.setSetting("gui.secSubType_stock", getVector(SecurityType.STOCK));
    prefs.setSetting("gui.secSubType_bond", getVector(SecurityType.BOND));
    prefs.setSetting("gui.secSubType_cd", getVector(SecurityType.CD));
    prefs.setSetting("gui.secSubType_option", getVector(SecurityType.OPTION));
    prefs.setSetting("gui.secSubType_other", getVector(SecurityType.OTHER));
  }

  private void loadMutualSubTypes(final MDResourceProvider resources, final UserPreferences prefs) {
    StreamVector settings =
        prefs.getVectorSetting("gui.secSubType_mutual", null);
    // Defaults are used only when the call returns null. A stored but empty vector is kept, which
    // leaves the list empty.
    if (settings == null) {
      settings = getDefaultMutualSubTypes(resources);
    }
    final List<String> subTypes = this._map.get(SecurityType.MUTUAL);
    // Clearing first makes a repeated load replace the contents rather than append to them.
    subTypes.clear();
    subTypes.addAll(settings);
  }

  /**
   * Defaults come from fixed resource keys, so the names are in whatever language the resource
   * provider supplies. The order of the adds is the order of the resulting list.
   */
  private StreamVector getDefaultMutualSubTypes(final MDResourceProvider resources) {
    final Vector<String> subTypes =
        new Vector<String>(6);
    subTypes.add(resources.getStr("mutualSubType_US"));
    subTypes.add(resources.getStr("mutualSubType_intl"));
    subTypes.add(resources.getStr("mutualSubType_bond"));
    subTypes.add(resources.getStr("mutualSubType_balanced"));
    subTypes.add(resources.getStr("mutualSubType_money"));
    subTypes.add(resources.getStr("mutualSubType_etf"));
    // Wrapping the defaults in a StreamVector gives them the same type as a stored setting, so the
    // caller can treat both the same way.
    StreamVector result =
        new StreamVector();
    result.addAll(subTypes);
    return result;
  }

  private void loadStockSubTypes(final MDResourceProvider resources, final UserPreferences prefs) {
    StreamVector settings =
        prefs.getVectorSetting("gui.secSubType_stock", null);
    // Same fallback rule as the mutual loader: defaults apply only when no vector comes back.
    if (settings == null) {
      settings = getDefaultStockSubTypes(resources);
    }

    final List<String> subTypes = this._map.get(SecurityType.STOCK);
    subTypes.clear();
    subTypes.addAll(settings);
  }

  private StreamVector getDefaultStockSubTypes(final MDResourceProvider resources) {
    final Vector<String> subTypes =
        new Vector<String>(5);
    subTypes.add(resources.getStr("stockSubType_largecap"));
    subTypes.add(resources.getStr("stockSubType_midcap"));
    subTypes.add(resources.getStr("stockSubType_smallcap"));
    subTypes.add(resources.getStr("stockSubType_growth"));
    subTypes.add(resources.getStr("stockSubType_value"));
    final StreamVector result =
        new StreamVector();
    result.addAll(subTypes);
    return result;
  }

  private void loadBondSubTypes(final MDResourceProvider resources, final UserPreferences prefs) {
    StreamVector settings =
        prefs.getVectorSetting("gui.secSubType_bond", null);
    // Same fallback rule as the mutual loader: defaults apply only when no vector comes back.
    if (settings == null) {
      settings = getDefaultBondSubTypes(resources);
    }
    final List<String> subTypes = this._map.get(SecurityType.BOND);
    subTypes.clear();
    subTypes.addAll(settings);
  }

  private StreamVector getDefaultBondSubTypes(final MDResourceProvider resources) {
    final Vector<String> subTypes =
        new Vector<String>(4);
    subTypes.add(resources.getStr("bondSubType_corp"));
    subTypes.add(resources.getStr("bondSubType_muni"));
    subTypes.add(resources.getStr("bondSubType_revenue"));
    subTypes.add(resources.getStr("bondSubType_junk"));
    final StreamVector result =
        new StreamVector();
    result.addAll(subTypes);
    return result;
  }

  private void loadOptionSubTypes(final MDResourceProvider resources, final UserPreferences prefs) {
    StreamVector settings =
        prefs.getVectorSetting("gui.secSubType_option", null);
    // Same fallback rule as the mutual loader: defaults apply only when no vector comes back.
    if (settings == null) {
      settings = getDefaultOptionSubTypes(resources);
    }
    final List<String> subTypes = this._map.get(SecurityType.OPTION);
    subTypes.clear();
    subTypes.addAll(settings);
  }

  private StreamVector getDefaultOptionSubTypes(final MDResourceProvider resources) {
    final Vector<String> subTypes =
        new Vector<String>(2);
    subTypes.add(resources.getStr("optionSubType_nonqual"));
    subTypes.add(resources.getStr("optionSubType_incentive"));
    final StreamVector result =
        new StreamVector();
    result.addAll(subTypes);
    return result;
  }

  private void loadOtherSubTypes(final MDResourceProvider resources, final UserPreferences prefs) {
    StreamVector settings =
        prefs.getVectorSetting("gui.secSubType_other", null);
    // Same fallback rule as the mutual loader: defaults apply only when no vector comes back.
    if (settings == null) {
      settings = getDefaultOtherSubTypes(resources);
    }
    final List<String> subTypes = this._map.get(SecurityType.OTHER);
    subTypes.clear();
    subTypes.addAll(settings);
  }

  private StreamVector getDefaultOtherSubTypes(final MDResourceProvider resources) {
    final Vector<String> subTypes =
        new Vector<String>(3);
    subTypes.add(resources.getStr("otherSubType_realestate"));
    subTypes.add(resources.getStr("otherSubType_gold"));
    subTypes.add(resources.getStr("otherSubType_oil"));
    final StreamVector result =
        new StreamVector();
    result.addAll(subTypes);
    return result;
  }

  private void loadCDSubTypes(final MDResourceProvider resources, final UserPreferences prefs) {
    StreamVector settings =
        prefs.getVectorSetting("gui.secSubType_cd", null);
    // Same fallback rule as the mutual loader: defaults apply only when no vector comes back.
    if (settings == null) {
      settings = getDefaultCDSubTypes(resources);
    }
    final List<String> subTypes = this._map.get(SecurityType.CD);
    subTypes.clear();
    subTypes.addAll(settings);
  }

  /**
   * Seven names are added although the initial capacity is six. Vector grows as needed, so the
   * capacity only sizes the first allocation.
   */
  private StreamVector getDefaultCDSubTypes(final MDResourceProvider resources) {
    final Vector<String> subTypes =
        new Vector<String>(6);
    subTypes.add(resources.getStr("cdSubType_fixed"));
    subTypes.add(resources.getStr("cdSubType_variable"));
    subTypes.add(resources.getStr("cdSubType_callable"));
    subTypes.add(resources.getStr("cdSubType_liquid"));
    subTypes.add(resources.getStr("cdSubType_bumpup"));
    subTypes.add(resources.getStr("cdSubType_broker"));
    subTypes.add(resources.getStr("cdSubType_zerocoupon"));
    final StreamVector result =
        new StreamVector();
    result.addAll(subTypes);
    return result;
  }

  /**
   * Copies the live list element by element into a new StreamVector, so the saved value and the
   * manager's list can change independently. An empty list is saved as an empty vector, which a
   * later load keeps instead of restoring the defaults.
   */
  private StreamVector getVector(final SecurityType key) {
    final StreamVector result = new StreamVector();
    for (final String value : this._map.get(key)) {
      result.add(value);
    }
    return result;
  }

}
