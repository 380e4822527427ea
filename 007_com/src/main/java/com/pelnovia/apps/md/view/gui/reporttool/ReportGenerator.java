/*
 * Base class for text report generators that keeps per-report column widths and order, page
 * orientation and a data-export flag, and moves them to and from SyncRecord settings. Column
 * layout is stored under "colWidths" as semicolon-separated "width,order" pairs, or "default" when
 * no layout is set, and orientation is stored as the boolean "landscape". loadCommonReportSettings
 * parses those keys when default settings are checked without a reset. storeReportSettings writes
 * them back and attaches the config to the report. updateCommonReportSettingsInUri signals through
 * its return value whether either stored value changed.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;

/**
 * Common superclass for text report generators, holding the column widths/order,
 * page orientation and data export mode settings.
 */
public abstract class ReportGenerator extends GraphReportGenerator {

    private int [] _columnWidths = null;
    private int [] _columnOrder = null;

    private boolean _isLandscape = false;
    private boolean _hasOrientationSetting = false;
    private boolean _isDataExportMode = false;

    @Override
    public ReportSpec.Type getType() {
        return ReportSpec.Type.TEXT;
    }

    public boolean getDefaultLandscape() {
        // The saved default settings take precedence; the class default applies only when they
        // have no "landscape" key.
        SyncRecord record = loadDefaultReportSettings();
        return record.getBoolean("landscape", isDefaultLandscape());
    }

    /** if landscape orientation isn't the default for this class, override this and have it say 'true' instead. */
    protected boolean isDefaultLandscape() {
        return false;
    }

    public boolean isLandscape() {
        return _isLandscape;
    }

    public void setLandscape(boolean isLandscape) {
        this._isLandscape = isLandscape;
    }

    public boolean isDataExportMode() {
        return _isDataExportMode;
    }

    public final void setDataExportMode(boolean enabled) {
        this._isDataExportMode = enabled;
    }

    @Override
    protected SyncRecord checkForDefaultSettings(SyncRecord currentSettings, boolean reset) {
        SyncRecord rec = super.checkForDefaultSettings(currentSettings, reset);

        // A reset drops the column layout; otherwise both layout and orientation are read from the
        // record the superclass returned.
        if(reset) {
            _columnWidths = null;
            _columnOrder = null;
        } else {
            loadCommonReportSettings(rec);
        }

        return rec;
    }

    public void setColumnWidths(double [] columnWidths, int[] order) {
        // Widths are rounded up, so 72.1 becomes 73. The order array is cloned so that later
        // changes by the caller don't alter the stored layout.
        this._columnWidths = new int[columnWidths.length];
        for(int i = 0; i< columnWidths.length; i++) {
            this._columnWidths[i] = (int)Math.ceil(columnWidths[i]);
        }
        this._columnOrder = order.clone();
    }

    public int[] getColumnWidths() {
        return _columnWidths;
    }

    public int[] getColumnOrder() {
        return _columnOrder;
    }

    public SyncRecord updateCommonReportSettingsInUri(SyncRecord settings, boolean override) {
        // This copy is taken before settings is written to, and it is returned only when neither
        // value changed. Any change returns settings itself, which by then holds the new values.
        SyncRecord newSettings = new SyncRecord();
        newSettings.putAll(settings);

        // if we are updating the column widths/order, we need to update both
        // them.  They are saved in the same setting
        String prevValue;
        String newValue;
        boolean hasColWidths = (_columnWidths != null) && (_columnWidths.length > 0);
        newValue = hasColWidths
                     ? getEncodedColumnWidths(_columnWidths, _columnOrder)
                     : null;

        // if the column widths are not there, they are null, otherwise use the encoded string
        prevValue = settings.put("colWidths", newValue);

        if(!StringUtils.areStringsIdentical(newValue, prevValue)) {
            newSettings = settings;
        }

        // Orientation is compared as "landscape" or "portrait" strings, and a missing key counts
        // as portrait.
        prevValue = settings.getBoolean("landscape", false) ? "landscape" : "portrait";
        boolean rpt2_landscape = this._isLandscape;

        newValue = rpt2_landscape ? "landscape" : "portrait";
        settings.put("landscape", rpt2_landscape);

        if(!StringUtils.areStringsIdentical(prevValue, newValue)) {
            newSettings = settings;
        }

        return newSettings;
    }

    void loadCommonReportSettings(SyncRecord config) {
        this._columnWidths = null;
        this._columnOrder = null;

        // common report generator settings
        String settings = config.getString("colWidths", null);
        // A blank value or "default" leaves both arrays null. For example, "120,1;80,0" yields
        // widths {120,80} and order {1,0}, while "120;80" has no order parts and so defaults the
        // order to {0,1}.
        if(!StringUtils.isBlank(settings) && !"default".equals(settings)) {
            int numFields = StringUtils.countFields(settings, ';');
            if(numFields <= 0) return;

            this._columnWidths = new int[numFields];
            this._columnOrder = new int[numFields];

            for(int i = 0; i< numFields; i++) {
                String field = StringUtils.fieldIndex(settings, ';', i);
                String widthStr = StringUtils.fieldIndex(field, ',', 0);
                this._columnWidths[i] = Integer.valueOf(widthStr);
                String orderStr = StringUtils.fieldIndex(field, ',', 1);

                if(StringUtils.isBlank(orderStr)) {
                    // if no order has been specified yet, just default them
                    this._columnOrder[i] = i;
                } else {
                    this._columnOrder[i] = Integer.valueOf(orderStr);
                }
            }
        }

        // Records whether orientation was saved explicitly, because saveCommonReportSettings
        // resets an unsaved orientation to the class default.
        this._hasOrientationSetting = config.containsKey("landscape");
        this._isLandscape = config.getBoolean("landscape", isDefaultLandscape());
    }

    protected void storeReportSettings(SyncRecord config, Report report) {
        saveCommonReportSettings(config);

        // also save to the default report settings if these are the defaults
        if(this._isDefaultSettings) {
            saveToDefaultSettings(config);
        }

        report.setSettings(config);
    }

    //-------------------------------
    // saved report setting processing
    protected void storeReportSettings(SyncRecord config, Report2 report) {
        saveCommonReportSettings(config);

        // also save to the default report settings if these are the defaults
        if(this._isDefaultSettings) {
            saveToDefaultSettings(config);
        }

        report.setSettings(config);
    }

    private void saveCommonReportSettings(SyncRecord config) {
        if((this._columnWidths != null) && (this._columnWidths.length > 0)) {
            config.put("colWidths", getEncodedColumnWidths(this._columnWidths, this._columnOrder));
        } else {
            config.put("colWidths", "default");
        }

        // Unless the orientation came from saved settings, or these are the default settings, the
        // class default replaces the current orientation before it is written.
        if(!this._hasOrientationSetting && !this._isDefaultSettings) {
            this._isLandscape =  isDefaultLandscape();
        }

        config.put("landscape", _isLandscape);
    }

    private static String getEncodedColumnWidths(int [] columnWidths, int [] columnOrder) {
        StringBuilder builder = new StringBuilder();
        // Only as many pairs as the shorter array holds are encoded. For example, widths {120,80}
        // with order {1,0} give "120,1;80,0", the form loadCommonReportSettings reads back.
        int count = Math.min(columnWidths.length, columnOrder.length);

        for(int i = 0; i< count; i++) {
            if(builder.length() > 0) {
                builder.append(';');
            }
            builder.append(columnWidths[i]).append(',').append(columnOrder[i]);
        }

        return builder.toString();
    }
}
