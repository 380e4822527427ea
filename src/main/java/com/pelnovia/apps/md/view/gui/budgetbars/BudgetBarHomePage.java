package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.DateRangeAction;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.awt.AwtUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

/**
 * The budget bars panel of the home page: a header with the title, the date range (click to
 * choose another) and a link to the settings, then one row per budget bar with the category name
 * and the bar. While the mouse is over the panel, tooltips stay up for the given delay.
 */
public class BudgetBarHomePage extends JPanel {

	private final IBudgetBarController _controller;
	private final int _toolTipDelay;
	private final List<BudgetItemBarView> _bars = new ArrayList<BudgetItemBarView>();
	private final MouseAdapter _toolTipListener;

	private int _savedDismissDelay = -1;

	/**
	 * @param controller   the controller of the bars
	 * @param toolTipDelay how long (ms) tooltips stay up while the mouse is over the bars
	 */
	public BudgetBarHomePage(final IBudgetBarController controller, final int toolTipDelay) {
		super(new GridBagLayout());
		_controller = controller;
		_toolTipDelay = toolTipDelay;
		setOpaque(false);
		setBorder(PelnoviaLAF.homePageBorder);

		_toolTipListener = new MouseAdapter() {
			@Override
			public void mouseEntered(final MouseEvent event) {
				final ToolTipManager manager = ToolTipManager.sharedInstance();
				if (_savedDismissDelay < 0) {
					_savedDismissDelay = manager.getDismissDelay();
				}
				manager.setDismissDelay(_toolTipDelay);
			}

			@Override
			public void mouseExited(final MouseEvent event) {
				if (_savedDismissDelay >= 0) {
					ToolTipManager.sharedInstance().setDismissDelay(_savedDismissDelay);
					_savedDismissDelay = -1;
				}
			}
		};
		loadFromModel();
	}

	/**
	 * Takes the bars from the controller again.
	 */
	public void loadFromModel() {
		_bars.clear();
		final int count = _controller.getBarCount();
		for (int index = 0; index < count; index++) {
			final BudgetItemBarView bar = _controller.getBarItem(index);
			if (bar != null) {
				bar.loadFromModel();
				_bars.add(bar);
			}
		}
	}

	/**
	 * Builds the panel from the header and the current bars.
	 */
	public void layoutUI() {
		removeAll();

		final JPanel header = new JPanel(new GridBagLayout());
		header.setOpaque(false);
		final JLabel title = new JLabel(_controller.getStr("title.text"));
		final Font font = title.getFont();
		title.setFont(new Font(font.getName(), Font.BOLD, font.getSize() + 2));
		final JLabel dateRange = new JLabel(_controller.getStr(_controller.getDateRangeSelection()),
				SwingConstants.RIGHT);
		dateRange.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		dateRange.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent event) {
				showDateRangeMenu(dateRange);
			}
		});
		final JLabel settings = new JLabel(_controller.getStr("settings"), SwingConstants.RIGHT);
		settings.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		settings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent event) {
				_controller.showSettingsDialog();
			}
		});
		header.add(title, AwtUtil.getConstraints(0, 0, 0.0F, 0.0F, 1, 1, true, true, 2, 0, 2, 0));
		header.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(1, 0, 1.0F, 0.0F, 1, 1, true, true));
		header.add(dateRange, AwtUtil.getConstraints(2, 0, 0.0F, 0.0F, 1, 1, true, true, 2, 0, 2, 8));
		header.add(settings, AwtUtil.getConstraints(3, 0, 0.0F, 0.0F, 1, 1, true, true, 2, 0, 2, 0));
		add(header, AwtUtil.getConstraints(0, 0, 1.0F, 0.0F, 2, 1, true, true));

		int row = 1;
		if (_bars.isEmpty()) {
			// no bars yet: say what a bar is for; a click opens the settings to choose categories
			final JLabel empty = new JLabel(_controller.getStr("catsHelp"));
			empty.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			empty.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent event) {
					_controller.showSettingsDialog();
				}
			});
			add(empty, AwtUtil.getConstraints(0, row++, 1.0F, 0.0F, 2, 1, true, true, 4, 0, 4, 0));
		} else {
			// the budgeted amounts get one width, so that the bars line up
			int amountWidth = 0;
			for (final BudgetItemBarView bar : _bars) {
				bar.getBudgetLabel().setPreferredSize(null);
				amountWidth = Math.max(amountWidth, bar.getBudgetLabel().getPreferredSize().width);
			}
			for (final BudgetItemBarView bar : _bars) {
				final Dimension size = bar.getBudgetLabel().getPreferredSize();
				bar.getBudgetLabel().setPreferredSize(new Dimension(amountWidth, size.height));
			}
			for (final BudgetItemBarView bar : _bars) {
				add(bar.getCategoryLabel(),
						AwtUtil.getConstraints(0, row, 0.0F, 0.0F, 1, 1, true, true, 2, 0, 2, 8));
				add(bar, AwtUtil.getConstraints(1, row, 1.0F, 0.0F, 1, 1, true, true, 2, 0, 2, 0));
				addToolTipListener(bar.getCategoryLabel());
				addToolTipListener(bar);
				row++;
			}
		}
		add(Box.createVerticalStrut(2), AwtUtil.getConstraints(0, row, 0.0F, 1.0F, 1, 1, false, false));

		revalidate();
		repaint();
	}

	private void addToolTipListener(final Component component) {
		component.removeMouseListener(_toolTipListener);
		component.addMouseListener(_toolTipListener);
		if (component instanceof Container) {
			for (final Component child : ((Container) component).getComponents()) {
				addToolTipListener(child);
			}
		}
	}

	private void showDateRangeMenu(final JLabel invoker) {
		final JPopupMenu menu = new JPopupMenu();
		for (final String key : _controller.getDateRangeKeys()) {
			menu.add(new JMenuItem(new DateRangeAction(_controller, key)));
		}
		menu.show(invoker, 0, invoker.getHeight());
	}
}
