package com.pelnovia.apps.md.view.gui.reporttool;

import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

public abstract class ReportGenerator extends GraphReportGenerator {
  private final static String COL_WIDTHS = "colWidths";
  private final static String LANDSCAPE = "landscape";
  
  private int[] _columnWidths = null;
  private int[] _columnOrder = null;
  private boolean _isLandscape = false;
  private boolean _hasOrientationSetting = false;

  @Override
  public boolean isGraph() {
    return false;
  }

  /**
   * Loads the "landscape" setting from the default report settings.
   * 
   * @return the landscape setting from the default report settings if there
   *         is one, otherwise the value of {@link #isDefaultLandscape()}.
   */
  public boolean getDefaultLandscape() {
    // load the default settings
    String defaultUri = loadDefaultReportSettings();
    // A blank default URI falls through to isDefaultLandscape().
    if (!StringUtils.isBlank(defaultUri)) {
      StreamTable config = getReportSettingsFromURL(defaultUri);
      if (config.containsKey(LANDSCAPE)) {
        return config.getBoolean(LANDSCAPE, isDefaultLandscape());
      }
    }
    return isDefaultLandscape();
  }

  /**
   * @return <code>true</code> if the report is landscape by default. The default
   *         implementation returns <code>false</code>
   */
  protected boolean isDefaultLandscape() {
    return false;
  }

  /**
   * @return <tt>true</tt> if the report is in landscape orientation
   */
  public boolean isLandscape() {
    return _isLandscape;
  }

  public void setLandscape(boolean isLandscape) {
    _isLandscape = isLandscape;
  }

  /**
   * Checks for default settings that replace the provided settings. Detects
   * parameters to check for settings changes that are common across all report
   * types.
   * 
   * @param currentSettings
   *        {@link StreamTable} containing the current report settings.
   * @param reset
   *        if <code>true</code> then the column widths and order are cleared
   *        instead of being loaded from the settings
   * @return {@link StreamTable} containing modified settings
   **/
  @Override
  protected StreamTable checkForDefaultSettings(StreamTable currentSettings,
    boolean reset) {
    // The superclass settings are resolved first, and the common settings are then read from that
    // result.
    StreamTable result = super.checkForDefaultSettings(currentSettings, reset);
    if (reset) {
      _columnWidths = null;
      _columnOrder = null;
    } else {
      loadCommonReportSettings(result);
    }
    return result;
  }

  /**
   * @param widths
   *        an array containing x positions for the columns in the report,
   *        rounded up to whole numbers.
   * @param orders
   *        the column indexes in column order (0 is the left most). Should be
   *        in the same order as <tt>widths</tt>.
   */
  public void setColumnWidths(double[] widths, int[] orders) {
    _columnWidths = new int[widths.length];
    for (int index = 0; index < widths.length; index++) {
      // Positions are rounded up, so 72.1 becomes 73.
      _columnWidths[index] = (int) Math.ceil(widths[index]);
    }
    // The order array is copied, so later changes by the caller do not reach this generator.
    _columnOrder = orders.clone();
  }

  /**
   * @return an array containing the horizontal positions of columns in the
   *         report, or <tt>null</tt> if no widths have been set.
   */
  public int[] getColumnWidths() {
    return _columnWidths;
  }

  /**
   * @return an array of column numbers or <tt>null</tt> if no widths have
   *         been set.
   */
  public int[] getColumnOrder() {
    return _columnOrder;
  }

  /**
   * Updates the URI to include the column widths and orientation.
   * 
   * @param originalUri
   *        the original URI.
   * @param override
   *        <tt>true</tt> if the column widths should be written even when the
   *        URI holds the default marker or no widths at all.
   * @return the updated URI.
   */
  public String updateCommonReportSettingsInUri(String originalUri,
    boolean override) {
    boolean haveWidths = _columnWidths != null && _columnWidths.length > 0;
    int startPos = originalUri.indexOf(COL_WIDTHS);
    String result = originalUri;
    if (startPos >= 0 && haveWidths) {
      // parse out column widths
      startPos += COL_WIDTHS.length() + 1;
      // The value starts after "colWidths=" and runs to the next '&' or to the end of the URI.
      int endPos = originalUri.indexOf('&', startPos);
      if (endPos < 0) {
        endPos = originalUri.length();
      }
      String previous = originalUri.substring(startPos, endPos);
      // A stored "default" marker is kept unless override is set.
      if (override || !"default".equals(previous)) {
        // replace
        result = originalUri.substring(0, startPos)
          + getEncodedColumnWidths(_columnWidths, _columnOrder)
          + originalUri.substring(endPos);
      }
    } else if (override && haveWidths) {
      // There is no colWidths key yet, so one is appended only when override asks for it.
      StringBuilder sb = new StringBuilder(result);
      sb.append('&');
      sb.append(COL_WIDTHS);
      sb.append('=');
      sb.append(getEncodedColumnWidths(_columnWidths, _columnOrder));
      result = sb.toString();
    }
    // check for landscape setting
    startPos = result.indexOf(LANDSCAPE);
    // Orientation is stored as a single character, Y or N.
    char newOrientation = _isLandscape ? 'Y' : 'N';
    if (startPos >= 0) {
      startPos += LANDSCAPE.length() + 1;
      // The value is assumed to be exactly one character long.
      int endPos = startPos + 1;
      // The URI is rebuilt only when the stored orientation differs from the current one.
      if (result.charAt(startPos) != newOrientation) {
        // update setting
        StringBuilder sb = new StringBuilder(result.substring(0, startPos));
        sb.append(newOrientation);
        if (endPos < result.length()) {
          sb.append(result.substring(endPos));
        }
        result = sb.toString();
      }
    } else {
      // add setting
      StringBuilder sb = new StringBuilder(result);
      sb.append('&');
      sb.append(LANDSCAPE);
      sb.append('=');
      sb.append(newOrientation);
      result = sb.toString();
    }
    return result;
  }

