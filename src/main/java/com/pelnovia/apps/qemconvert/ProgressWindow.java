/*
 * Modal progress dialog for an import. Callers on any thread pass ProgressData to progressUpdate,
 * which moves each update onto the event dispatch thread, sets the label and bar, and shows the
 * dialog on first use. A null update ends the run by revealing the hidden OK panel. The dialog
 * closes only through internalDispose, reached from the OK button or, when an owner frame was
 * given, from that frame closing.
 */
package com.pelnovia.apps.qemconvert;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Modal dialog used during import of a non-Pelnovia file. Shows a progress bar and a status message so that we can
 * verify that the import is still underway.
 */
public class ProgressWindow extends JDialog implements OKButtonListener {

  private final JProgressBar _bar;
  private JLabel _label;
  private final OKButtonPanel _buttons;
  private final WindowAdapter _windowListener;

  public ProgressWindow(Frame owner, File readFile, PelnoviaGUI mdGUI) {
    super(owner, mdGUI.getStr("qem_import_title"), true);
    // Closing from the title bar does nothing, so the dialog goes away only through
    // internalDispose.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    _bar = new JProgressBar();
    // A single space rather than empty text keeps a line's height for the status when pack sizes
    // the dialog.
    _label = new JLabel(" ");

    setLayout(new BorderLayout());
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    panel.add(new JLabel(mdGUI.getStr("qem_reading_from")), GridC.getc(0, 0).label());
    panel.add(new JLabel(readFile.getAbsolutePath()), GridC.getc(1, 0).field());
    panel.add(Box.createVerticalStrut(8), GridC.getc(0, 2));
    panel.add(_bar, GridC.getc(0, 3).colspan(2).fillx());
    panel.add(_label, GridC.getc(0, 4).colspan(2).fillx());
    add(panel, BorderLayout.CENTER);

    _buttons = new OKButtonPanel(mdGUI, this, 0);
    _buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 8, 10));
    add(_buttons, BorderLayout.SOUTH);
    // The buttons are hidden before pack, so the first size excludes them; the null update later
    // shows them and packs again.
    _buttons.setVisible(false);

    pack();

    // With an owner, the dialog disposes itself when that frame closes; the listener is kept in a
    // field so internalDispose can detach it.
    if (owner != null) {
      _windowListener = new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          internalDispose();
        }
      };
      owner.addWindowListener(_windowListener);
    } else {
      _windowListener = null;
    }

    AwtUtil.centerWindow(this);
  }

  /*
   * Show a change in percent complete of the progress bar, always on the event dispatch thread. A null payload marks the end of
   * the import and reveals the button panel.
   */
  public void progressUpdate(final ProgressData payload) {
    if (EventQueue.isDispatchThread()) {
      internalUpdate(payload, true);
    } else {
      // Off the event thread, the update is posted and later runs with fromUIThread false, even
      // though it then executes on the event queue.
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          internalUpdate(payload, false);
        }
      });
    }
  }

  private void internalUpdate(ProgressData payload, boolean fromUIThread) {
    if (payload == null) {
      _buttons.setVisible(true);
      pack();
    } else {
      update(payload, fromUIThread);
    }
  }

  private void update(ProgressData progressData, boolean fromUIThread) {
    // A null message keeps the previous status text.
    if (progressData.getMessage() != null )
      _label.setText(progressData.getMessage());
    _bar.setIndeterminate(progressData.isIndeterminate());
    // In indeterminate mode the bar's value and maximum are left as they were; otherwise both come
    // from the payload, cast to int.
    if (!progressData.isIndeterminate()) {
      _bar.setValue((int)progressData.getCurrent());
      _bar.setMaximum((int)progressData.getTotal());
    }
    internalShow(fromUIThread);
  }

  private void internalShow(boolean fromUIThread) {
    // On the event thread the show is deferred, so the caller returns before the modal setVisible
    // call blocks; the posted path shows directly because it already runs on the queue. The
    // isShowing check limits this to the first update.
    if (fromUIThread) {
        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            if (!isShowing())
              setVisible(true);
          }
        });
      } else {
        if (!isShowing())
          setVisible(true);
      }
  }

  private void internalDispose() {
    if (getOwner() != null)
      getOwner().removeWindowListener(_windowListener);
    // Stops the indeterminate animation before the dialog is released.
    _bar.setIndeterminate(false);
    dispose();
  }

  /**
   * Any answer code closes the dialog.
   */
  @Override
  public void buttonPressed(int answerCode) {
    internalDispose();
  }

}
