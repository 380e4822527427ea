/*
 * Writes a Swing TableModel to a file as comma-separated text: one header line of column names,
 * then one line per row. Every value, including the last on a line, is followed by a comma, and
 * each line ends with "\n". Cell values are turned into text by getCellText and have their commas
 * stripped by normaliseCellValue instead of being quoted. Header names are written unchanged.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;

import javax.swing.table.TableModel;

/**
 * Exports a {@link TableModel} to a {@link File} object in Comma Separated Values (CSV)
 * format.
 */
public class CsvExporter {

	/**
	 * Created with the default locale at construction, so date text in the export follows that
	 * locale's short style.
	 */
	private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);

	public void export(File file, TableModel tableModel) {
		FileWriter fileWriter = null;

		try {
			// Replaces any existing file and writes using the platform default charset.
			fileWriter = new FileWriter(file);

			for (int i = 0; i < tableModel.getColumnCount(); i++) {
				fileWriter.write(tableModel.getColumnName(i) + ",");
			}
			fileWriter.write("\n");

			for (int rowIdx = 0; rowIdx < tableModel.getRowCount(); rowIdx++) {
				for (int colIdx = 0; colIdx < tableModel.getColumnCount(); colIdx++) {
					Object cellValue = tableModel.getValueAt(rowIdx, colIdx);
					String cellText = normaliseCellValue(cellValue);
					fileWriter.write(cellText + ",");
				}
				fileWriter.write("\n");
			}
			fileWriter.flush();

		} catch (IOException e) {
			// The error is printed and passed on to the caller. The file may be left partly
			// written.
			System.out.println("Error writing forecast to CSV: " + e.getMessage());
			throw new UncheckedIOException(e);

		} finally {
			if (fileWriter != null) {
				try {
					// The close runs on both success and failure; any error from close itself is
					// discarded.
					fileWriter.close();
				} catch (IOException e1) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Null becomes an empty cell. Commas are removed so that a value cannot split into extra
	 * columns, for example "1,234.50" becomes "1234.50".
	 */
	private String normaliseCellValue(Object cellValue) {
		if (cellValue == null) {
			return "";
		}

		String cellText = getCellText(cellValue);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cellText.length(); i++) {
			char ch = cellText.charAt(i);
			if (ch != ',') {
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	private String getCellText(Object cellValue) {
		if (cellValue instanceof LocalDate) {
			return dateTimeFormatter.format((LocalDate) cellValue);

		} else if (cellValue instanceof Optional<?>) {
			Optional<?> optional = (Optional<?>) cellValue;
			if (optional.isPresent()) {
				return getCellText(optional.get());
			}
			return "";

		} else {
			return cellValue.toString();
		}
	}
}