  /**
   * Load the column widths and orientation settings.
   */
  void loadCommonReportSettings(StreamTable config) {
    // Both arrays are cleared first, so a missing, blank or "default" value leaves them null.
    _columnWidths = null;
    _columnOrder = null;
    String widths = config.getStr(COL_WIDTHS, null);
    if (!StringUtils.isBlank(widths) && !"default".equals(widths)) {
      // The format is "width,order" pairs joined by ';'. For example, "120,0;85,2;60,1" gives
      // widths [120,85,60] and order [0,2,1].
      int numFields = StringUtils.countFields(widths, ';');
      if (numFields <= 0) {
        return;
      }
      _columnWidths = new int[numFields];
      _columnOrder = new int[numFields];
      for (int index = 0; index < numFields; index++) {
        String fieldStr = StringUtils.fieldIndex(widths, ';', index);
        String widthPart = StringUtils.fieldIndex(fieldStr, ',', 0);
        // Integer.valueOf throws NumberFormatException on a non-numeric width.
        _columnWidths[index] = Integer.valueOf(widthPart);
        String orderPart = StringUtils.fieldIndex(fieldStr, ',', 1);
        // A missing order part falls back to the field's own position.
        if (StringUtils.isBlank(orderPart)) {
          _columnOrder[index] = index;
        } else {
          _columnOrder[index] = Integer.valueOf(orderPart);
        }
      }
    }
    // This records whether orientation was stored explicitly, which saveCommonReportSettings
    // checks before keeping _isLandscape.
    _hasOrientationSetting = config.containsKey(LANDSCAPE);
    _isLandscape = config.getBoolean(LANDSCAPE, isDefaultLandscape());
  }

  /**
   * Sets the column weights in the report based on the column widths, if they
   * have been previously set by reading from the configuration.
   * 
   * @param report
   *        the report that will have the column weights updated.
   */
  protected void setColumnWeightsFromWidths(Report report) {
    if (_columnWidths == null || _columnWidths.length == 0) {
      // nothing to do here
      return;
    }
    // Extra stored widths are ignored, and extra report columns keep their current weight.
    int columnCount = Math.min(_columnWidths.length, report.getColumnCount());
    for (int column = 0; column < columnCount; column++) {
      report.setColumnWeight(column, _columnWidths[column]);
    }
  }

  /**
   * Updates the configuration with the current column widths and orientation
   * setting, saves the new URI to the default settings if these are the
   * default settings, and passes the URI to the report.
   */
  protected void storeReportSettings(StreamTable config, Report report) {
    saveCommonReportSettings(config, report);

    // create a new URI with the parameters
    String uri = getURI(config);
    // _isDefaultSettings is inherited, and only default settings are written back as the defaults.
    if (this._isDefaultSettings) {
      // save to defaults
      this.saveToDefaultSettings(uri);
    }
    // now pass the URI into the report data object
    report.setURI(getClassName() + uri);
  }

  private void saveCommonReportSettings(StreamTable config, Report report) {
    // only if we have column positions
    if (_columnWidths != null && _columnWidths.length > 0) {
      // write out column widths
      config.put(COL_WIDTHS,
        getEncodedColumnWidths(_columnWidths, _columnOrder));
    } else {
      // mark the widths as default
      config.put(COL_WIDTHS, "default");
    }
    // check for landscape setting
    if (!_hasOrientationSetting && !_isDefaultSettings) {
      // With no stored orientation and non-default settings, the report's own default orientation
      // wins over the current flag.
      _isLandscape = isDefaultLandscape();
    }
    config.put(LANDSCAPE, _isLandscape);
  }

  private static String getEncodedColumnWidths(int[] columnWidths,
    int[] columnOrder) {
    StringBuilder sb = new StringBuilder();
    // If the arrays differ in length, the output stops at the shorter one.
    int count = Math.min(columnWidths.length, columnOrder.length);
    for (int index = 0; index < count; index++) {
      // The ';' separator goes only between pairs, never before the first pair.
      if (sb.length() > 0) {
        // separate column parameters
        sb.append(';');
      }
      sb.append(columnWidths[index]);
      sb.append(',');
      sb.append(columnOrder[index]);
    }
    return sb.toString();
  }
}
