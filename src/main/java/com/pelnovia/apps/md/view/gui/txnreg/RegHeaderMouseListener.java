/*
 * Turns mouse input on a register header into sorting and column resizing. A click on a column
 * sorts by it, and a press and release on a column border drive a resize. After each change the
 * register is notified. The listener reads and writes the header's info, register, resizeColumn
 * and isDragging fields directly.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RegHeaderMouseListener extends MouseAdapter {
	private final RegHeader header;
  
	RegHeaderMouseListener(RegHeader header) {
	  this.header = header;
	}
	
	public void mouseClicked(MouseEvent evt)
	{
	  int columnIndex =
		  this.header.info.getColumnForPoint(new Point(evt.getX(), evt.getY()));
	  if (columnIndex >= 0)
	  {
		// A click on the column already sorted flips the direction and keeps the sort ID; any
		// other column is sorted in the current direction.
		if (columnIndex == this.header.info.getSortColumn())
		{
		  this.header.info.setSortByID(this.header.info.getSortID(),
			  !this.header.info.getSortAscending());
		} else
		{
		  this.header.info.setSortByColumn(columnIndex,
			  this.header.info.getSortAscending());
		}
		if (this.header.register != null)
		{
		  this.header.register.sortFieldUpdated();
		}
	  }
	  this.header.repaint();
	}
  
	public void mousePressed(MouseEvent evt)
	{
	  // A non-negative result is the index of the column under the border and starts a drag; a
	  // negative one means no border was hit.
	  this.header.resizeColumn =
		  this.header.info.isOverColumnBorder(evt.getX());
	  if (this.header.resizeColumn >= 0)
	  {
		this.header.isDragging = true;
	  } else
	  {
		this.header.isDragging = false;
	  }
	  this.header.repaint();
	}
  
	public void mouseReleased(MouseEvent evt)
	{
	  // The register hears about a resize once, on release, and not during the drag.
	  if (this.header.isDragging)
	  {
		if (this.header.register != null)
		{
		  this.header.register.columnsResized();
		}
		this.header.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	  }
	  this.header.isDragging = false;
	  this.header.resizeColumn = -1;
	  this.header.repaint();
	}
  
	public void mouseExited(MouseEvent evt)
	{
	  // While dragging, the resize cursor is kept even after the pointer leaves the header.
	  if (!this.header.isDragging)
	  {
		this.header.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	  }
	}
  }
