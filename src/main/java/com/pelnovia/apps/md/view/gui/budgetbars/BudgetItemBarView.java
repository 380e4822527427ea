package com.pelnovia.apps.md.view.gui.budgetbars;

import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * The view of one budget bar: a bar filled to the share of the budget that has been used (scaled
 * to the controller's bar limit, with a mark at 100%) in the color the controller gives for that
 * share, the actual amount drawn in the bar and the budgeted amount beside it. The category name
 * is a separate label (getCategoryLabel) so that a page can line the names up in a column.
 * A right click offers move up, move down, remove and the settings, as the controller allows.
 */
public class BudgetItemBarView extends JPanel {

	private final BudgetItemBarModel _model;
	private final IBudgetBarController _controller;

	private final JLabel _categoryLabel;
	private final BarComponent _bar;
	private final JLabel _budgetLabel;

	/**
	 * @param model      the data of the bar
	 * @param controller the controller that gives names, colors and limits and does the actions
	 */
	public BudgetItemBarView(final BudgetItemBarModel model, final IBudgetBarController controller) {
		super(new BorderLayout(6, 0));
		_model = model;
		_controller = controller;
		setOpaque(false);

		_categoryLabel = new JLabel();
		_categoryLabel.setHorizontalAlignment(SwingConstants.LEFT);
		_bar = new BarComponent();
		_budgetLabel = new JLabel();
		_budgetLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		add(_bar, BorderLayout.CENTER);
		add(_budgetLabel, BorderLayout.EAST);

		final MouseAdapter popupListener = new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent event) {
				maybeShowPopup(event);
			}

			@Override
			public void mouseReleased(final MouseEvent event) {
				maybeShowPopup(event);
			}
		};
		_bar.addMouseListener(popupListener);
		_budgetLabel.addMouseListener(popupListener);
		_categoryLabel.addMouseListener(popupListener);

		loadFromModel();
	}

	/**
	 * @return the model this view shows
	 */
	public BudgetItemBarModel getModel() {
		return _model;
	}

	/**
	 * @return the label with the category name (with the full name as tooltip when it is shortened)
	 */
	public JLabel getCategoryLabel() {
		return _categoryLabel;
	}

	/**
	 * @return the label with the budgeted amount (right of the bar)
	 */
	public JLabel getBudgetLabel() {
		return _budgetLabel;
	}

	/**
	 * Takes the texts and tooltips from the model again and repaints.
	 */
	public void loadFromModel() {
		_categoryLabel.setText(_controller.getCategoryName(_model.getCategoryAccount()));
		_categoryLabel.setToolTipText(_controller.getCategoryTooltip(_model.getCategoryAccount()));
		_budgetLabel.setText(_model.getBudgetedAmount());
		_budgetLabel.setToolTipText(_model.getBudgetedAmountTip());
		_bar.setToolTipText(_model.getActualAmountToolTip());
		revalidate();
		repaint();
	}

	@Override
	public void setForeground(final Color color) {
		super.setForeground(color);
		// the children are created after the first call from the JPanel constructor
		if (_budgetLabel != null) {
			_budgetLabel.setForeground(color);
			_categoryLabel.setForeground(color);
		}
	}

	private void maybeShowPopup(final MouseEvent event) {
		if (!event.isPopupTrigger()) {
			return;
		}
		final JPopupMenu menu = new JPopupMenu();
		final AbstractAction moveUp = new AbstractAction(_controller.getStr("moveUp")) {
			public void actionPerformed(final ActionEvent e) {
				_controller.moveUp(_model);
			}
		};
		moveUp.setEnabled(_controller.isNotFirst(_model));
		final AbstractAction moveDown = new AbstractAction(_controller.getStr("moveDown")) {
			public void actionPerformed(final ActionEvent e) {
				_controller.moveDown(_model);
			}
		};
		moveDown.setEnabled(_controller.isNotLast(_model));
		final AbstractAction remove = new AbstractAction(_controller.getStr("remove")) {
			public void actionPerformed(final ActionEvent e) {
				_controller.remove(_model);
			}
		};
		final AbstractAction settings = new AbstractAction(_controller.getStr("settings")) {
			public void actionPerformed(final ActionEvent e) {
				_controller.showSettingsDialog();
			}
		};
		menu.add(moveUp);
		menu.add(moveDown);
		menu.add(remove);
		menu.addSeparator();
		menu.add(settings);
		menu.show(event.getComponent(), event.getX(), event.getY());
	}

	/**
	 * The bar itself. The whole width stands for the controller's bar limit (in thousandths, at
	 * least 1000), so a bar can show up to that limit; a mark is drawn at 100%.
	 */
	private class BarComponent extends JComponent {

		BarComponent() {
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		}

		@Override
		public Dimension getPreferredSize() {
			final FontMetrics fm = getFontMetrics(getFont());
			final Insets insets = getInsets();
			final String text = _model.getActualAmount();
			final int textWidth = (text == null) ? 0 : fm.stringWidth(text);
			return new Dimension(Math.max(120, textWidth + 12),
					fm.getHeight() + 4 + insets.top + insets.bottom);
		}

		@Override
		public Dimension getMinimumSize() {
			final Dimension size = getPreferredSize();
			return new Dimension(40, size.height);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			final Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				final Insets insets = getInsets();
				final int x = insets.left;
				final int y = insets.top;
				final int width = getWidth() - insets.left - insets.right - 1;
				final int height = getHeight() - insets.top - insets.bottom - 1;
				if (width <= 0 || height <= 0) {
					return;
				}

				// the track
				g2.setColor(new Color(236, 236, 236));
				g2.fillRect(x, y, width, height);

				final double percentage = _model.getPercentage();
				final int barLimit = Math.max(1, _controller.getBarLimit());
				final int filled;
				if (percentage == BudgetBarModel.NO_PERCENTAGE) {
					filled = width;
				} else {
					final double share = Math.max(0, percentage) * 1000.0 / barLimit;
					filled = (int) Math.round(Math.min(1.0, share) * width);
				}
				if (filled > 0) {
					g2.setColor(_controller.getBarColor(percentage, _model.isIncomeCategory()));
					g2.fillRect(x, y, filled, height);
				}

				// the 100% mark
				final int fullMark = x + (int) Math.round(width * 1000.0 / barLimit);
				g2.setColor(Color.darkGray);
				if (fullMark < x + width) {
					g2.drawLine(fullMark, y, fullMark, y + height);
				}
				g2.setColor(Color.gray);
				g2.drawRect(x, y, width, height);

				// the actual amount
				final String text = _model.getActualAmount();
				if (text != null && text.length() > 0) {
					final FontMetrics fm = g2.getFontMetrics(getFont());
					g2.setFont(getFont());
					g2.setColor(Color.black);
					final int textY = y + (height - fm.getHeight()) / 2 + fm.getAscent();
					g2.drawString(text, x + 4, textY);
				}
			} finally {
				g2.dispose();
			}
		}
	}
}
