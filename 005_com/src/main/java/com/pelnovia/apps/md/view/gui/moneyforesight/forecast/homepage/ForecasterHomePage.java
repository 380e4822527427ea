/*
 * Swing panel for the home page, showing a titled forecast chart, a settings label and a summary
 * line of incoming, outgoing and difference amounts. Most setters forward directly to the
 * ForecastChart it creates, and updateChartDateRange also rewrites the title.
 * updateDisplayCurrency must receive a non-null currency before updateForTransactionSumResult
 * shows anything, because the summary is formatted in that currency.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.moneyforesight.DataSetManager;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkers;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart.ForecastChart;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.SettingsLabelFactory;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.JFreeChart;

public class ForecasterHomePage extends JPanel {

	private static final long serialVersionUID = 4140885282793671730L;

	private final JLabel titleLabel;
	private final ForecastChart forecastChart;
	private final PelnoviaDateFormatter pelnoviaDateFormatter;
	private final JLabel transactionSumTitleLabel;
	private final JLabel differenceAmountLabel;
	/**
	 * Stays empty until updateDisplayCurrency is called, and passing null there empties it again.
	 */
	private Optional<CurrencyType> displayCurrencyType = Optional.empty();

	public ForecasterHomePage(final DataSetManager dataSetManager,
			final CurrencyType baseCurrencyType,
			final Action showSettingsAction,
			final PelnoviaDateFormatter pelnoviaDateFormatter,
			final AccountHelper accountHelper) {
		this.titleLabel = new JLabel("Foresight Forecast");
		this.transactionSumTitleLabel = new JLabel();
		this.differenceAmountLabel = new JLabel();
		setLayout(new GridBagLayout());
		setBorder(PelnoviaLAF.homePageBorder);

		// Takes the family and style of JFreeChart's default title font but sets the size to 14
		// points.
		final Font chartTitleFont = new Font(
				JFreeChart.DEFAULT_TITLE_FONT.getName(),
				JFreeChart.DEFAULT_TITLE_FONT.getStyle(),
				14);
		titleLabel.setFont(chartTitleFont);
		titleLabel.setForeground(MDColors.getSingleton().defaultTextForeground);

		this.forecastChart = new ForecastChart(baseCurrencyType,
				dataSetManager,
				pelnoviaDateFormatter,
				0,
				new Dimension(100, 300),
				accountHelper);

		this.pelnoviaDateFormatter = pelnoviaDateFormatter;

		// The grid has three rows. Row 0 holds the stretching title and the settings label at the
		// right. Row 1 holds the chart spanning both columns and taking all spare space. Row 2
		// holds the summary line.
		add(titleLabel, GridC.getc(0, 0).fillx().wx(1).insets(0, 12, 0, 12));
		add(SettingsLabelFactory.createSettingsLabel(showSettingsAction), GridC.getc(1, 0).insets(0, 0, 0, 12));
		add(forecastChart.getChartPanel(), GridC.getc(0, 1).wxy(1, 1).fillboth().colspan(2).topInset(12));
		// A 100-pixel vertical strut shares the chart's cell, so row 1 stays at least 100 pixels
		// tall.
		add(Box.createVerticalStrut(100), GridC.getc(0, 1));
		add(createTransactionSumPanel(), GridC.getc(0, 2).fillx().colspan(2).topInset(12));
	}

	private JPanel createTransactionSumPanel() {
		final JPanel panel = new JPanel();
		panel.add(transactionSumTitleLabel);
		panel.add(differenceAmountLabel);
		return panel;
	}

	void updateChartDateRange(final LocalDate futureDate) {
		NullArgumentException.throwIfNull(futureDate, "futureDate");
		// The range always starts today, e.g. "Foresight Forecast (today to futureDate)" in the
		// Pelnovia date format.
		final String startDateString = this.pelnoviaDateFormatter.format(LocalDate.now());
		final String futureDateString = this.pelnoviaDateFormatter.format(futureDate);
		final String title = "Foresight Forecast (" + startDateString + " to " + futureDateString + ")";
		titleLabel.setText(title);
		// The title and the chart's end date are updated together, so the text matches the plotted
		// range.
		this.forecastChart.setFutureDate(futureDate);
	}

	/**
	 * Null is stored as an empty Optional, which stops updateForTransactionSumResult from changing
	 * the summary labels.
	 */
	void updateDisplayCurrency(final CurrencyType displayCurrencyType) {
		this.forecastChart.updateDisplayCurrency(displayCurrencyType);
		this.displayCurrencyType = Optional.ofNullable(displayCurrencyType);
	}

	void resetAccountMarkers(final List<AccountMarkers> markers) {
		this.forecastChart.resetAccountMarkers(markers);
	}

	void updateMarkersForAccount(final Account account, final AccountMarkers markers) {
		this.forecastChart.updateMarkersForAccount(account, markers);
	}

	void setZeroBalanceMarkerVisible(final boolean visible) {
		this.forecastChart.setZeroBalanceMarkerVisible(visible);
	}

	void setShowAccountMarkersVisible(final boolean visible) {
		this.forecastChart.setMarkersVisible(visible);
	}

	/**
	 * Leaves the labels unchanged while no display currency is set. Incoming shows the absolute
	 * negative amount and Outgoing the absolute positive amount. The difference sits in its own
	 * label so that only it is coloured.
	 */
	public void updateForTransactionSumResult(final TransactionSumResult transactionSumResult) {
		if (!displayCurrencyType.isPresent()) {
			return;
		}

		final CurrencyType currencyType = this.displayCurrencyType.get();
		final String positiveAmountFormatted = transactionSumResult.getAbsolutePositiveAmountFormatted(currencyType);
		final String negativeAmountFormatted = transactionSumResult.getAbsoluteNegativeAmountFormatted(currencyType);
		final String differenceFormatted = transactionSumResult.getDifferenceAmountFormatted(currencyType);
		transactionSumTitleLabel.setText(" Incoming: " + negativeAmountFormatted
				+ " Outgoing: " + positiveAmountFormatted
				+ " Difference: ");
		differenceAmountLabel.setText(differenceFormatted);

		Color differenceColor = getDifferenceColor(transactionSumResult.getDifferenceLong());
		differenceAmountLabel.setForeground(differenceColor);
	}

	/**
	 * Zero is black, positive is dark green and negative is dark red; for example, a difference of
	 * -500 is shown in dark red.
	 */
	private Color getDifferenceColor(final long differenceAmount) {
		if (differenceAmount == 0L) {
			return Color.BLACK;
		} else if (differenceAmount > 0L) {
			return Colors.DARK_GREEN;
		} else {
			return Colors.DARK_RED;
		}
	}
}
