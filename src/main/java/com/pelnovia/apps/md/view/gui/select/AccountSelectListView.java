package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A row of click labels above a checkbox table of accounts. The mode label is kept current from
 * the controller's filter and selection-mode property changes.
 */
class AccountSelectListView extends JPanel implements PropertyChangeListener {

	private final AccountSelectListController _controller;
	private JTable _table;
	private JComponent _typeLabel;
	private JComponent _exceptTypeLabel;
	private MDAction _modeAction;
	private String _specialToolTip = null;
	private ClickLabelListPanel _selectClickLabels;
        private PelnoviaGUI mdGUI;

	
	AccountSelectListView(AccountSelectListController controller) {
		setLayout(new GridBagLayout());
		_controller = controller;
                mdGUI = controller.getMDGUI();
	}
	
	/**
	 * Must run before setVisible(true) or setEnabled, because both use _table, which is created
	 * here.
	 */
	public void layoutViewUI() { 

		MDResourceProvider resources = _controller.getResourceProvider();
	
		// create the top section with above-table special control labels
		_selectClickLabels = new ClickLabelListPanel();
		
		_selectClickLabels.addLabel(
			UiUtil.getLabelText(resources, "select"));
			
		_selectClickLabels.addLabel(
			MDAction.makeKeyedAction(mdGUI, "accountfilter.all", "list_select_all", new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					_controller.selectAll();
					// Return focus to the table so keyboard use continues after clicking a label.
					_table.requestFocusInWindow();
				}
			}));

		_selectClickLabels.addLabel(
			MDAction.makeKeyedAction(mdGUI, "none", "list_select_none", new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					_controller.selectNone();
					_table.requestFocusInWindow();
				}
			}));		
		
		// The type and except-type menus are offered only when more than one account type is
		// allowed.
		if (_controller.getAllowedTypeCount() > 1) {
			
			_typeLabel = _selectClickLabels.addLabel(
				MDAction.makeKeyedAction(mdGUI, "type", "type_menu_label", new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						_controller.showTypeMenu(_typeLabel, true);
						_table.requestFocusInWindow();
					}
				}).addIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/down_triangle.png")));
			
			_exceptTypeLabel = _selectClickLabels.addLabel(
				MDAction.makeKeyedAction(mdGUI, "except_type", "except_menu_label", new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						_controller.showTypeMenu(_exceptTypeLabel, false);
						_table.requestFocusInWindow();
					}
				}).addIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/down_triangle.png")));
		}

		if (_controller.getAllowedTypeCount() > 1) {		
				
			// add label that toggles table display mode
			_selectClickLabels.addLabel(UiUtil.getLabelText(resources, "show"));
			AccountSelectListMode mode = _controller.getSelectionMode();
			String label;
			// The label offers the other mode: in type mode it shows the by-account text, and in
			// any other mode the by-type text.
			if (AccountSelectListMode.MODE_TYPE.equals(mode)) {
				label = getByIndividualText();
			} else {
				label = getByTypeText();
			}

			_modeAction = MDAction.makeNonKeyedAction(mdGUI, label, "mode_label", new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					toggleDisplayMode();
				}
			});
			_selectClickLabels.addLabel(_modeAction);
		}	
		
		// Lay out only after every label has been added, because layoutUI rebuilds the panel from
		// the full list.
		_selectClickLabels.layoutUI();
		add(_selectClickLabels, GridC.getc(0,0).west());
		
		// create the table itself
		setupTable();
		
		// Column widths can only be set once setupTable has built the columns.
		setupTableColumns();

		// There is never a horizontal scrollbar; the name column's width sets the layout.
		add(new JScrollPane(_table, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), 
		GridC.getc(0,1).wxy(1.0f, 1.0f).fillboth());
	}
	
	@Override
	public void setVisible(boolean aFlag) {
		// Widths are re-applied every time the panel is shown. This needs layoutViewUI to have run
		// first.
		if (aFlag) {
			// re-apply the column widths
			setupTableColumns();
		}
		super.setVisible(aFlag);
	}

	private void toggleDisplayMode() {
		AccountSelectListMode mode = _controller.getSelectionMode();
		if (AccountSelectListMode.MODE_ACCOUNT.equals(mode)) {
			_controller.setSelectionMode(AccountSelectListMode.MODE_TYPE);
		} else {
			_controller.setSelectionMode(AccountSelectListMode.MODE_ACCOUNT);
		}
		enableTable(true);
		_table.requestFocusInWindow();
	}

	@Override
	public void setEnabled(boolean newValue) {
		super.setEnabled(newValue);
		
		enableTable(newValue);
		// setupTable removes the header, so it may be null here.
		if (_table.getTableHeader() != null) {
			recurseEnable(_table.getTableHeader(),newValue);
		}
	}

	public void propertyChange(PropertyChangeEvent event) {
		String eventId = event.getPropertyName();
		// Both events refresh the same mode label.
		if ("filterChange".equals(eventId)) {
			updateModeLabel();
		}
		if ("selModeChange".equals(eventId)) {
			updateModeLabel();
		}
	}

	////////////////////
	// PRIVATE METHODS
	////////////////////
	
	private void enableTable(boolean e) {
		// this is all a bit messy because we have to implement our own 'disabled' look
        // recurse the components here
        recurseEnable(_table,e);
        // The disabled look is drawn by the renderers from table.isEnabled(), so every child of
        // the table and the label panel must also be switched.
        recurseEnable(_selectClickLabels,e);
	}
	
	/**
	 * Sets the enabled state on c and then on every descendant, depth first.
	 */
	private static void recurseEnable(Component c, boolean b) {
		c.setEnabled(b);
		if (c instanceof Container) {
			Container cnt = (Container)(c);
			for (Component nc : cnt.getComponents()) {
				recurseEnable(nc,b);
			}
		}
	}

	private void setupTable() {

		// Only the select and name columns are added, so the type column is never shown.
		TableColumnModel model = new DefaultTableColumnModel();
		TableColumn column = new TableColumn(AccountSelectListTableModel.SEL_INDEX);
		model.addColumn(column);
		
		column = new TableColumn(AccountSelectListTableModel.NAME_INDEX);
		model.addColumn(column);
		
		_table = new JTable();
		// _specialToolTip is read once here. setSpecialDisplayToolTip therefore only takes effect
		// if it is called before layoutViewUI.
		AccountListCellRenderer defRenderer = new AccountListCellRenderer(
				_controller.getMDGUI(), _specialToolTip);
		SelectCellRenderer bRenderer = new SelectCellRenderer();
		_table.setDefaultRenderer(String.class, defRenderer);
		_table.setDefaultRenderer(Boolean.class, bRenderer);
		_table.setColumnModel(model);

		// Row height is the line height of the checkbox's font, measured through the name
		// renderer.
		FontMetrics fm = defRenderer.getFontMetrics(bRenderer.getFont());
		int rowHeight = fm.getHeight();
		_table.setRowHeight(rowHeight);

		AccountSelectListTableModel model2 = new AccountSelectListTableModel(_controller);
		// The controller gets the model before loadData so the load can fill it.
		_controller.setTableModel(model2);
		_table.setModel(model2);
		// Using the model as the selection model ties the row highlight to the checkboxes.
		_table.setSelectionModel(model2);
		_controller.loadData();

		_table.setShowGrid(false);
		_table.setRowMargin(0);
		_table.setTableHeader(null);
		// Clicks are handled by this listener, since the selection model ignores the table's own
		// interval requests.
		_table.addMouseListener(new SelectTableMouseListener());
	}
	
	private void setupTableColumns() {
		// The select column stays between 24 and 36 pixels; the name column prefers 250.
		_table.getColumnModel()
		.getColumn(AccountSelectListTableModel.SEL_INDEX)
		.setMinWidth(24);
		
		_table.getColumnModel()
		.getColumn(AccountSelectListTableModel.SEL_INDEX)
		.setMaxWidth(36);
		
		_table.getColumnModel()
		.getColumn(AccountSelectListTableModel.NAME_INDEX)
		.setPreferredWidth(250);
	}
	
	public void setSpecialDisplayToolTip(String toolTip) {
		_specialToolTip = toolTip;
	}
	
	private void updateModeLabel() {
		// There is no mode label when only one account type is allowed.
		if (_modeAction == null) {
			return;
		}
		AccountSelectListMode mode = _controller.getSelectionMode();
		if (AccountSelectListMode.MODE_TYPE.equals(mode)) {
			_modeAction.setNonKeyLabel(getByIndividualText());
		} else {
			_modeAction.setNonKeyLabel(getByTypeText());
		}
		// Lay out again because the new label text may have a different length.
		_selectClickLabels.invalidate();
		_selectClickLabels.layoutUI();
		this.invalidate();
		this.revalidate();
	}

	private String getByIndividualText() {
		MDResourceProvider resources = _controller.getResourceProvider();
		return resources.getStr("selby_acct_both");
	}
	
	private String getByTypeText() {
		MDResourceProvider resources = _controller.getResourceProvider();
		return resources.getStr("selby_type_both");
	}
	
	//////////////////////////////////////////////////////
	// INNER CLASSES
	//////////////////////////////////////////////////////

	// a specialized cell renderer that checks the state of the table model
	// to see if the row that is being painted should be painted 'special'
	
	private class AccountListCellRenderer extends AccountTreeCellRenderer {
		
		/**
		 * Set from the constructor argument, not from the view's field, so later changes to the
		 * view's field do not reach this renderer.
		 */
		private final String _specialToolTip;
		// HashMap to store settings for a font
		private final Map<AttributedCharacterIterator.Attribute,Object> _specialSettings = 
			new HashMap<AttributedCharacterIterator.Attribute,Object>();
		
		AccountListCellRenderer(PelnoviaGUI mdGUI, String specialToolTip) {
			super(mdGUI);
			_specialToolTip = specialToolTip;
			// Bold weight, used to derive the font for special rows.
			_specialSettings.put(TextAttribute.WEIGHT,TextAttribute.WEIGHT_BOLD);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			
			// have the parent class perform most of the formatting work
			JComponent comp = (JComponent)(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column));
			
			// Only the name column gets the controller's per-row tooltip.
			if (column == AccountSelectListTableModel.NAME_INDEX) {
				comp.setToolTipText(_controller.getTooltip(row));
			}
			
			// fetch the fact about whether this row should be handled 'special' 
			boolean isSpecial = _controller.isRowSpecial(row);
			// decorate the component for specialized operation
			boolean isEnab = table.isEnabled();
			// Special styling and tooltip changes apply only to selected rows while the table is
			// enabled.
			if (isSelected && isEnab) {
				if (isSpecial) {
					// the now-selected row should be painted in a special manner
					Font f = this.getFont();
					// derive a font from this component's font, using
					// the specialized settings stored above
					f = f.deriveFont(_specialSettings);
					// assign the derived font to this component
					this.setFont(f);
					// assign a special tooltip to this cell, used to describe
					// the special mode
					comp.setToolTipText(_specialToolTip);
				} else {
					// row is not special; turn the tooltip off
					comp.setToolTipText(null);
				}
			}
			
			// Lets the component draw greyed out when the table is disabled.
			comp.setEnabled(isEnab);

			// return the component as modified by this type and the
			// parent class
			return comp;
		}		
	}
	
	/**
	 * One checkbox instance paints every cell, so its colors, checked state and border are all set
	 * again on each call.
	 */
	static class SelectCellRenderer
	extends JCheckBox
	implements TableCellRenderer {

		/**
		 * Unfocused cells get a 1-pixel blank border in place of the focus border.
		 */
		private static final Border noFocusBorder = 
				new EmptyBorder(1,1,1,1);
		
		public SelectCellRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(true);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// set colors according to selection and enablement
			Color fg, bg;
			boolean enabled = table.isEnabled();
			setEnabled(enabled);
			if (isSelected) {
				if (enabled) {
					fg = table.getSelectionForeground();
					bg = table.getSelectionBackground();
				} else {
					// Selected rows in a disabled table use the disabled label color on the
					// control background.
					fg = UIManager.getColor("Label.disabledForeground"); 
		            bg = UIManager.getColor("control");
				}
			} else {
				fg = table.getForeground();
				bg = table.getBackground();
			}
			setForeground(fg);
			setBackground(bg);
			// A null value is drawn unchecked.
			setSelected(value!=null && ((Boolean)value).booleanValue());

			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(noFocusBorder);
			}
			
			return this;
		}
	}

	/**
	 * Mouse presses drive the checking, because the selection model ignores the table's selection
	 * requests.
	 */
	private class SelectTableMouseListener extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			// only select in response to a LEFT click
			if (SwingUtilities.isLeftMouseButton(e)) {
				// if we are disabled, bail now
				if (!_table.isEnabled()) {
					return;
				}
				// validate that the column clicked on is within valid bounds
				// we're only interested in the two columns adjacent to one another at the left of the table
				int colIndex = _table.columnAtPoint(e.getPoint());
				// Only the select and name columns react to clicks.
				if ((colIndex < 0) || (colIndex > AccountSelectListTableModel.NAME_INDEX)) {
					return;
				}
				
				// validate that the row number is within the valid range
				int rowIndex = _table.rowAtPoint(e.getPoint());
				if ((rowIndex < 0) || (rowIndex >= _controller.getTableModel().getRowCount())) {
					return;
				}
				// The lead is read before any change, so a shift-click extends the range from the
				// previously clicked row.
				int leadRow = _table.getSelectionModel().getLeadSelectionIndex();
				if (e.isShiftDown()) {
					// expand selection from the last clicked row to here in the direction indicated by the select state in this row
					if ((leadRow >= 0) && (rowIndex != leadRow)) {
						_controller.selectRowRange(leadRow, rowIndex, true);
					}
					return;
				} else {
					// toggle the selection in this row
					// use the table model to determine the correct new selected state, then update
					// the selection using the controller
					AccountSelectListTableModel model = _controller.getTableModel();
					// The new state is the reverse of the model's current state for the row, not
					// the state of the click point.
					boolean newState = !model.isSelectedIndex(rowIndex);
					_controller.selectRow(rowIndex, newState, true);
					// The lead moves only when a row becomes checked; unchecking a row leaves the
					// lead where it was.
					if (newState) {
						// new selection added to the set; make the clicked-on entry the new lead
						_table.getSelectionModel().setLeadSelectionIndex(rowIndex);
						// redraw the previous lead row
						if (leadRow >= 0) {
							// Repaint the old lead row, since no selection events reach the table.
							model.fireTableRowsUpdated(leadRow, leadRow);
						}
					}
				}
			}
		}
	}
}
