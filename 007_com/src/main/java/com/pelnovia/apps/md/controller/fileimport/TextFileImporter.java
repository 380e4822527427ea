package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.txtimport.FlexibleDateParser;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.pelnovia.model.txtimport.TabularTextImportSpec;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.PelnoviaUI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * An implementation of {@link FileImporter} for text file imports.
 */
public class TextFileImporter extends FileImporter {

    /**
     * The supported MIME types for text file imports.
     */
    public static final List<String> MIME_TYPES = Arrays.asList("text/plain","text/csv");
    /**
     * The file extensions which we guess to be likely for text file imports.
     */
    public static final List<String> FILE_EXTENSIONS = Arrays.asList("csv","tab","tsv","txt","text");
    /**
     * The set of potential field delimiters that can be used for parsing text exports.
     */
    public static final List<Character> DEFAULT_DELIMITERS = Collections.unmodifiableList(Arrays.asList('\t',' ',',','.','|','/','\\','-','_','*','~',';'));
    /**
     * Alternative delimiters to try if the main one doesn't parse.
     */
    private static final List<Character> ALTERNATE_DELIMITERS_TO_TRY = Collections.unmodifiableList(Arrays.asList('\t',',','|',';'));

    // Unlike OFX, we have no good way to identify a transaction for the same given date, amount, category, etc. so
    // we maintain a table of unique identifiers in order to differentiate among them in a manner that's consistent
    // from run-to-run.
    private HashMap<String,Integer> txnIDTable = new HashMap<>();
    private ArrayList<ImportRow> importedRows = new ArrayList<>();
    private ArrayList<OnlineTxn> importedTxns = new ArrayList<>();

    private boolean inPrescan = false;
    private String headerLine = null;

    /**
     * Constructor.
     *
     * @param ui the main app's {@link PelnoviaUI}
     * @param spec our {@link FileImportSpec} on which to operate
     */
    TextFileImporter (PelnoviaUI ui, FileImportSpec spec) {
        super(ui,spec);
    }

    @Override
    public boolean doPrescan () throws Exception {
        AccountBook book = getBook();

        // first we look for a suitable account
        Account currentAccount = spec.getTargetAccount();

        // Fallback order: the spec's account if it is importable, then the account last imported
        // to, then the first importable account under the root. The result can still be null.
        if ((currentAccount==null) || !TabularTextImportSpec.IMPORTABLE_ACCOUNTS_FILTER.matches(currentAccount)) {
            currentAccount = null;
            String lastImportAcctID = book.getLocalStorage().getStr("txtimport_last_acct", null);
            if (lastImportAcctID != null) {
                currentAccount = book.getAccountByUUID(lastImportAcctID);
            }
            if (currentAccount==null) {
                currentAccount = AccountUtil.firstMatchForSearch(book.getRootAccount(),TabularTextImportSpec.IMPORTABLE_ACCOUNTS_FILTER);
            }
            spec.setTargetAccount(currentAccount);
        }

        String fileEncoding = spec.getFileEncoding();
        // The spec's encoding is tried first, then each entry of FileImportSpec.FILE_ENCODINGS in
        // order. The first that reads the whole file without an exception is kept in the spec.
        if (!checkEncoding(fileEncoding)) {
            fileEncoding = null;
            for (String enc : FileImportSpec.FILE_ENCODINGS) {
                if (checkEncoding(enc)) {
                    fileEncoding = enc;
                    spec.setFileEncoding(enc);
                    break;
                }
            }
        }

        if (fileEncoding==null) {
            throw new Exception("Couldn't find an encoding that worked with file "+spec.getOriginalFileName());
        }

        // now, do a pre-scan of the file to see if we can identify fields QUIETLY
        inPrescan = true;
        doImport();
        inPrescan = false;

        return true;
    }

