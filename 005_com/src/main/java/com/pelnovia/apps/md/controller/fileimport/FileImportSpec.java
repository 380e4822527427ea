/*
 * Holds the settings for importing one transaction file: source type, date field order, target
 * account, file encoding, delimiter and decimal characters, column types, a duplicate-date limit,
 * and merge and confirm flags. An instance starts from a file name and a UI proxy, with defaults
 * for the rest. Callers change the settings through plain setters. getPossibleAccountTypes derives
 * which account types the import may target from the single-account flag and the target account. A
 * static, read-only list gives the encodings to try when reading the file.
 */
package com.pelnovia.apps.md.controller.fileimport;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.txtimport.ImportDataSourceType;
import com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import com.zaltaria.pelnovia.online.OnlineBankingUI;
import com.zaltaria.util.StringUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileImportSpec {

    /**
     * The static List of encodings in which to attempt to read the imported file
     */
    public static final List<String> FILE_ENCODINGS;
    
    static {
        // The JVM default charset comes first, so it is tried first and is also every new spec's
        // starting encoding.
        ArrayList<String> encodings = new ArrayList<String>(List.of(java.nio.charset.Charset.defaultCharset().name()));
        for (Charset encoding : List.of(StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1, StandardCharsets.US_ASCII,
                StandardCharsets.UTF_16, StandardCharsets.UTF_16LE, StandardCharsets.UTF_16BE, Charset.forName("ISO-8859-8"))) {
            String encodingID = encoding.name();
            // Skips encodings already present: with a UTF-8 default, the list is UTF-8,
            // ISO-8859-1, US-ASCII, UTF-16, UTF-16LE, UTF-16BE, ISO-8859-8, with no second UTF-8.
            if (encodings.contains(encodingID) == false) {
                encodings.add(encodingID);
            }
        }
        // Read-only, so callers can't change the shared candidate list.
        FILE_ENCODINGS = Collections.unmodifiableList(encodings);
    }
    
    private ImportDataSourceType sourceType = ImportDataSourceType.DOWNLOADED;
    /**
     * The date order starts from the current locale until a setter or saved preference replaces
     * it.
     */
    private ImportDateFieldOrder dateFieldOrder = ImportDateFieldOrder.fromLocale();

    private Account contextAccount;
    /**
     * Defaults to true, which makes getPossibleAccountTypes depend on the target account.
     */
    private boolean hasSingleTargetAccount = true;
    private String originalFileName;
    private String fileEncoding;
    private char decimalChar = '.';
    private char delimiter = ',';
    private OnlineBankingUI uiProxy;
    private int duplicateDateDiffLimit = 4;
    private List<ImportFieldType> columnTypes = new ArrayList<>();
    private boolean shouldMergeTransactions = false;
    private boolean shouldConfirmTransactions = false;
    
    public FileImportSpec(String filename, OnlineBankingUI uiProxy) {
        // Index 0 is the JVM default charset, as built above.
        this.fileEncoding = FILE_ENCODINGS.get(0);
        this.uiProxy = uiProxy;
        // Only the sanitized name is kept; getFileExtension and getOriginalFileName both work from
        // it.
        this.originalFileName = StringUtils.stripNonFilenameSafeCharacters(filename);
    }

    public String getFileExtension() {
        // Trimmed and lowercased, so a name ending in ".CSV" gives "csv".
        return StringUtils.getExtensionFromFilename(this.originalFileName).trim().toLowerCase();
    }
    
    public String getOriginalFileName() {
        return originalFileName;
    }

    public ImportDataSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(ImportDataSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public Account getTargetAccount() {
        return contextAccount;
    }

    public void setTargetAccount(Account contextAccount) {
        this.contextAccount = contextAccount;
    }

    public boolean hasSingleTargetAccount() {
        return hasSingleTargetAccount;
    }

    public void setHasSingleTargetAccount(boolean hasSingleTargetAccount) {
        this.hasSingleTargetAccount = hasSingleTargetAccount;
    }

    public ImportDateFieldOrder getDateFieldOrder() {
        return dateFieldOrder;
    }

    public void setDateFieldOrder(ImportDateFieldOrder dateFieldOrder) {
        this.dateFieldOrder = dateFieldOrder;
    }

    public char getDecimalChar() {
        return decimalChar;
    }

    public void setDecimalChar(char decimalChar) {
        this.decimalChar = decimalChar;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public OnlineBankingUI getUIProxy() {
        return uiProxy;
    }

    public void setUIProxy(OnlineBankingUI uiProxy) {
        this.uiProxy = uiProxy;
    }

    public List<ImportFieldType> getColumnTypes() {
        // Returns a copy, so changes to the returned list don't alter this spec.
        return new CopyOnWriteArrayList<>(columnTypes);
    }

    public void setColumnTypes(List<ImportFieldType> columnTypes) {
        // Copies the elements into the existing internal list, so later changes to the caller's
        // list don't affect this spec.
        this.columnTypes.clear();
        this.columnTypes.addAll(columnTypes);
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public int getDuplicateDateDiffLimit() {
        return duplicateDateDiffLimit;
    }

    public void setDuplicateDateDiffLimit(int duplicateDateDiffLimit) {
        this.duplicateDateDiffLimit = duplicateDateDiffLimit;
    }

    public boolean getShouldMergeTransactions() {
        return shouldMergeTransactions;
    }

    public void setShouldMergeTransactions(boolean shouldMergeTransactions) {
        this.shouldMergeTransactions = shouldMergeTransactions;
    }

    public boolean getShouldConfirmTransactions() {
        return shouldConfirmTransactions;
    }

    public void setShouldConfirmTransactions(boolean shouldConfirmTransactions) {
        this.shouldConfirmTransactions = shouldConfirmTransactions;
    }

    public List<AccountType> getPossibleAccountTypes() {
        /* if we're importing to a single investment account, we can *only* import to that acccount */
        if (this.hasSingleTargetAccount && this.contextAccount.getAccountType().equals(AccountType.INVESTMENT)) {
            return List.of(AccountType.INVESTMENT);
        }
        else {
            // Every other case allows all five account types, in this order.
            return List.of(
                AccountType.BANK,
                AccountType.INVESTMENT,
                AccountType.CREDIT_CARD,
                AccountType.ASSET,
                AccountType.LIABILITY
            );
        }
    }

    @Override
    public String toString() {
        return "FileImportSpec{"
                + "sourceType=" + sourceType
                + ", dateFieldOrder=" + dateFieldOrder
                + ", contextAccount=" + contextAccount
                + ", originalFileName='" + originalFileName + '\''
                + ", sourceType=" + sourceType
                + ", decimalChar=" + decimalChar
                + '}';
    }
}
