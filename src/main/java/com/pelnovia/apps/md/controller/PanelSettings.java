/*
 * Holds where one panel is placed: its display name, preference name, numeric code, column and
 * row. The static arrays give a default preference name, column and row for each panel code, and
 * the two-argument constructor reads from them. makeSettings writes the placement as "column,row"
 * text and setColumnRow reads that text back into the column and row.
 */
package com.pelnovia.apps.md.controller;

public class PanelSettings
{
	/** Panel columns */
	public static final int LEFT        = 0;
	public static final int RIGHT       = 1;

	// panel codes
	public static final int ACCOUNTS      = 1;
	public static final int REMINDERS     = 2;
	public static final int CALENDAR      = 3;
	public static final int EXCHRATES     = 4;
	public static final int STOCKQUOTES   = 5;

	// default panel configuration
	public static final int[] panelCodes =
		new int[] {
			ACCOUNTS, REMINDERS, CALENDAR, EXCHRATES, STOCKQUOTES
		};

	/**
	 * These arrays line up with panelCodes, so index i holds the values for code i+1; for example
	 * CALENDAR (3) is at index 2, giving "pnls_cal", RIGHT and row 2.
	 */
	public static final String[] prefNames =
		new String[] {
			"pnls_acc", "pnls_rem", "pnls_cal", "pnls_exr", "pnls_stk"
		};

	public static final int[] panelColumns =
		new int[] {
			LEFT, RIGHT, RIGHT, LEFT, RIGHT
		};
	public static final int[] panelRows =
		new int[] {
			1,1,2,2,3
		};

	private String panelName;			// panel name
	private String preferenceName;	// preference name
	private int panelCode;				// int from top of class
	private int panelColumn;			// column 0 or 1
	private int panelRow;				// row

	public PanelSettings(
		String panelName,
		String preferenceName,
		int panelCode,
		int panelColumn,
		int panelRow)
	{
		this.panelName = panelName;
		this.preferenceName = preferenceName;
		this.panelCode = panelCode;
		this.panelColumn = panelColumn;
		this.panelRow = panelRow;
	}

	/**
	 * Copy constructor; a null source gives empty settings.
	 */
	public PanelSettings(PanelSettings sourceSizes)
	{
		// A null source leaves empty strings and zeros, and code 0 matches none of the panel
		// constants.
		if (sourceSizes == null)
		{
			setPanelName("");
			setPreferenceName("");
			setCode(0);
			setColumn(0);
			setRow(0);
		}
		else
		{
			setPanelName(sourceSizes.getPanelName());
			setPreferenceName(sourceSizes.getPreferenceName());
			setCode(sourceSizes.getCode());
			setColumn(sourceSizes.getColumn());
			setRow(sourceSizes.getRow());
		}
	}

	/**
	 *  Constructor uses parameters from class constants
	 *  where code is between 1-n.
	 */
	public PanelSettings(
		String panelName,
		int code)
	{
		setPanelName(panelName);
		// The code must be from 1 to 5; 0 or anything above 5 falls outside the arrays and throws
		// ArrayIndexOutOfBoundsException.
		setPreferenceName(prefNames[code-1]);
		setCode(code);
		setColumn(panelColumns[code-1]);
		setRow(panelRows[code-1]);
	}

	/**
	 * Returns the settings as "column,row".
	 */
	public String makeSettings()
	{
		// For example, column 1 and row 2 give "1,2".
		return new StringBuffer()
		.append("").append(getColumn())
		.append(",").append(getRow())
		.toString();
	}

	public int getCode()
	{
		return panelCode;
	}

	public int getColumn()
	{
		return panelColumn;
	}

	public int getRow()
	{
		return panelRow;
	}

	public String getPanelName()
	{
		return panelName;
	}

	public String toString()
	{
		return panelName;
	}

	public String getPreferenceName()
	{
		return preferenceName;
	}

	public void setCode(int code)
	{
		this.panelCode = code;
	}

	public void setPanelName(String name)
	{
		this.panelName = name;
	}

	public void setPreferenceName(String name)
	{
		this.preferenceName = name;
	}

	public void setColumn(int column)
	{
		this.panelColumn = column;
	}

	public void setRow(int row)
	{
		this.panelRow = row;
	}

	/**
	 * Parses settings of the form "column,row".
	 */
	public void setColumnRow(String columnRowText)
	{
		// column is 0 or 1
		if (columnRowText.length() < 3 || columnRowText.charAt(1) != ',')
		{
			// The text is ignored, and the settings left unchanged, when it is shorter than 3
			// characters or has no comma at index 1, so the column is a single character.
			return;
		}

		// parse column
		if (columnRowText.charAt(0) == '0')
		{
			setColumn(0);
		}
		else
		{
			// Any first character other than '0' counts as column 1, so "7,3" gives column 1.
			setColumn(1);
		}

		// parse row
		int row = Integer.parseInt(columnRowText.substring(2));
		// A row that is not numeric, as in "1,x", makes parseInt throw NumberFormatException after
		// the column has already changed; "1,12" gives row 12.
		setRow(row);
	}


   /**
    * Return string version of settings
    */
   public String toFullString() {
      // For example, "Calendar(pnls_cal,3,1,2)".
      return getPanelName()+"("+getPreferenceName()+","+getCode()+","+getColumn()+","+getRow()+")";
   }


}
