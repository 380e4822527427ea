/*
 * Shows a graph in the sidebar, either as a plain entry or as a memorized one. A memorized graph's
 * display name is stripped and given a suffix built from the localized "Memorized" string. The
 * stripped name is kept separately and passed along when the graph is opened. Equality and hashing
 * use the URL, the displayed text and the class name together.
 */
package com.pelnovia.apps.md.view.gui.sidebar.nodes;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.util.StreamTable;

import javax.swing.Icon;

public class GraphNode extends SBTreeNode  {

	private final String _className;
	private final String graphName;
	private final boolean _isMemorized;
	private String _memorizedName = null;
	private String _memorizedSuffix = "";

	public GraphNode(PelnoviaGUI mdGUI, String className, String uri, String displayName,
					 boolean isMemorized) {
		super(mdGUI, uri);
		_className = className;
		_isMemorized = isMemorized;

		_memorizedSuffix = String.format(" (%s)", mdGUI.getStr("Memorized"));

		// For example, a stripped name "Spending" becomes "Spending (X)", where X is the localized
		// Memorized string. Non-memorized graphs keep the name as given and leave _memorizedName
		// null.
		if (isMemorized) {
			_memorizedName = GraphReportUtil.getStrippedMemorizedName(mdGUI, displayName);
			graphName = _memorizedName + _memorizedSuffix;
		} else {
			graphName = displayName;
		}
		setIndentDepth(1);
	}

	@Override
	public String getText() { return graphName; }

	@Override
	public void nodeWasSelected(SideBarComponent sidebar, boolean inNewWindow) {
		if (inNewWindow) {
			sidebar.getGUI().showGraph(getText(), _memorizedName, getURL());
		} else {
			sidebar.getMainPanel().showEmbeddedReport(getText(), _memorizedName, getURL());
		}
	}

	public boolean isMemorized() { return _isMemorized; }

	public String getToolTipText() {
		String tipText = super.getToolTipText();
		// The suffix is added only when the base tooltip does not already end with it, so it
		// appears once.
		if(_isMemorized && !tipText.endsWith(_memorizedSuffix)) {
			tipText += _memorizedSuffix;
		}
		return tipText;
	}

	public Icon getIcon() {
		return mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/sidebar/graph.png");
	}

	public SideBarNodeType getChildType() { return SideBarNodeType.REPGRAPH; }

	public int getChildSubType() {
		return _isMemorized ? -4 : -3;
	}

	public String getSettings() {
		StreamTable stream = new StreamTable();
		stream.put("NodeType", SideBarNodeType.GRAPH);
		stream.put("rptId", _className);
		stream.put("rptURL", getURL());
		// The saved name is the displayed text, suffix included, passed through
		// getStrippedMemorizedName.
		stream.put("rptName", GraphReportUtil.getStrippedMemorizedName(mdGUI, getText()));
		stream.put("memorized", _isMemorized);
		return stream.writeToString();
	}

	public int hashCode() {
		int hash = 19;
		hash = 37 * hash + getURL().hashCode();
		hash = 37 * hash + getText().hashCode();
		hash = 37 * hash + _className.hashCode();
		return hash;
	}

	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof GraphNode)) return false;
		GraphNode other = (GraphNode) obj;
		return getURL().equals(other.getURL()) && getText().equals(other.getText()) && _className.equals(other._className);
	}

}