    private boolean checkEncoding(String encoding) {
        if (encoding==null) {
            return false;
        }
        try {
            // Reads the entire input once. Any exception, including an unknown encoding name,
            // makes this encoding fail.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(getInput(),
                    Charset.forName(encoding).newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)), 1000)) {
                String line;
                while((line = in.readLine()) != null) {
					// we needn't do anything, we're just scanning to see if any decoding errors pop up
                }
                return true;
            }
        } catch (Exception e) {
            System.err.println("error testing encoding '"+encoding+"' while importing file "+spec.getOriginalFileName());
            return false;
        }
    }

    @Override
    public void saveSpecToPreferences(UserPreferences prefs) {
        super.saveSpecToPreferences(prefs);

        // store the last account to which we've imported data, to make that smart and convenient
        LocalStorage storage = getBook().getLocalStorage();
        Account targetAccount = spec.getTargetAccount();
        if (targetAccount!=null) {
            storage.put("txtimport_last_acct", targetAccount.getUUID());
        }

        // if we've learnt a column order via pre-scanning, let's store that in our local storage
        if (headerLine!=null) {
            // Stores the list under "txtimport_fields" again, keyed by this header line. A later
            // file with the same header then gets that layout back during pre-scan.
            storage.put(layoutKey(headerLine), storage.getStringList("txtimport_fields"));
        }

    }

    private static String layoutKey (String headerLine) {
        // The key is the hex hashCode of the whole trimmed header line, so any change in its text
        // or case gives a different key.
        return "txtimport_fields_for_header."+Integer.toHexString(headerLine.hashCode());
    }

    @Override
    public void doImport () throws Exception {
        if (!updateStatus(ui.getStr(inPrescan ? "import_status_prescanning" : "import_status_reading"))) {
            return;
        }

        // reset the txn ID table, because we regenerate everything from scratch
        txnIDTable.clear();
        importedRows.clear();
        importedTxns.clear();

        long recordCount = 0;
        List<ImportFieldType> fieldsToImport = spec.getColumnTypes();
        // without any fields to import we only go on when pre-scanning
        if ((fieldsToImport!=null && fieldsToImport.size()>0) || inPrescan) {
            boolean txnsIncludeCategory = fieldsToImport.contains(ImportFieldType.CATEGORY);

            BufferedReader brdr = new BufferedReader(new InputStreamReader(getInput(),spec.getFileEncoding()));
            try {
                String line = null;
                while((line = brdr.readLine()) != null) {
                    if (!updateStatus(null)) {
                        // we've been aborted!
                        return;
                    }
                    // Trimming here means header keys and blank-line checks ignore leading and
                    // trailing whitespace.
                    line = line.trim();

                    ImportRow row = new ImportRow();
                    // recordCount counts only accepted rows, so every line before the first dated
                    // row has rowIndex 0 and can be a header candidate. headerLine ends up as the
                    // last such line.
                    row.rowIndex = (int)recordCount;
                    if (row.parseFromLine(line)) {
                        AppDebug.DEBUG.log(() -> "parsed from line: "+row);
                        if (row.extractFromFields()) {
                            AppDebug.DEBUG.log(() -> "parsed from fields: "+row);
                            // The date order the parser actually used is written back to the spec,
                            // so later rows parse with it.
                            if (row.dateActualFieldOrder!=null && row.dateActualFieldOrder!=spec.getDateFieldOrder()) {
                                spec.setDateFieldOrder(row.dateActualFieldOrder);
                            }
                            importedRows.add(row);
                            // Pre-scan only tunes the spec (delimiter, column types, date order).
                            // Transactions are built and merged only on the real pass.
                            if (!inPrescan) {
                                OnlineTxn onlineTxn = row.parseIntoTransaction();
                                if (onlineTxn != null) {
                                    importedTxns.add(onlineTxn);
                                }
                            }
                            recordCount++;
                        } else if (row.headerCandidate) {
                            headerLine = line;
                        }
                    }
                }

                // and now we merge the transactions into the register for this account(?)
                if (importedTxns.size()>0 && !inPrescan) {
                    if (!updateStatus(ui.getStr("import_status_merging"))) {
                        // we've been aborted!
                        return;
                    }
                    OnlineTxnMerger merger = new OnlineTxnMerger(spec.getUIProxy(), spec.getTargetAccount());
                    merger.setShouldMergeTransactions(spec.getShouldMergeTransactions());
                    merger.setShouldConfirmTransactions(spec.getShouldConfirmTransactions());
                    // Categories are auto-created only when the layout has a CATEGORY column.
                    merger.setShouldAutocreateCategories(txnsIncludeCategory);
                    merger.mergeTransactionsIntoRegister(importedTxns);
                }
            } finally {
                try {
                    brdr.close();
                } catch (Throwable t) {
                    System.err.println("Error closing text file importer: "+t);
                }
            }
        }

    }

    /**
     * Order decides precedence: the first entry found as a substring of a header wins.
     */
    private static List<TextImportHeaderEntry> FIELD_HEADERS_TO_TYPES = new ArrayList<>();
    static {
        // one or two entries per field type is fine, this is just a heuristic in the hope of finding potential headers
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("date", ImportFieldType.DATE));

        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("type", ImportFieldType.CHECKNUM));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("check", ImportFieldType.CHECKNUM));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("cheque", ImportFieldType.CHECKNUM));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chk", ImportFieldType.CHECKNUM));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chck", ImportFieldType.CHECKNUM));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("chq", ImportFieldType.CHECKNUM));

        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("desc", ImportFieldType.DESCRIPTION));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("payee", ImportFieldType.DESCRIPTION));

        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("bal", ImportFieldType.BALANCE));

        // Order matters: the first entry found as a substring wins. So "debit/credit" must come
        // before "credit" and "debit", and "payee" before "pay". Otherwise those headers would be
        // typed as credit, debit or debit amounts.
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("debit/credit", ImportFieldType.AMOUNT));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("amount", ImportFieldType.AMOUNT));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("amt", ImportFieldType.AMOUNT));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("credit", ImportFieldType.CREDIT_AMOUNT));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("dep", ImportFieldType.CREDIT_AMOUNT));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("debit", ImportFieldType.DEBIT_AMOUNT));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("pay", ImportFieldType.DEBIT_AMOUNT));
        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("pmt", ImportFieldType.DEBIT_AMOUNT));

        FIELD_HEADERS_TO_TYPES.add(new TextImportHeaderEntry("memo", ImportFieldType.MEMO));
    }

    /**
     * Attempts to identify field headings that are transaction fields.
     *
     * @param fields the array of fields to be analyzed
     * @return a suitable list of field types, or the empty list if this does not appear to be a header
     */
    private List<ImportFieldType> extractFieldTypesFromPotentialHeaders (List<String> fields) {
        List<ImportFieldType> fieldTypes = new ArrayList<>();
        int foundFieldCount = 0;

        for (String field : fields) {
            field = field.toLowerCase().trim();
            ImportFieldType foundType = ImportFieldType.IGNORE;
            // Matching is by substring on the lowercased, trimmed header, so "balance" matches
            // "bal" and "description" matches "desc".
            for (TextImportHeaderEntry entry : FIELD_HEADERS_TO_TYPES) {
                if (field.contains(entry.headerString)) {
                    foundType = entry.fieldType;
                    foundFieldCount++;
                    break;
                }
            }
            fieldTypes.add(foundType);
        }

        // At least half the columns must match a header word, and there must be an AMOUNT column
        // or both CREDIT_AMOUNT and DEBIT_AMOUNT. Four columns need 2 matches; five columns need
        // 3, since 2 < 2.5.
        boolean foundEnoughFields = (foundFieldCount >= (fields.size() * 0.5)) &&
                (
                        fieldTypes.contains(ImportFieldType.AMOUNT) ||
                        (
                            fieldTypes.contains(ImportFieldType.CREDIT_AMOUNT) &&
                            fieldTypes.contains(ImportFieldType.DEBIT_AMOUNT)
                        )
                );

        if (foundEnoughFields) {
            return fieldTypes;
        } else {
            return new ArrayList<>();
        }
    }

    /** Characters which may only appear at the start or end of an amount value */
    private static final String PREFIX_OR_SUFFIX_ONLY_CHARS = " \t-\u00A3\u00A2$\u20ac\u00a5()";
    /** Characters or character sequences which may only appear at the start of a string */
    private static final String BEGINNING_DELIMITERS = "\"'\u2018\u201c";
    /** Characters or character sequences which may only appear at the end of a string */
    private static final String ENDING_DELIMITERS = "\"'\u2019\u201d";

    /**
     * Returns {@code true} if the specified string represents a dollar value.
     */
    boolean isAmountValue (String value) {
        if (value==null) {
            return false;
        }
        value = value.trim();
        if (value.length()<=0) {
            return false;
        }

        boolean preNumber = true;
        boolean postNumber = false;

        int maxIndex = value.length()-1;
        int numPeriods = 0;
        int numCommas = 0;
        int numDigits = 0;
        int numMinuses = 0;

        char lastSeparatorChar = 0;

        for (int ii=0; ii<value.length(); ii++) {
            char ch = value.charAt(ii);

            if (ch>='0' && ch<='9') {
                if (postNumber) {
                    return false;
                }
                preNumber = false;
                numDigits++;
            } else if (ch=='.') {
                if (preNumber) {
                    return false;
                }
                lastSeparatorChar = ch;
                numPeriods++;
            } else if (ch==',') {
                if (preNumber) {
                    return false;
                }
                lastSeparatorChar = ch;
                numCommas++;
            } else if (ch=='-') {
                numMinuses++;
                // A minus is accepted only before the first digit or as the very last character.
                // "-12.50" and "12.50-" pass; "1-2" fails.
                if (preNumber || (ii==(value.length()-1))) {
                    if (!preNumber) {
                        postNumber = true;
                    }
                } else {
                    return false;
                }
            } else if (PREFIX_OR_SUFFIX_ONLY_CHARS.indexOf(ch)>=0) {
                // Once digits have started, a symbol from this set ends the number, e.g. "12.50$"
                // or "(12.50)". Before any digit it is always accepted, e.g.
                // "$12".
                if (preNumber || numDigits>0) {
                    if (!preNumber) {
                        postNumber = true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // A string made only of symbols, such as "-" or "$", has no digits and is not an amount.
        if (numDigits<=0) {
            return false;
        }
        if (numMinuses>1) {
            return false;
        }
        // Separators must leave one clear decimal mark. "1,234,567.89" and "1.234.567,89" pass.
        // "1,234.567,89" fails because its last separator is a comma and there are two commas.
        if (numCommas>1 && numPeriods>1) {
            return false;
        }
        if (numCommas>0 && numPeriods>0) {
            if (lastSeparatorChar=='.') {
                if (numPeriods>1) {
                    return false;
                }
            } else if (lastSeparatorChar==',') {
                if (numCommas>1) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Examines the specified raw status value and returns the most-likely {@link AbstractTxn.ClearedStatus}.
     * Values starting with "x" are treated as cleared and values starting with "*" as reconciling.
     *
     * @param statusStr the raw cleared status value
     * @return the most-likely {@link AbstractTxn.ClearedStatus}
     */
    private AbstractTxn.ClearedStatus parseStatus (String statusStr) {
        // Null or empty input is treated as unreconciled, and so is any value not starting with x,
        // X or *.
        if (StringUtils.isEmpty(statusStr)) {
            return AbstractTxn.ClearedStatus.UNRECONCILED;
        }
        statusStr = statusStr.trim();

        if (statusStr.startsWith("x") || statusStr.startsWith("X")) {
            return AbstractTxn.ClearedStatus.CLEARED;
        } else if (statusStr.startsWith("*")) {
            return AbstractTxn.ClearedStatus.RECONCILING;
        } else {
            return AbstractTxn.ClearedStatus.UNRECONCILED;
        }
    }

    static class TextImportHeaderEntry {
        String headerString;
        ImportFieldType fieldType;

        TextImportHeaderEntry(String headerString, ImportFieldType fieldType) {
            this.headerString = headerString;
            this.fieldType = fieldType;
        }
    }

    private class ImportRow {
        List<String> fields = new ArrayList<>();
        String originalLine = "";
        int rowIndex = 0;
        boolean headerCandidate = false;

        long amount;
        Account category;
        String categoryName;
        ImportDateFieldOrder dateActualFieldOrder;
        List<String> dateFields;
        int date;
        String checkNum;
        String description;
        String memo;
        String importedTxnID;
        AbstractTxn.ClearedStatus status;

        ImportRow () {
            resetFields();
        }

        void resetFields () {
            category = null;
            categoryName = "";
            date = 0;
            dateFields = null;
            dateActualFieldOrder = null;
            amount = 0;
            checkNum = "";
            description = "";
            memo = "";
            importedTxnID = null;
            status = AbstractTxn.ClearedStatus.UNRECONCILED;
        }

        /**
         * Returns or generates a unique imported transaction ID for this {@link OnlineTxn}, which is needed
         * to find duplicate including from previous imports.  The {@link OnlineTxnMerger} code uses this when
         * seeking out duplicates to avoid importing the same transactions twice.
         *
         * For various reasons related to having absolutely no unique information, we make the importedTxnID
         * a concatenation of the date and key-value pairs, where the keys are {@code am} for amount, {@code ch}
         * for check number, {@code de} for description, {@code me} for memo and {@code idx} for a counter that
         * differentiates identical transactions within the same import.
         *
         * @return either an importedTxnID already created, or a new one
         */
        synchronized String getImportedTxnID () {
            if (importedTxnID==null) {

                // The ID joins the date, amount, check number, description and memo, then adds a
                // counter. For example, two identical rows
                // "mdtxtimport:<date>:am=-450:ch=:de=Coffee:me=" get ":idx=0" and ":idx=1". The
                // table is cleared at the start of each doImport and rows are taken in file order,
                // so re-importing the same file yields the same IDs. That is what lets earlier
                // imports be matched as duplicates.
                String importedIDPrefix = "mdtxtimport"+":"+date+":am="+amount+":ch="+checkNum+":de="+description+":me="+memo;

                // we need a unique importedTxnID here so that we don't merge what looks like two duplicate
                // transactions *if* the import file really does have two transactions for the same date, amount,
                // and description.

                Integer lastTxnIDIndex = txnIDTable.get(importedIDPrefix);
                if (lastTxnIDIndex==null) {
                    lastTxnIDIndex = 0;
                } else {
                    lastTxnIDIndex = lastTxnIDIndex.intValue()+1;
                }
                txnIDTable.put(importedIDPrefix, lastTxnIDIndex);
                importedTxnID = importedIDPrefix+":idx="+lastTxnIDIndex;
            }
            return importedTxnID;
        }

        boolean parseFromLine (String line) {
            resetFields();
            originalLine = line;
            fields.clear();
            if (StringUtils.isBlank(line)) {
                return false;
            }

            fields = splitIntoList(line,spec.getDelimiter());
            if (fields == null || fields.size() < 2) {
                if (inPrescan) {
                    // null fields or fewer than 2?  Try to test
                    int maxFieldsDetected = fields==null ? 0 : fields.size();

                    System.err.println("pre-scan mode looking for better delimiter for line "+line);
                    for (char testDelim : ALTERNATE_DELIMITERS_TO_TRY) {
                        List<String> testFields = splitIntoList(line,testDelim);
                        // maxFieldsDetected tracks the best count so far, so a later delimiter
                        // replaces the earlier choice only if it gives more fields. The winner is
                        // stored in the spec for all following lines.
                        if (testFields.size()>maxFieldsDetected) {
                            maxFieldsDetected = testFields.size();
                            fields = testFields;
                            spec.setDelimiter(testDelim);
                            System.err.println("found better delimiter: '"+testDelim+"', generating fields "+testFields);
                        }
                    }
                } else {
                    // must be a header or some other non-parsable line, don't worry about it
                    System.err.println("skipping line with too few fields: " + line + " -> " + fields);
                }
                if (fields == null || fields.size() < 2) {
                    // still can't find anything?  must not be.
                    return false;
                }
            }

            boolean hasAmountField = hasAmountField(fields);

            // we need to extract field names from the potential header!
            if (rowIndex==0 && !hasAmountField && inPrescan) {

                headerCandidate = true;
                List<String> savedFieldIDs = getBook().getLocalStorage().getStringList(layoutKey(line));

                // A layout saved for this exact header line takes priority over guessing from the
                // header words.
                if (!savedFieldIDs.isEmpty()) {
                    // we have saved field IDs; let's apply those as a top priority
                    List<ImportFieldType> savedFields = new ArrayList<>();
                    for (String fieldID : savedFieldIDs) {
                        savedFields.add(ImportFieldType.valueForTypeID(fieldID));
                    }
                    spec.setColumnTypes(savedFields);
                } else {
                    // if not, let's try to generate it from the fields; at least grab the first one that looks right,
                    // since we've got a good delimiter and the current row does not look like a transaction
                    List<ImportFieldType> headerBasedFields = extractFieldTypesFromPotentialHeaders(fields);
                    if (headerBasedFields!=null && headerBasedFields.size()>0) {
                        spec.setColumnTypes(headerBasedFields);
                    }
                }
            }

            // Stripping happens after the amount check and header matching, so those see the
            // unstripped values.
            for (int i=0; i<fields.size(); i++) {
                fields.set(i, StringUtils.stripExtraCharacters(fields.get(i)));
            }

            return true;
        }

        private boolean hasAmountField(List<String> fields) {
            for (String field : fields) {
                if (isAmountValue(field)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Extracts the field values from the stashed list of strings, according to our import field configuration.
         * @return {@code true} if the import row contains all the minimal data needed to generate an import row
         */
        boolean extractFromFields () {
            // Guessing runs only while pre-scanning and only until a layout is set, whether by a
            // header, a saved layout or an earlier row. Once a row yields a layout, later rows
            // reuse it.
            if (inPrescan && spec.getColumnTypes().size()<=0) {
                // let's go see if we can guess what the fields are!
                int dateIdx=-1;
                int amountIdx=-1;
                int amountIdx2=-1;
                int amountIdx3=-1;
                int descriptionIdx=-1;
                int checkIdx=-1;

                List<ImportFieldType> newFields = new ArrayList<>();
                for (int i=0; fields!=null && i<fields.size(); i++) {
                    String fieldStr = fields.get(i);

                    boolean isEmpty = StringUtils.isEmpty(fieldStr);

                    if (dateIdx<0) {
                        // we need to find a date, so let's try all of the supported formats to see if any of them
                        // manage to parse this field
                        FlexibleDateParser dateParser = new FlexibleDateParser(spec.getDateFieldOrder(),fieldStr);
                        int parsedDate = dateParser.getParsedDate();
                        if (parsedDate>0) {
                            dateIdx = newFields.size();
                            newFields.add(ImportFieldType.DATE);
                            continue;
                        }
                    }
                    // okay, we didn't add a date, let's see if we can find the next thing
                    if (isAmountValue(fieldStr)) {
                        if (amountIdx<0) {
                            amountIdx = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else if (amountIdx2<0) {
                            amountIdx2 = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else if (amountIdx3<0) {
                            amountIdx3 = newFields.size();
                            newFields.add(ImportFieldType.BALANCE);
                        }
                    } else if (checkIdx<0) {
                        checkIdx = newFields.size();
                        newFields.add(ImportFieldType.CHECKNUM);
                    } else if (descriptionIdx < 0) {
                        descriptionIdx = newFields.size();
                        newFields.add(ImportFieldType.DESCRIPTION);
                    } else if (isEmpty) {
                        if (amountIdx < 0) {
                            amountIdx = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else if (amountIdx2 < 0) {
                            amountIdx2 = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else if (amountIdx3 < 0) {
                            amountIdx3 = newFields.size();
                            newFields.add(ImportFieldType.AMOUNT);
                        } else {
                            newFields.add(ImportFieldType.IGNORE);
                        }
                    } else {
                        newFields.add(ImportFieldType.IGNORE);
                    }
                }

                // if we found three fields for the amount, we have a debit, credit, and balance
                // if we found two fields, then we have an amount and a balance
                // if we found one field, we have an amount
                if (amountIdx3>=0) {
                    newFields.set(amountIdx, ImportFieldType.DEBIT_AMOUNT);
                    newFields.set(amountIdx2, ImportFieldType.CREDIT_AMOUNT);
                    newFields.set(amountIdx3, ImportFieldType.BALANCE);
                } else if (amountIdx2>=0) {
                    newFields.set(amountIdx, ImportFieldType.AMOUNT);
                    newFields.set(amountIdx2, ImportFieldType.BALANCE);
                } else if (amountIdx>=0) {
                    newFields.set(amountIdx, ImportFieldType.AMOUNT);
                }

                // Without both a date and an amount the guess is discarded, and the next row gets
                // its own try.
                if (dateIdx>=0 && amountIdx>=0) {
                    spec.setColumnTypes(newFields);
                }
            }

            // now, let's load the fields from the line....
            int numFields = Math.min(fields.size(),spec.getColumnTypes().size());
            for (int i = 0; i< numFields; i++) {

                String field = fields.get(i);

                ImportFieldType type = spec.getColumnTypes().get(i);
                switch (type) {
                    case CATEGORY: {
                        categoryName = field;
                        break;
                    }
                    case AMOUNT:
                    case CREDIT_AMOUNT: {
                        // Amount is filled only while it is still zero, so the first amount-type
                        // column that parses to a nonzero value decides it. A debit value is
                        // negated, so debit "45.00" gives the negative of credit "45.00".
                        if (amount==0l) {
                            amount = spec.getTargetAccount().getCurrencyType().parse(field, spec.getDecimalChar());
                        }
                        break;
                    }
                    case DEBIT_AMOUNT: {
                        if (amount==0l) {
                            amount = -1 * spec.getTargetAccount().getCurrencyType().parse(field, spec.getDecimalChar());
                        }
                        break;
                    }
                    case CHECKNUM: {
                        checkNum = field;
                        break;
                    }
                    case DATE: {
                        FlexibleDateParser dateParser = new FlexibleDateParser(spec.getDateFieldOrder(),field);
                        date = dateParser.getParsedDate();
                        dateFields = dateParser.getOriginalValues();
                        dateActualFieldOrder = dateParser.getActualDateFieldOrder();
                        break;
                    }
                    case DESCRIPTION: {
                        description = field;
                        break;
                    }
                    case STATUS: {
                        status = parseStatus(field);
                        break;
                    }
                    case MEMO: {
                        memo = field;
                        break;
                    }
                    case BALANCE:
                    case IGNORE:
                    default: {
                        break;
                    }
                }
            }

            // Rows without a parsable date are rejected. During pre-scan that is how header lines
            // end up as headerLine.
            return date>0;
        }

        public OnlineTxn parseIntoTransaction() {
            // load this into an OnlineTxn object, which is reasonably easy to do
            OnlineTxn txn = new OnlineTxn();
            txn.setDatePostedInt(date);
            txn.setCheckNum(checkNum);
            txn.setName(description);
            txn.setMemo(memo);
            txn.setAmount(amount);
            txn.setCategoryName(categoryName);
            txn.setFIID("md:txtimport");
            txn.setFITxnId(getImportedTxnID());
            // The per-import idx counter keeps genuinely repeated rows from sharing an ID.
            txn.setAllowDuplicateIDs(false);
            txn.setOriginalForm(originalLine);

            return txn;
        }

    }

    /**
     * We need to do our own parsing of fields here ... the built-in {@link java.util.StringTokenizer} has no way of
     * properly handling a field starting with a quote (single or double).
     *
     * @param in the reader to read from
     * @param delimiter the delimiter character
     * @return the field, or {@code null} at the end of the stream
     * @throws IOException if a read error occurs
     */
    private static String readField(Reader in, char delimiter)
                    throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean inPrefix = true;

        boolean foundChars = false;
        while (true) {
            int ch = in.read();
            if (ch < 0) {
                // hit the end of the stream!
                if (sb.length()==0) {
                    // Reaching end of line with nothing collected returns null, which ends the
                    // split. So a trailing empty field is dropped: "a,b," gives [a, b].
                    return null;
                } else {
                    return sb.toString().trim();
                }
            } else if (ch==delimiter) {
                // end of the field
                return sb.toString();
            } else if (Character.isWhitespace(ch)) {
                // a character we want, but we need to see more chars to see if they match the end delimiter
                sb.append((char)ch);
            } else {
                switch (ch) {
                    // Text inside quotes is copied without the quotes, and delimiters inside it
                    // are kept. With ',' the line "\"Smith, J\",12.00" splits into "Smith, J" and
                    // "12.00". The loop then continues, so anything after the closing quote is
                    // still part of this field.
                    case '"': {
                        readUntil(in,'"',sb);
                        break;
                    }
                    case '\'': {
                        readUntil(in,'\'',sb);
                        break;
                    }
                    case 0x2018: {
                        readUntil(in,'\u2019',sb);
                        break;
                    }
                    case 0x201c: {
                        readUntil(in,'\u201d',sb);
                        break;
                    }
                    default: {
                        sb.append((char)ch);
                        // readUntil consumes the delimiter itself, so the field is complete here
                        // and the next call starts on the following field.
                        readUntil(in,delimiter,sb);
                        return sb.toString().trim();
                    }
                }
            }
        }
    }

    private static void readUntil (Reader in, char endCharacter, StringBuilder sb)
                    throws IOException {
        int ch = 0;
        // Reaching end of input without endCharacter just stops. An unclosed quote takes the rest
        // of the line into one field.
        while ((ch=in.read())>=0) {
            if (ch==endCharacter) {
                return;
            } else {
                sb.append((char)ch);
            }
        }
    }

    /**
     * Never returns null. An empty line gives an empty list, and a read error returns the fields
     * found so far.
     */
    private static List<String> splitIntoList(String line, char delimiter) {
        StringReader rdr = new StringReader(line);
        ArrayList<String> tokens = new ArrayList<>();

        String field = null;
        try {
            while ((field=readField(rdr,delimiter)) != null) {
                tokens.add(field);
            }
        } catch (IOException e) {
            // this should never really happen, so we issue a warning and return what we found
            System.err.println("Warning: unexpected exception reading line '"+line+"': "+e);
            e.printStackTrace();
        }

        return tokens;
    }

    public static void main (String [] argv) {
        List.of("field1,field2, field3, field4", "", "");

    }

}
