/*
 * Holds the state of a dialog that adds or edits a savings goal as bound bean properties: window
 * title, date as an integer, amount text and currency. Every property change except
 * saveActionEnabled reruns the validator on the whole model and stores the result in
 * validationResultModel. A change to that model's errors then recomputes saveActionEnabled, so the
 * save flag follows validation without any caller setting it. resetInAddMode and resetInEditMode
 * fill every field for one mode and record that mode. getDate and getCurrencyAmount read the
 * entered goal back.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.currency.CurrencyTypeComparator;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

import java.beans.PropertyChangeEvent;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public final class EditSavingsGoalViewModel extends Model {

  public static final String PROPERTYNAME_SAVE_ACTION_ENABLED = "saveActionEnabled";
  public static final String PROPERTYNAME_WINDOW_TITLE = "windowTitle";
  public static final String PROPERTYNAME_CURRENCY_TYPE_CHOICES = "currencyTypeChoices";
  public static final String PROPERTYNAME_SELECTED_CURRENCY = "selectedCurrency";
  /**
   * The text matches getPelnoviaDateInt and setPelnoviaDateInt, so the date is exposed as a bean
   * property in its integer form, not through getDate and setDate.
   */
  public static final String PROPERTYNAME_DATE = "pelnoviaDateInt";
  public static final String PROPERTYNAME_AMOUNT_STRING = "amountString";

  private final FeatureModuleContext featureModuleContext;

  private String windowTitle;
  private boolean saveActionEnabled;
  private CurrencyType selectedCurrency;
  /**
   * Integer form produced by DateUtil.getDateInt. It stays 0 until a reset or setter changes it,
   * and getDate turns it back into an Optional that may be empty.
   */
  private int pelnoviaDateInt;
  private String amountString;
  private final ValidationResultModel validationResultModel = new DefaultValidationResultModel();
  private final Validator<EditSavingsGoalViewModel> validator = new SavingsGoalValidator();

  /**
   * Empty until the first reset call, so isAddMode answers false before then.
   */
  private Optional<Mode> mode = Optional.empty();

  public EditSavingsGoalViewModel(FeatureModuleContext featureModuleContext) {
    this.featureModuleContext = featureModuleContext;
    // Runs before the listener below is registered, so this first change does not trigger
    // validation. The value is null when no account book is open.
    setSelectedCurrency(baseCurrency());

    // Listens to every property of this model, so each setter call triggers a validation pass.
    addPropertyChangeListener(this::updateValidationResult);
    validationResultModel.addPropertyChangeListener(ValidationResultModel.PROPERTYNAME_ERRORS,
        evt -> updateSaveActionEnabled());
  }

  /**
   * Returns null when no account book is current, and the selected currency then becomes null.
   */
  private CurrencyType baseCurrency() {
    AccountBook currentAccountBook = featureModuleContext.getCurrentAccountBook();
    if (currentAccountBook != null) {
      return currentAccountBook.getCurrencies().getBaseType();
    }
    return null;
  }

  public CurrencyType getSelectedCurrency() {
    return selectedCurrency;
  }

  public void setSelectedCurrency(CurrencyType currencyType) {
    CurrencyType oldValue = selectedCurrency;
    selectedCurrency = currencyType;
    firePropertyChange(PROPERTYNAME_SELECTED_CURRENCY, oldValue, this.selectedCurrency);
  }

  /**
   * Builds a new sorted list on each call, which is empty when no account book is current.
   */
  public List<CurrencyType> getCurrencyTypeChoices() {
    List<CurrencyType> result = new LinkedList<>();
    AccountBook currentAccountBook = featureModuleContext.getCurrentAccountBook();
    if (currentAccountBook != null) {
      CurrencyTable currencyTable = currentAccountBook.getCurrencies();
      result.addAll(currencyTable.getAllCurrencies());
    }
    Collections.sort(result, CurrencyTypeComparator.INSTANCE);
    return result;
  }

  public ValidationResultModel getValidationResultModel() {
    return validationResultModel;
  }

  private void updateValidationResult(PropertyChangeEvent evt) {
    // Skips changes to the save flag itself, so recomputing the flag does not start another
    // validation pass.
    if (PROPERTYNAME_SAVE_ACTION_ENABLED.equals(evt.getPropertyName())) {
      return;
    }
    ValidationResult validationResult = validator.validate(this);
    validationResultModel.setResult(validationResult);
  }

  public boolean isSaveActionEnabled() {
    return saveActionEnabled;
  }

  private void updateSaveActionEnabled() {
    boolean oldValue = saveActionEnabled;
    // Only errors disable saving; a result that holds nothing but warnings leaves the flag true.
    saveActionEnabled = !validationResultModel.hasErrors();
    firePropertyChange(PROPERTYNAME_SAVE_ACTION_ENABLED, oldValue, this.saveActionEnabled);
  }

  public String getWindowTitle() {
    return windowTitle;
  }

  public void setWindowTitle(String windowTitle) {
    String oldValue = this.windowTitle;
    this.windowTitle = windowTitle;
    firePropertyChange(PROPERTYNAME_WINDOW_TITLE, oldValue, this.windowTitle);
  }

  public int getPelnoviaDateInt() {
    return pelnoviaDateInt;
  }

  public void setDate(LocalDate localDate) {
    setPelnoviaDateInt(DateUtil.getDateInt(localDate));
  }

  public Optional<LocalDate> getDate() {
    return DateUtil.getLocalDateFor(pelnoviaDateInt);
  }

  public void setPelnoviaDateInt(int dateInt) {
    int oldValue = this.pelnoviaDateInt;
    pelnoviaDateInt = dateInt;
    firePropertyChange(PROPERTYNAME_DATE, oldValue, this.pelnoviaDateInt);
  }

  public String getAmountString() {
    return amountString;
  }

  public void setAmountString(String amountString) {
    String oldValue = this.amountString;
    this.amountString = amountString;
    firePropertyChange(PROPERTYNAME_AMOUNT_STRING, oldValue, this.amountString);
  }

  public void resetInAddMode() {
    this.mode = Optional.of(Mode.ADD);
    setWindowTitle("Add Savings Goal");
    // Each setter fires a change, so validation runs after every step and sees a partly reset
    // model until the last setter.
    setPelnoviaDateInt(DateUtil.getDateIntForToday());
    // With null text, getAmount returns 0.0.
    setAmountString(null);
    setSelectedCurrency(baseCurrency());
  }

  public void resetInEditMode(SavingsGoal selectedSavingsGoal) {
    this.mode = Optional.of(Mode.EDIT);
    setWindowTitle("Edit Savings Goal");
    setDate(selectedSavingsGoal.getDate());
    // String.valueOf turns the stored amount into the text that the amount field shows and that
    // getAmount parses back.
    setAmountString(String.valueOf(selectedSavingsGoal.getCurrencyAmount().getAmount()));
    setSelectedCurrency(selectedSavingsGoal.getCurrencyAmount().getCurrencyType());
  }

  /**
   * Returns 0.0 for null text and for text Double.parseDouble rejects, such as "12,50". Bad input
   * therefore looks like zero here, and only the validator can tell the two apart.
   */
  public double getAmount() {
      double result = 0.0;
      if (amountString != null) {
          try {
              result = Double.parseDouble(amountString);
          } catch (NumberFormatException nfe) {
              // ignore
          }
      }
      return result;
  }

  /**
   * Pairs the selected currency, which may be null, with the parsed amount.
   */
  public CurrencyAmount getCurrencyAmount() {
    return new CurrencyAmount(getSelectedCurrency(), getAmount());
  }

  public boolean isAddMode() {
    // False when no mode has been set yet.
    return mode.map(m -> m == Mode.ADD).orElse(false);
  }

  public Optional<Mode> getMode() {
    return mode;
  }

  public enum Mode {
    ADD, EDIT;
  }
}
