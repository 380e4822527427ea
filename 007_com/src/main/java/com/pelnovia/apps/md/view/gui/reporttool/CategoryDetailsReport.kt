package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Account.AccountType
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.labelify
import com.zaltaria.util.nullIfBlank
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.awt.GridC
import java.util.Locale
import javax.swing.JCheckBox
import javax.swing.JPanel

/** Generates the Category Details report. */
class CategoryDetailsReport : ReportGenerator() {
  /**
   * Line breaks in comments are shown as this symbol so each category stays on a single row.
   */
  private val LINEFEED_SYMBOL = "\u23CE" // Return symbol

  // Names of parameters stored to disk between runs
  private val PARAM_CATS = "categories"
  /**
   * These keys name values saved between runs. Renaming one makes earlier saved values unreadable.
   */
  private val PARAM_ONLY_SHOW_ACTIVE_CATEGORIES = "only_show_active_cats"
  private val PARAM_SHOW_COMMENTS = "show_comments"

  private var categoryList: AccountSelectList? = null
  private var onlyShowActiveCategoriesCheckBox: JCheckBox? = null
  private var showCommentsCheckBox: JCheckBox? = null

  // Category type to the string key of its section title
  private val CATEGORY_TYPE_TO_SECTION_TAG = mapOf(
    AccountType.INCOME to "report_incomes",
    AccountType.EXPENSE to "report_expenses",
  )

  private enum class ColumnID {
    cat_type,
    category,
    currency,
    tax_related,
    status_flag,
    full_account_path,
    base_account,
    parent_category,
    depth,
    comments,
    record_key,
  }

  /**
   * Codes identifying (H)eader rows and (CD) category detail rows.
   */
  private enum class RecordKey {
    H,
    CD,
    ;

    fun description(strings: MDStrings): String = when (this) {
      H -> strings.xprt_key_h
      CD -> strings.xprt_key_cd
    }
  }

  /**
   * Shared by every instance of this report. When false, section headers are left out of data
   * export.
   */
  companion object {
    @JvmField
    var WRITE_DATA_EXPORT_TOTALS = true
  }

  override fun getName(): String = strings.category_details

  override fun isDefaultLandscape(): Boolean = false

  override fun canGenerateExportData(): Boolean = true

  override fun getExportKeyDescriptions(): Map<String, String> {
    // Maps each key name to its text, for example "H" to the header description and "CD" to the
    // detail description.
    return RecordKey.entries.associate { it.name to it.description(strings) }
  }

  override fun setParameters(settings: SyncRecord?) {
    val reset = checkForResetSignal(settings)
    
    // Ensure config panel exists
    getConfigPanel(reset)
    
    // Load saved settings
    val loadedSettings = checkForDefaultSettings(settings, reset)

    // These are non-null only because getConfigPanel above has just built them.
    val catList: AccountSelectList = categoryList!!

    val onlyShowActiveCategories: JCheckBox = onlyShowActiveCategoriesCheckBox!!

    val showComments: JCheckBox = showCommentsCheckBox!!

    // set parameters
    if (loadedSettings.containsKey(PARAM_CATS)) {
      // Without a saved selection, the list keeps the state it was built with.
      GraphReportUtil.selectIndices(book, loadedSettings.getStr(PARAM_CATS, ""), catList)
    }

    onlyShowActiveCategories.setSelected(
      loadedSettings.getBoolean(PARAM_ONLY_SHOW_ACTIVE_CATEGORIES, false),
    )

    showComments.setSelected(loadedSettings.getBoolean(PARAM_SHOW_COMMENTS, false))
  }

  /**
   * Returns the config panel that provides the report parameters. On the first
   * call, or when reset, builds the panel and also initializes the category
   * selection widget.
   */
  @Synchronized
  override fun getConfigPanel(reset: Boolean): JPanel {
    // A reset rebuilds both check boxes and the category list, dropping any selection made in the
    // old widgets.
    if (reset || this.configPanel == null) {
      setupConfigPanel(reset)
      var y = 0
      onlyShowActiveCategoriesCheckBox = JCheckBox(mdGUI.strings.only_show_active_categories)
      showCommentsCheckBox = JCheckBox(mdGUI.strings.show_comments)

      setupCategorySelector()

      configPanel.apply {
        add(onlyShowActiveCategoriesCheckBox!!, GridC.getc(2, y++).field())
        add(showCommentsCheckBox!!, GridC.getc(2, y++).field())
        categoryList!!.let {
          it.layoutComponentUI()
          // Checkboxes take the first grid rows of column 2. The list comes after them and gets
          // all the spare width and height.
          add(it.view, GridC.getc(2, y++).field().wxy(1f, 1f).fillboth())
        }
      }
    }
    return configPanel
  }

