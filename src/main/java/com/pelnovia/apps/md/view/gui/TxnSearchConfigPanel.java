package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.view.gui.select.ClickLabelListPanel;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

  /**
   * Search criteria form for transactions. Each criterion has a check box that turns it on. Every
   * getter returns a neutral value (null, an empty array, true or a bound sentinel) while its box
   * is off. Editing a field ticks its box through the listeners registered at the end of the
   * constructor.
   */
  public class TxnSearchConfigPanel extends JPanel
                                    implements DocumentListener, PropertyChangeListener {

    private final RootAccount rootAccount;
    private char dec;

    private PelnoviaGUI mdGUI;

    private JRadioButton unionRadio;
    private JRadioButton intersectRadio;

    private JCheckBox acctSrchBox;
    private JCheckBox amtBox;
    private JCheckBox descBox;
    private JCheckBox dateBox;
    private JCheckBox checkNumBox;
    private JCheckBox memoBox;
    private JCheckBox  clearedBox;
    private JCheckBox  tagsBox;

    private AccountSelector	acctChoice;
    private JTextField			amt1Field;
    private JTextField			amt2Field;
    private JTextField			descField;
    private DateRangeChooser		dateRanger;
    /**
     * Baseline for propertyChange: the date box is ticked only while the chooser's range differs
     * from this. It stays null until reset or setCustomDates runs.
     */
    private DateRange			lastDateRange;
    /** When we set the date range by selection, we don't want this to trigger a
     * selection of the date search check box, so this flag will allow us to avoid that. */
    private boolean _suppressDateChanges = false;


    private JCheckBox taxDateCheck;
    private JTextField	checkNumField;
    private JTextField	memoField;
    private JCheckBox   clearedCheck;
    private JCheckBox   reconcilingCheck;
    private JCheckBox   unclearedCheck;
    private SearchTxnTagsField tagField;
    private JRadioButton tagsAnd;
    private JRadioButton tagsExact;
    private JRadioButton tagsOr;

    /**
     * Create a {@code TxnSearchConfigPanel} object.
     */
    public TxnSearchConfigPanel (PelnoviaGUI mdGUI,
                                 RootAccount          root,
                                 boolean              horzLayout,
                                 boolean              showTagCtrls)
    {
      super (new GridBagLayout ());

      this.mdGUI = mdGUI;
      this.rootAccount = root;
      UserPreferences prefs = mdGUI.getPreferences ();
      this.dec = prefs.getDecimalChar ();

      acctSrchBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_acct"));
      acctSrchBox.setHorizontalAlignment(SwingConstants.RIGHT);
      acctSrchBox.setHorizontalTextPosition(SwingConstants.LEFT);
      amtBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_amt") );
      amtBox.setHorizontalAlignment(SwingConstants.RIGHT);
      amtBox.setHorizontalTextPosition(SwingConstants.LEFT);
      descBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "table_column_description") );
      descBox.setHorizontalAlignment(SwingConstants.RIGHT);
      descBox.setHorizontalTextPosition(SwingConstants.LEFT);
      dateBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_date") );
      dateBox.setHorizontalAlignment(SwingConstants.RIGHT);
      dateBox.setHorizontalTextPosition(SwingConstants.LEFT);
      checkNumBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_checknum") );
      checkNumBox.setHorizontalAlignment(SwingConstants.RIGHT);
      checkNumBox.setHorizontalTextPosition(SwingConstants.LEFT);
      memoBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_memo") );
      memoBox.setHorizontalAlignment(SwingConstants.RIGHT);
      memoBox.setHorizontalTextPosition(SwingConstants.LEFT);
      clearedBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_cleared") );
      clearedBox.setHorizontalAlignment(SwingConstants.RIGHT);
      clearedBox.setHorizontalTextPosition(SwingConstants.LEFT);
      tagsBox = new JCheckBox(UiUtil.getLabelText(mdGUI, "srch_by_tag") );
      tagsBox.setHorizontalAlignment(SwingConstants.RIGHT);
      tagsBox.setHorizontalTextPosition(SwingConstants.LEFT);

      amt1Field = new JTextField("", 10);
      amt2Field = new JTextField("", 10);
      descField = new JTextField("", 25);
      dateRanger = new DateRangeChooser (mdGUI);
      taxDateCheck = new JCheckBox (mdGUI.getStr ("srch_use_tax_date"));
      checkNumField = new JTextField("", 10);
      memoField = new JTextField("", 25);
      tagField = new SearchTxnTagsField (mdGUI);

      intersectRadio = new JRadioButton (mdGUI.getStr ("srch_op_intersect"), true);
      unionRadio = new JRadioButton (mdGUI.getStr ("srch_op_union"), false);
      ButtonGroup opGroup = new ButtonGroup();
      opGroup.add (intersectRadio);
      opGroup.add (unionRadio);

      // Accounts of type 0 are never offered. format gives the text "null" for a null account,
      // which the selector can hold when null selection is allowed.
      AcctFilter search =
        new AcctFilter ()
        {
          public  boolean  matches (Account acct) {
            return (acct.getAccountType () != 0);
          }
          public  String  format (Account acct) {
            if (acct == null)   return ("null");
            return (acct.getFullAccountName ());
          }
        };
      acctChoice = new AccountSelector (mdGUI, rootAccount, search, rootAccount);
      // The first account is picked before the item listener is added at the end of the
      // constructor, so this does not tick acctSrchBox.
      acctChoice.selectFirstAccount ();

      int y = 0, x = 0;
      JPanel tmpPanel = new JPanel (new GridBagLayout ());
      tmpPanel.add (intersectRadio, GridC.getc(0, 0).fillboth().insets(0, 0, 0, 10));
      tmpPanel.add (unionRadio, GridC.getc(1, 0).fillboth());
      tmpPanel.add (Box.createHorizontalStrut(10), GridC.getc(2, 0).wx(1));
      add (new JLabel(UiUtil.getLabelText(mdGUI, "combine_criteria") ), GridC.getc(x, y).label());
      add (tmpPanel, GridC.getc(x + 1, y++).field());

      add (acctSrchBox, GridC.getc(x, y).label());
      add (acctChoice, GridC.getc(x + 1, y++).field());

      tmpPanel = new JPanel (new GridBagLayout ());
      tmpPanel.add (new JLabel (mdGUI.getStr("srch_range0") + " "), GridC.getc(0, 0));
      tmpPanel.add (amt1Field, GridC.getc(1, 0).wx(1).fillx());
      tmpPanel.add (new JLabel (" " + mdGUI.getStr("srch_range1") + " "), GridC.getc(2, 0));
      tmpPanel.add (amt2Field, GridC.getc(3, 0).wx(1).fillx());
      tmpPanel.add (new JLabel (" " + mdGUI.getStr("srch_range2")), GridC.getc(4, 0));

      add (amtBox, GridC.getc(x, y).label());
      add (tmpPanel, GridC.getc(x + 1, y++).field());

      add (dateBox, GridC.getc(x, y).label());
      tmpPanel = new JPanel (new GridBagLayout ());
      tmpPanel.add (dateRanger.getChoice(), GridC.getc(0, 0).wx(1).fillx());
      tmpPanel.add (new JLabel(" " + mdGUI.getStr("srch_range0") + " "), GridC.getc(1, 0));
      tmpPanel.add (dateRanger.getStartField(), GridC.getc(2, 0).wx(1).fillx());
      tmpPanel.add (new JLabel(" " + mdGUI.getStr("srch_range1") + " "), GridC.getc(3, 0));
      tmpPanel.add (dateRanger.getEndField(), GridC.getc(4, 0).wx(1).fillx());
      tmpPanel.add (new JLabel(" " + mdGUI.getStr("srch_range2")), GridC.getc(5, 0));

      // The tax date check box is only laid out when separate tax dates are on. Otherwise it still
      // exists and is reset, but the user cannot change it.
      if (prefs.getBoolSetting("gen.separate_tax_date", false)) {
          add (tmpPanel, GridC.getc(x+1, y++).field().insets(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET, 0, GridC.RIGHT_FIELD_INSET));
          add (taxDateCheck, GridC.getc(x+1, y++).field().colspan(2).insets(0, GridC.LEFT_FIELD_INSET, GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET));
        } else {
          add (tmpPanel, GridC.getc(x+1, y++).field());
        }

      add (clearedBox, GridC.getc(x, y).label());
      add (buildClearedPanel (mdGUI), GridC.getc(x + 1, y++).field());


      // In the horizontal layout the remaining rows form a second label/field column pair after a
      // 16 px strut. y restarts at 1 so description lines up with the account row, leaving row 0
      // to the combine-criteria row.
      if (horzLayout) {
          x += 2;
          y = 1;
          add(Box.createHorizontalStrut(16), GridC.getc(x++, y));
        }
      add (descBox, GridC.getc(x, y).label());
      add (descField, GridC.getc(x + 1, y++).field());

      if (horzLayout) {
          add (checkNumBox, GridC.getc(x, y).label());
          add (checkNumField, GridC.getc(x + 1, y++).field());

          add (memoBox, GridC.getc(x, y).label());
          add (memoField, GridC.getc(x + 1, y++).field());
        } else {
          // In the vertical layout memo and check number share one row, and the memo field takes
          // three times the extra width.
          tmpPanel = new JPanel (new GridBagLayout ());
          tmpPanel.add(memoField, GridC.getc(1, 0).wx(3).fillx());
          tmpPanel.add(checkNumBox, GridC.getc(2, 0));
          tmpPanel.add(checkNumField, GridC.getc(3, 0).wx(1).fillx());

          add (memoBox, GridC.getc(x, y).label());
          add (tmpPanel, GridC.getc(x + 1, y++).field());
        }

      // Built even when the tag controls are hidden, because reset, setTags and getTagLogic use
      // tagsAnd, tagsOr and tagsExact unconditionally.
      JPanel tagLogicPanel = buildTagsPanel (mdGUI);
      if (showTagCtrls) {
        add (tagsBox, GridC.getc(x, y).label());
        add (tagField, GridC.getc(x + 1, y++).wx(1).fillx().insets(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET, 0, GridC.RIGHT_FIELD_INSET));
        add (tagLogicPanel, GridC.getc(x + 1, y).wx(1).fillx().insets(0, GridC.LEFT_FIELD_INSET, GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET));
      }
      // Listeners are attached only after all fields exist and are laid out, so the initial setup
      // does not tick any criterion box.
      amt1Field.getDocument().addDocumentListener (this);
      amt2Field.getDocument().addDocumentListener (this);
      descField.getDocument().addDocumentListener (this);
      dateRanger.addPropertyChangeListener(this);
      checkNumField.getDocument().addDocumentListener (this);
      memoField.getDocument().addDocumentListener (this);
      // Any change of the selected account, by the user or by code, turns on the account
      // criterion.
      acctChoice.addItemListener (
          new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
              acctSrchBox.setSelected(true);
            }
          });
    }

    /**
     * Changing the filter can change the selection, and the item listener would then tick the box.
     * The box's previous state is saved here and restored afterwards.
     */
    public void setAccountFilter (AcctFilter search, Account defaultAcct, boolean isNullAllowed) {
      boolean isSelected = acctSrchBox.isSelected();
      acctChoice.setNullSelectionAllowed(isNullAllowed);
      acctChoice.setAccountFilter (search, defaultAcct);
      acctSrchBox.setSelected(isSelected);
    }

    /**
     * Each box follows its text: ticked while the field is non-blank, unticked once it is blanked.
     * The amount box stays on while either bound has text.
     */
    private void updateSearchBoxes (Document doc) {
      if (doc == amt1Field.getDocument() || doc == amt2Field.getDocument()) {
        amtBox.setSelected(!StringUtils.isBlank(amt1Field.getText()) || !StringUtils.isBlank(amt2Field.getText()));
      } else if (doc == descField.getDocument()) {
        descBox.setSelected(!StringUtils.isBlank(descField.getText()));
      } else if (doc == checkNumField.getDocument()) {
        checkNumBox.setSelected (!StringUtils.isBlank(checkNumField.getText()));
      } else if (doc == memoField.getDocument()) {
        memoBox.setSelected(!StringUtils.isBlank(memoField.getText()));
      }
    }

    public void goneAway () {
      acctChoice.goneAway ();
    }

    /**
     * Field texts are cleared before the criterion boxes are unticked, because clearing a text
     * fires the document listeners, which update the boxes.
     */
    public void reset () {
      intersectRadio.setSelected(true);

      acctChoice.selectDefaultAccount();
      amt1Field.setText("");
      amt2Field.setText("");
      descField.setText("");
      // The flag keeps propertyChange from toggling the date box. The resulting "this year" range
      // then becomes the new baseline.
      _suppressDateChanges = true;
      dateRanger.setOption (DateRangeOption.DR_THIS_YEAR.getResourceKey ());
      _suppressDateChanges = false;
      lastDateRange = dateRanger.getDateRange();
      taxDateCheck.setSelected (false);
      checkNumField.setText("");
      memoField.setText("");
      // setSelected fires no ActionEvent, so these lines do not tick clearedBox through the
      // listeners in buildClearedPanel.
      clearedCheck.setSelected(true);
      reconcilingCheck.setSelected(true);
      unclearedCheck.setSelected(true);
      tagField.selectNone();
      tagsOr.setSelected(true);

      acctSrchBox.setSelected(false);
      amtBox.setSelected(false);
      descBox.setSelected(false);
      dateBox.setSelected(false);
      checkNumBox.setSelected(false);
      memoBox.setSelected(false);
      clearedBox.setSelected(false);
      tagsBox.setSelected(false);
    }

    /**
     * 1 means union (match any criterion) and 2 means intersection (match all). setGroupingType
     * reads every value other than 1 as intersection.
     */
    public byte getGroupingType () {
      if (unionRadio.isSelected()) {
        return 1;
      } else {
        return 2;
      }
    }

    /**
     * Sets what type of matches will be returned--matches that match all conditions,
     * or matches that may match any condition.
     * @param combineType 1 for union, anything else for intersection.
     */
    public void setGroupingType (byte combineType) {
      if (combineType == 1) {
        unionRadio.setSelected(true);
      } else {
        intersectRadio.setSelected(true);
      }
    }

    public boolean hasAccountCriterion () {
      return acctSrchBox.isSelected();
    }

    public Account getAccount () {
      if (!hasAccountCriterion()) {
        return null;
      }
      return acctChoice.getSelectedAccount();
    }

    /**
     * Set the account to be matched.
     * @param account the account to match.
     */
    public void setAccount (Account account) {
      // Accounts the selector does not hold are ignored, and the criterion is left as it was.
      if (!acctChoice.containsAccount(account)) {
        return;
      }
      acctChoice.setSelectedAccount(account);
      acctSrchBox.setSelected(true);
    }

    public boolean hasAmountCriterion () {
      return amtBox.isSelected();
    }

    /**
     * Get the minimum amount to match.
     * @return the minimum amount to match.
     */
    public double getMinimumAmount () {
      // Double.MIN_VALUE is the smallest positive double, not the most negative one. It is the "no
      // minimum" sentinel that setAmounts also checks for.
      if (!hasAmountCriterion()) {
        return (Double.MIN_VALUE);
      }
      try {
        double min = StringUtils.parseDouble(amt1Field.getText(), dec);
        return min;
      } catch (NumberFormatException ignore) {
        // Unparseable text is cleared. This fires removeUpdate, which unticks amtBox if the other
        // bound is blank too.
        amt1Field.setText("");
        return Double.MIN_VALUE;
      }
    }

    /**
     * Get the maximum amount to match.
     * @return the maximum amount to match.
     */
    public double getMaximumAmount () {
      if (!hasAmountCriterion()) {
        return (Double.MAX_VALUE);
      }
      try {
        double max = StringUtils.parseDouble(amt2Field.getText(), dec);
        return (max);
      }
      catch (NumberFormatException e) {
        // As in getMinimumAmount: the bad text is cleared and may untick amtBox. The sentinel is
        // returned.
        amt2Field.setText("");
        return (Double.MAX_VALUE);
      }
    }

    /**
     * Set the minimum and maximum amounts to match.
     * @param minimum the minimum amount.
     * @param maximum the maximum amount.
     */
    public void setAmounts (double minimum, double maximum) {
        // Values pass through the base currency's long form before formatting, so they are rounded
        // to that currency's decimals. A sentinel bound leaves its field's text unchanged rather
        // than clearing it.
        CurrencyType curr = rootAccount.getCurrencyTable().getBaseType();
      if (minimum != Double.MIN_VALUE) {
        amt1Field.setText(curr.formatSemiFancy(curr.getLongValue(minimum), dec));
      }
      if (maximum != Double.MAX_VALUE) {
        amt2Field.setText(curr.formatSemiFancy(curr.getLongValue(maximum), dec));
      }
    }

    public boolean hasDescriptionCriterion () {
      return descBox.isSelected();
    }

    /**
     * Get the description to match.
     * @return the description to match.
     */
    public String getDescription() {
      if (!hasDescriptionCriterion()) {
        return null;
      } else {
        return (descField.getText ());
      }
    }

    /**
     * Set the description to match.
     * @param description the description to match.
     */
    public void setDescription (String description) {
      // The document listener ticks descBox for non-blank text and unticks it for blank or null
      // text.
      descField.setText(description);
    }

    public boolean hasDateCriterion () {
      return dateBox.isSelected();
    }

    /**
     * Get the start of the date range to match.
     * @return the start date to match.
     */
    public int getMinimumDate () {
      if (!hasDateCriterion()) {
        return (Integer.MIN_VALUE);
      } else {
        // The cast relies on the chooser's start and end fields being JDateField instances. Dates
        // are the chooser's int form; the sentinels are Integer.MIN_VALUE and Integer.MAX_VALUE.
        return (((JDateField)dateRanger.getStartField()).getDateInt());
      }
    }

    /**
     * Get the end of the date range to match.
     * @return the last date to match.
     */
    public int getMaximumDate() {
      if (!hasDateCriterion()) {
        return (Integer.MAX_VALUE);
      } else {
        return (((JDateField)dateRanger.getEndField()).getDateInt());
      }
    }

    /**
     * Set the start and end dates to match to the given range.
     * If either start or end is unbounded (Integer.MIN_VALUE or
     * Integer.MAX_VALUE), then all dates are selected and the date
     * criterion is not turned on.
     * @param minDate the early date of the range to match.
     * @param maxDate the late date of the range to match.
     */
    public void setCustomDates (int minDate, int maxDate) {
      // Both bounds must be finite. With either one unbounded the chooser shows all dates, and a
      // date box that is already ticked stays ticked.
      boolean isDateCriterionSet = minDate != Integer.MIN_VALUE
              && maxDate != Integer.MAX_VALUE;
      setCustomDates(minDate, maxDate, isDateCriterionSet);
    }

    /**
     * Select the "this year" date range.
     * Also, this will set the date filter criterion to true.
     */
    public void setDatesToThisYear()  {
      // This is not suppressed, so the chooser's event may toggle the box first. The box is then
      // forced on. lastDateRange is not updated here.
      dateRanger.setOption (DateRangeOption.DR_THIS_YEAR.getResourceKey ());
      dateBox.setSelected(true);
    }
    /**
     * Set the start and end dates to match to the given range.
     * If the criterion is set, then the date search is enabled.
     * @param minDate the early date of the range to match.
     * @param maxDate the late date of the range to match.
     * @param isDateCriterionSet if the search criterion is set or not.
     */
    public void setCustomDates (int minDate, int maxDate, boolean isDateCriterionSet) {
      // Suppression keeps the chooser's events from toggling the date box mid-update. The new
      // range becomes the baseline only after the flag is cleared.
      _suppressDateChanges = true;
      if (isDateCriterionSet) {
        dateRanger.setStartDate(minDate);
        dateRanger.setEndDate(maxDate);
      } else {
          dateRanger.selectAllDates();
      }
      _suppressDateChanges = false;
      lastDateRange = dateRanger.getDateRange();
      // With the criterion off the box is left as it was, not unticked.
      if (isDateCriterionSet) {
        setDateCriterionSelected();
      }
    }

    /**
     * Turn on the date criterion.
     */
    public void setDateCriterionSelected () {
      dateBox.setSelected(true);
    }

    public boolean getTaxDateOnly () {
      // The tax date choice counts only while the date criterion is on.
      if (!hasDateCriterion()) {
        return (false);
      } else {
        return (taxDateCheck.isSelected());
      }
    }

    /**
     * Set whether to search only on the tax date field.
     * @param useTaxDate if true, then only search the tax date.
     */
    public void setTaxDateOnly (boolean useTaxDate) {
      taxDateCheck.setSelected(useTaxDate);
    }

    /**
     * Load the date range state and values from the given StreamTable,
     * falling back to all dates if nothing is stored there.
     * @param settings the StreamTable we are reading the values from
     * @return the result reported by the date range chooser
     */
    public boolean loadDateRangeFromParameters (StreamTable settings)
    {
      // If the settings hold no stored range, the chooser falls back to all dates. The flag keeps
      // the load from ticking the date box; the caller ticks it when a range was loaded.
      _suppressDateChanges = true;
      boolean loaded = dateRanger.loadFromParameters(settings, DateRangeOption.DR_ALL_DATES);
      _suppressDateChanges = false;
      return loaded;
    }

    /**
     * Save the date range information to the given StreamTable.
     * @param settings the StreamTable that receives saved values
     */
    public void storeDateRangeToParameters (StreamTable settings)
    {
      dateRanger.storeToParameters(settings);
    }

    public boolean hasCheckNumCriterion () {
      return checkNumBox.isSelected();
    }

    /**
     * Get the check number to match.
     * @return the check num to match
     */
    public String getCheckNum () {
      if (!hasCheckNumCriterion()) {
        return null;
      } else {
        return (checkNumField.getText ());
      }
    }

    /**
     * Set the check number to match.
     * @param checkNum the check num to match
     */
    public void setCheckNum (String checkNum) {
      // The document listener ticks or unticks checkNumBox to match the new text.
      checkNumField.setText(checkNum);
    }

    public boolean hasMemoCriterion() {
      return memoBox.isSelected();
    }

    /**
     * Get the memo to match.
     * @return the memo string to match
     */
    public String getMemo() {
      if (!hasMemoCriterion()) {
        return null;
      } else {
        return (memoField.getText ());
      }
    }

    /**
     * Set the memo to match.
     * @param memo the memo to match
     */
    public void setMemo(String memo) {
      // The document listener ticks or unticks memoBox to match the new text.
      memoField.setText(memo);
    }

    /**
     * Does this search include a cleared criterion?
     * @return true if this search include a cleared criterion
     */
    public boolean hasClearedCriterion() {
      return clearedBox.isSelected();
    }

    /**
     * Get the match cleared transaction flag criterion.
     * If hasClearedCriterion returns false, then this will always return true
     * @return true if cleared transactions should matched
     */
    public boolean getClearedCleared () {
      // With the criterion off all three getters return true, so every cleared status matches.
      if (!hasClearedCriterion()) {
        return (true);
      } else {
        return (clearedCheck.isSelected());
      }
    }

    /**
     * Get the match reconciling transaction flag criterion.
     * If hasClearedCriterion returns false, then this will always return true
     * @return true if reconciling transactions should matched
     */
    public boolean getClearedReconciling () {
      if (!hasClearedCriterion()) {
        return (true);
      } else {
        return (reconcilingCheck.isSelected());
      }
    }

    /**
     * Get the match uncleared transaction flag criterion.
     * If hasClearedCriterion returns false, then this will always return true
     * @return true if uncleared transactions should matched
     */
    public boolean getClearedUncleared () {
      if (!hasClearedCriterion()) {
        return (true);
      } else {
        return (unclearedCheck.isSelected());
      }
    }

    /**
     * Set the cleared, reconciling, and uncleared flags.
     * @param cleared if cleared transactions should be matched
     * @param reconciling if reconciling transactions should be matched
     * @param uncleared if uncleared transactions should be matched
     */
    public void setClearedFlags (boolean cleared, boolean reconciling, boolean uncleared) {
      clearedCheck.setSelected(cleared);
      reconcilingCheck.setSelected(reconciling);
      unclearedCheck.setSelected(uncleared);
      // The criterion is turned on even when all three flags are false.
      clearedBox.setSelected(true);
    }

    public boolean hasTagsCriterion () {
      return tagsBox.isSelected();
    }

    public TxnTag[] getTags () {
      if (!hasTagsCriterion()) {
        // An empty array rather than null when the criterion is off.
        return new TxnTag[] {};
      } else {
        return tagField.getSelectedTags();
      }
    }

    public TagLogic getTagLogic () {
      if (!hasTagsCriterion()) {
        // OR is the default both when the criterion is off and when no tag radio is selected.
        return TagLogic.OR;
      } else if (tagsExact.isSelected()) {
        return TagLogic.EXACT;
      } else if (tagsAnd.isSelected()) {
        return TagLogic.AND;
      } else {
        return TagLogic.OR;
      }
    }

    public void setTags (TxnTag[] tagList, TagLogic tagLogic) {
      // A null list changes nothing: the tags, the logic and the box all stay as they were. A null
      // tagLogic selects OR.
      if (tagList == null)
        return;
      tagField.setSelectedTags(tagList);
      if (TagLogic.AND.equals(tagLogic)) {
        tagsAnd.setSelected(true);
      } else if (TagLogic.EXACT.equals(tagLogic)) {
        tagsExact.setSelected(true);
      } else {
        tagsOr.setSelected(true);
      }
      tagsBox.setSelected(true);
    }

    public void insertUpdate (DocumentEvent e) {
      updateSearchBoxes(e.getDocument());
    }

    public void removeUpdate (DocumentEvent e) {
      updateSearchBoxes(e.getDocument()); 
    }

    public void changedUpdate (DocumentEvent e) {
      updateSearchBoxes(e.getDocument());
    }

    /**
     * Returns the widest criterion check box plus the look-and-feel's check box icon width, for
     * lining up labels outside this panel. The icon can be missing, and then no width is added.
     */
    public int getLabelWidth ()
    {
      // it would be so much nicer to measure a bit, then make the parent
      // GridBagLayout stretch the columns...
      int w = (int) acctSrchBox.getPreferredSize().getWidth();
      int w2 = (int)amtBox.getPreferredSize().getWidth();
      if (w < w2)
        w = w2;
      w2 = (int)descBox.getPreferredSize().getWidth();
      if (w < w2)
        w = w2;
      w2 = (int) dateBox.getPreferredSize().getWidth();
      if (w < w2)
        w = w2;
      w2 = (int) checkNumBox.getPreferredSize().getWidth();
      if (w < w2)
        w = w2;
      w2 = (int) memoBox.getPreferredSize().getWidth();
      if (w < w2)
        w = w2;
      w2 = (int) clearedBox.getPreferredSize().getWidth();
      if (w < w2)
        w = w2;
      w2 = (int) tagsBox.getPreferredSize().getWidth();
      if (w < w2)
        w = w2;
      // we need to compensate -- check boxes need room for an icon.
      final Icon icon = (Icon) UIManager.get("CheckBox.icon");
      if (icon != null) {
        w += icon.getIconWidth();
      }
      return w;
    }

    public void propertyChange (PropertyChangeEvent event) {
      String name = event.getPropertyName();
      if ("dateRangeChanged".equals(name) && !_suppressDateChanges) {
        // Returning the range to the baseline unticks the box, just as clearing a text field does.
        dateBox.setSelected(!dateRanger.getDateRange().equals(lastDateRange));
      }
    }

    private JPanel buildTagsPanel(MDResourceProvider resources) {
      JPanel supportPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));

      ClickLabelListPanel clickPanel = new ClickLabelListPanel();
      MDAction selectAll = MDAction.makeKeyedAction(mdGUI, "accountfilter.all", "accountfilter.all",
              new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                  tagField.selectAll();
                  // Both "all" and "none" tick the tag criterion. With none selected, the getters
                  // then return an empty tag array.
                  tagsBox.setSelected(true);
                }
              });
      clickPanel.addLabel(selectAll);
      MDAction selectNone = MDAction.makeKeyedAction(mdGUI, "none", "accountfilter.none",
              new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                  tagField.selectNone();
                  tagsBox.setSelected(true);
                }
              });
      clickPanel.addLabel(selectNone);
      clickPanel.layoutUI();
      supportPanel.add(clickPanel);

      tagsAnd = new JRadioButton(resources.getStr("findAnd.text"));
      tagsOr = new JRadioButton(resources.getStr("findOr.text"));
      tagsExact = new JRadioButton(resources.getStr("findExact.text"));
      supportPanel.add(tagsAnd);
      supportPanel.add(tagsOr);
      supportPanel.add(tagsExact);
      ButtonGroup tagBoolean = new ButtonGroup();
      tagBoolean.add(tagsAnd); tagBoolean.add(tagsOr); tagBoolean.add(tagsExact);
      // OR is the starting logic, the same value reset restores.
      tagBoolean.setSelected(tagsOr.getModel(), true);

      return supportPanel;
    }

    private JPanel buildClearedPanel(MDResourceProvider resources) {
      clearedCheck = new JCheckBox(resources.getStr("cleared"));
      // Only user clicks fire ActionEvents, so only those turn the cleared criterion on.
      // Programmatic setSelected does not.
      clearedCheck.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        clearedBox.setSelected(true);
      }});
      reconcilingCheck = new JCheckBox(resources.getStr("reconciling"));
      reconcilingCheck.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        clearedBox.setSelected(true);
      }});
      unclearedCheck = new JCheckBox(resources.getStr("uncleared"));
      unclearedCheck.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        clearedBox.setSelected(true);
      }});
      JPanel clearedPanel = new JPanel(new GridLayout(1,3,6,0));
      clearedPanel.add(clearedCheck);
      clearedPanel.add(reconcilingCheck);
      clearedPanel.add(unclearedCheck);
      return clearedPanel;
    }

    /**
     * A field to show the tags selected for searching and
     * to invoke a tag-selection dialog to change them.
     */
    private class SearchTxnTagsField extends TxnTagsField {

      public SearchTxnTagsField(PelnoviaGUI mdGUI) {
        // The tag field is tied to whichever account is current when the panel is built.
        super(mdGUI, mdGUI.getCurrentAccount());
      }

      @Override
      public synchronized void selectorButtonPressed() {
        super.selectorButtonPressed();
        tagsBox.setSelected(true); // a change in tag selections turns on the tag criterion
      }

      void selectAll() {
        // "All" means every tag in the root account's tag set, in sorted order.
        setSelectedTags(rootAccount.getTxnTagSet().getSortedTags()); // select all tags
        repaint();
      }

      void selectNone() {
        setSelectedTags(new TxnTag[]{}); // select no tags
        repaint();
      }

    }

  }