  @Throws(Exception::class)
  override fun generate(): Any? {
    loadSettingsFromPreferences()

    // Holds the current choices. They are stored with the report only when it produces rows.
    val reportParams = SyncRecord()

    // cache parameters
    val catList: AccountSelectList = categoryList!!

    val onlyShowActiveCategories: JCheckBox = onlyShowActiveCategoriesCheckBox!!

    val showComments: JCheckBox = showCommentsCheckBox!!

    val catFilter = catList.accountFilter

    // set up the filter
    reportParams.put(PARAM_CATS, GraphReportUtil.encodeAcctList(catList))
    val onlyShowActiveCats = onlyShowActiveCategories.isSelected
    reportParams.put(PARAM_ONLY_SHOW_ACTIVE_CATEGORIES, onlyShowActiveCats)
    val showComm = showComments.isSelected
    reportParams.put(PARAM_SHOW_COMMENTS, showComm)

    // create the report
    val report = Report2().apply {
      title(getName())
      // On screen, blank columns may be hidden. In data export every column is kept so the layout
      // stays fixed.
      setHideBlankColumns(!isDataExportMode)

      // generate columns
      for (col in ColumnID.entries) {
        when (col) {
          ColumnID.cat_type -> addColumn(col.name).title(
            strings.type,
          ).hidden(!isDataExportMode).hideIfBlank(false)
          ColumnID.category -> addColumn(col.name).title(
            strings.category,
          ).hideIfBlank(false)
          ColumnID.currency -> addColumn(col.name).title(
            strings.currency,
          ).hideIfBlank(false)
          ColumnID.tax_related -> addColumn(col.name).title(
            strings.tax_related,
          ).hideIfBlank(true)
          ColumnID.status_flag -> addColumn(col.name).title(
            strings.status,
          ).hideIfBlank(true)
          ColumnID.full_account_path -> addColumn(col.name).title(
            strings.full_account_path,
          ).hidden(!isDataExportMode).hideIfBlank(false)
          ColumnID.base_account -> addColumn(col.name).title(
            strings.acct_type0,
          ).hidden(!isDataExportMode).hideIfBlank(false)
          ColumnID.parent_category -> addColumn(col.name).title(
            strings.parent_cat,
          ).hidden(!isDataExportMode).hideIfBlank(false)
          ColumnID.depth -> addColumn(col.name).title(
            strings.depth,
          ).hidden(!isDataExportMode).hideIfBlank(false)
          ColumnID.record_key -> addColumn(col.name).title(strings.export_record_key)
            .description(strings.xprt_key).hidden(!isDataExportMode).hideIfBlank(false)
          ColumnID.comments -> addColumn(col.name).title(
            strings.sec_comments,
          ).hidden(!showComm).hideIfBlank(true)
        }
      }

      if (!isDataExportMode) {
        setLeftPinnedColumnID(ColumnID.category.name)
      }
    }

    // Generate category details.
    val categorySet = catFilter.buildIncludedAccountList(book)!!
    if (!generateCategoryDetailsReport(report, categorySet, catFilter, onlyShowActiveCats)) {
      return null
    }

    storeReportSettings(reportParams, report)
    return report
  }

  /**
   * The category list is cleaned up before the superclass is notified.
   */
  override fun goneAway() {
    categoryList?.cleanUp()
    super.goneAway()
  }

  private fun setupCategorySelector() {
    val catFilter = buildAccountFilter(null)
    categoryList = AccountSelectList(mdGUI).apply {
      accountFilter = catFilter
      setMode(AccountSelectListMode.MODE_ACCOUNT)
      setAutoSelectChildAccounts(true)
    }
  }

  /**
   * Sets up the account filter for Income, Expense categories
   *
   * @param existing An existing filter, if available
   * @return AccountFilter of Income / Expense categories
   */
  private fun buildAccountFilter(existing: AccountFilter?): AccountFilter {
    val catFilter = AccountFilter("all_accounts").apply {
      addAllowedType(Account.AccountType.EXPENSE)
      addAllowedType(Account.AccountType.INCOME)
      setFullList(FullAccountList(book, this, true))
    }

    // Only categories whose type the existing filter allowed and whose filter rejects them are
    // excluded. Categories of other types stay included. With a null filter every income and
    // expense category stays included.
    if (existing != null) {
      val previouslyAllowedTypes = existing.allowedTypes
      for (cat in catFilter.buildIncludedAccountList(book)) {
        if (cat.accountType in previouslyAllowedTypes && !existing.filter(cat)) {
          catFilter.exclude(cat)
        }
      }
    }
    return catFilter
  }

  /**
   * Returns true if there is any account of the specified type in the provided category list.
   *
   * @param categoryList the list of categories
   * @return true if there are any categories of the specified type
   */
  private fun hasAnyOfType(
    categoryList: List<Account>,
    catType: Account.AccountType,
  ): Boolean {
    return categoryList.any {
      it.accountType == catType
    }
  }

  /**
   * Generate the category details report
   *
   * @param report The report object being generated
   * @param categorySet The list of all accounts
   * @param catFilter A filter for which accounts to display
   * @param onlyShowActiveCats Omit inactive categories
   * @return true if the report has any rows
   */
  private fun generateCategoryDetailsReport(
    report: Report2,
    categorySet: List<Account>,
    catFilter: AccountFilter,
    onlyShowActiveCats: Boolean,
  ): Boolean {
    // Walk through all top-level category tags
    for (catType in CATEGORY_TYPE_TO_SECTION_TAG.keys) {
      // A section is built only when the filtered list holds that type. The section itself still
      // walks every category from the root.
      if (hasAnyOfType(categorySet, catType)) {
        generateCategorySection(report, catType, catFilter, onlyShowActiveCats)
      }
    }
    // When false, generate returns null and the report settings are not stored.
    return report.rowCount > 0
  }

  /**
   * Generates a section for category type (income / expense)
   *
   * @param rpt Report to which to append the section
   * @param catType the category type to generate (income or expense)
   * @param catFilter the filter specifying which categories to include/exclude
   * @param onlyShowActiveCats Do not show inactive categories
   */
  private fun generateCategorySection(
    rpt: Report2,
    catType: AccountType,
    catFilter: AccountFilter,
    onlyShowActiveCats: Boolean,
  ) {
    val sectionBlank = addSepRow(rpt)
    val sectionHeader = getSectionHeader(rpt, catType)
    // Taken after the blank row and the header have been added, so the comparison below counts
    // only category rows.
    val origRow = rpt.rowCount

    addSubCategories(rpt, book.rootAccount, catType, catFilter, true, onlyShowActiveCats)

    // Either row may be null: blank rows are not added in data export mode, and the header is
    // skipped when export totals are off.
    if (rpt.rowCount == origRow) {
      // No categories in this category tab -- remove header and blank
      sectionBlank?.let { rpt.removeRow(it) }
      sectionHeader?.let { rpt.removeRow(it) }
    } else {
      generateSeparatorRow(rpt)
    }
  }

  private fun getSectionText(catType: AccountType): String =
    mdGUI.getStr(CATEGORY_TYPE_TO_SECTION_TAG[catType])

  /**
   * Generates the section header row for a category type, or null if totals
   * are skipped in data export mode.
   */
  private fun getSectionHeader(rpt: Report2, catType: AccountType): ReportRow? {
    // A null header tells generateCategorySection there is nothing to remove if the section turns
    // out empty.
    if (shouldSkipTotalsWhenDataExport()) {
      return null
    }
    val row = rpt.addRow().apply {
      getCell(ColumnID.cat_type.name)?.text(catType.toString())
      getCell(ColumnID.category.name)?.text(getSectionText(catType))

      addRecordKey(RecordKey.H)

      getCell(ColumnID.comments.name)?.text(null)

      if (!isDataExportMode) {
        setDefaultStyle(CellStyle.Style.BOLD)
        setDefaultTotal(CellStyle.Total.SUBTOTAL)
      }
    }
    return row
  }

  /**
   * Adds a report row for the specified category.
   *
   * @param rpt the report to add the row to
   * @param cat the category (which can be a top level category or subcategory)
   * @return The ReportRow which represents this category
   */
  private fun getCategoryRow(rpt: Report2, cat: Account): ReportRow {
    // Throws IllegalArgumentException for a non-category account.
    require(cat.accountType.isCategory)

    val inactive = cat.accountOrParentIsInactive
    val row = rpt.addRow().apply {
      getCell(ColumnID.cat_type.name)?.text(cat.accountType.toString())

      getCell(ColumnID.category.name)?.text(
        if (isDataExportMode) cat.accountName else cat.indentedName
      )?.apply {
        // A category with a blank name still gets visible text on screen, lowercased in the
        // default locale.
        if (!isDataExportMode && cat.indentedName.isBlank()) {
          setText("<${strings.report_blank_category.lowercase(Locale.getDefault())}>")
        }
      }

      val depth = cat.depth

      getCell(ColumnID.currency.name)?.text(cat.currencyType.idString)?.reference(cat.currencyType)

      getCell(ColumnID.status_flag.name)?.text(
        if (inactive) strings.account_is_inactive else null,
      )

      getCell(ColumnID.tax_related.name)?.text(if (cat.isTaxRelated) strings.yes else null)

      getCell(ColumnID.full_account_path.name)?.text(cat.fullAccountName)

      val base = cat.getParentAtDepth(1)
      getCell(ColumnID.base_account.name)?.text(base?.accountName)?.reference(base)

      // Depth-1 categories get no parent value. A parent is named only for subcategories.
      val pad = if (depth > 1) { cat.parentAccount } else { null }
      getCell(ColumnID.parent_category.name)?.text(pad?.accountName)?.reference(pad)

      getCell(ColumnID.depth.name)?.text(cat.depth.toString())

      addRecordKey(RecordKey.CD)
      // A blank comment becomes null rather than empty, so hideIfBlank can hide the column when no
      // category has a comment.
      getCell(ColumnID.comments.name)?.text(replaceLineFeeds(cat.comment.nullIfBlank))

      setDefaultReference(cat)
      setDescription(getSectionText(cat.accountType))
    }
    if (!isDataExportMode) {
      row.getCell(ColumnID.category.name)?.apply {
        addStatusColorAndDescriptionToCells(
          usuallyExcludeNW = false,
          isInactive = inactive,
          cell1 = this,
        )
      }
    }
    return row
  }

  /**
   * Add a category's subcategories (recursively) to the report
   *
   * @param rpt The report to append to
   * @param cat The category whose subcategories are added
   * @param catType The category type (income or expense) we're doing
   * @param catFilter Filter specifying which categories to include / exclude
   * @param filter Whether to skip subcategories of a different type
   * @param onlyShowActiveCats Do not show inactive categories
   */
  private fun addSubCategories(
    rpt: Report2,
    cat: Account,
    catType: Account.AccountType,
    catFilter: AccountFilter,
    filter: Boolean,
    onlyShowActiveCats: Boolean,
  ) {
    for (subCat in cat.subAccounts) {
      if (onlyShowActiveCats && subCat.accountOrParentIsInactive) {
        continue
      }
      val subType = subCat.accountType
      val isDifferentType = (subType != catType)
      // filter is true only for the call from the root, so top-level categories of the other type
      // are skipped. Recursive calls pass false, so a subcategory is listed under its parent
      // whatever its type.
      if (filter and isDifferentType) {
        // subcategory is of wrong catType, so skip it
        continue
      }
      val isDisplayedType = catFilter.isAllowedType(subType)
      // A category rejected by the filter but with subcategories still gets a row, so its
      // descendants are walked. That row is removed again after the recursion. A rejected category
      // with no subcategories has nothing to show and is skipped outright.
      val skipUnwantedParent = isDisplayedType && !catFilter.filter(subCat)
      if (skipUnwantedParent && subCat.subAccountCount == 0) {
        // The subCat and all descendants have been filtered. Ignore.
        continue
      }

      // ACTUALLY OUTPUT THE CATEGORY
      val catHeadingBlankRow = if (subCat.depth > 1) null else addSepRow(rpt)
      val catHeadingOrDetailRow = getCategoryRow(rpt, subCat)

      // RECURSIVELY PROCESS SUBCATEGORIES
      val currentRow = rpt.rowCount
      addSubCategories(rpt, subCat, catType, catFilter, false, onlyShowActiveCats)
      val numSubCats = rpt.rowCount - currentRow
      // Remove any unwanted parent row
      if (skipUnwantedParent) {
        // Removed only after the recursion, so numSubCats is already fixed and the children keep
        // their rows without this parent above them.
        rpt.removeRow(catHeadingOrDetailRow)
      }
      // For a top-level category (depth 1 or less) that has rows below it, a trailing blank row
      // closes the group. With no rows below it, the leading blank row is dropped, so childless
      // top-level categories are listed without blank rows between them.
      if (numSubCats > 0) {
        if (subCat.depth <= 1) {
          addSepRow(rpt)
        }
      } else {
        // No subcategory rows were added: remove the blank row added before this category
        catHeadingBlankRow?.let { rpt.removeRow(it) }
      }
    }
  }

  /**
   * Returns null in data export mode, so exports have no closing subtotal row.
   */
  private fun generateSeparatorRow(rpt: Report2): ReportRow? {
    if (isDataExportMode) {
      return null
    }
    val row = rpt.addRow().also {
      it.getCell(ColumnID.comments.name)
      it.setDefaultTotal(CellStyle.Total.SUBTOTAL)
      it.setDefaultStyle(CellStyle.Style.BOLD)
    }
    return row
  }

  private fun addSepRow(rpt: Report2): ReportRow? {
    if (!isDataExportMode) {
      // Add blank line for readability
      return rpt.addSeparatorRow()
    }
    return null
  }

  /**
   * @param: inputStr (e.g. a category comment)
   * @return: Returns inputStr with line feeds replaced with LINEFEED_SYMBOL
   */
  private fun replaceLineFeeds(inputStr: String?): String? =
    inputStr
      ?.replace("\r\n", LINEFEED_SYMBOL)
      ?.replace("\n", LINEFEED_SYMBOL)
      ?.replace("\r", LINEFEED_SYMBOL)

  /**
   * Adds record key
   *
   * @param: key enum identifying which record key to display
   */
  private fun ReportRow.addRecordKey(key: RecordKey): ReportCell? {
    // Add record key
    val descStr = (
      (strings.xprt_key.labelify + key.description(strings))
        .labelify + "'" + key.name + "'"
      )

    // Only in debug runs on screen. The key text is appended to any existing row description after
    // "; ".
    if (!isDataExportMode && AppDebug.DEBUG.isEnabled) {
      val existing = description?.takeIf { it.isNotBlank() }
      setDescription(if (existing != null) "$existing; $descStr" else descStr)
    }

    return getCell(ColumnID.record_key.name)?.text(key.name)?.description(descStr)
  }

  /**
   * Set an appropriate cell description & color code
   * for up to 3 cells in a row.
   *
   * @param usuallyExcludeNW If set, the cells are colored negative and described
   * as not counting towards net worth; otherwise they are colored inactive when
   * the account is inactive or hidden.
   *
   * @param isHidden Indicates the account row is hidden.
   */
  private fun addStatusColorAndDescriptionToCells(
    usuallyExcludeNW: Boolean,
    isInactive: Boolean,
    isHidden: Boolean = false,
    cell1: ReportCell?,
    cell2: ReportCell? = null,
    cell3: ReportCell? = null,
  ) {
    if (isDataExportMode) {
      return
    }
    if (cell1 == null && cell2 == null && cell3 == null) {
      return // Nothing to color...
    }
    // The cell's existing description comes first, then the other parts in a fixed order joined by
    // "; ". For example, an existing "Food" on an inactive category gives "Food; " followed by the
    // inactive text.
    val descA: String? = cell1?.description
    val descB: String? = when {
      usuallyExcludeNW -> strings.net_worth.labelify + strings.no
      else -> null
    }
    val descC: String? = when {
      isInactive -> strings.account_is_inactive
      else -> null
    }
    val descD: String? = when {
      isHidden -> strings.hide
      else -> null
    }
    // Combine all with non-null values
    val combined = listOfNotNull(descA, descB, descC, descD)
      .let { if (it.isEmpty()) null else it.joinToString("; ") }

    // Net-worth exclusion overrides the inactive colour. Otherwise cells are coloured inactive
    // when the account is inactive or hidden.
    if (usuallyExcludeNW) {
      cell1?.colorNegative()
      cell2?.colorNegative()
      cell3?.colorNegative()
    } else {
      cell1?.colorInactive(isInactive || isHidden)
      cell2?.colorInactive(isInactive || isHidden)
      cell3?.colorInactive(isInactive || isHidden)
    }

    when {
      // When every part is null, existing descriptions are left untouched.
      combined != null -> {
        cell1?.description(combined)
        cell2?.description(combined)
        cell3?.description(combined)
      }
    }
  }

  /** Returns true if totals should be skipped because data export mode is active and export totals are off. */
  private fun shouldSkipTotalsWhenDataExport(): Boolean {
    return when {
      isDataExportMode && !WRITE_DATA_EXPORT_TOTALS -> true
      else -> false
    }
  }
}
