/*
 * Builds a borderless startup window, owned by the main frame, that shows an image panel with an
 * optional progress bar below it. The constructor assembles and centres the window; callers then
 * show it and push progress values while startup runs.
 */
package com.pelnovia.awt;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/**
 *  Window that appears during application startup
 */
public class SplashWindow
	extends JWindow {
	
	private JProgressBar progressBar = null;

	public void setVisible(boolean v) {
		super.setVisible(v);
	}

	public void setStatusText(String text) {}

	public void setProgressValue(int res) {
		if (progressBar != null) {
			progressBar.setValue(res);
			progressBar.repaint();
		}
	}

	public SplashWindow(JFrame mainFrame,
						String splashImagePath, int progressMax) {
		super(mainFrame);
		Toolkit toolkit = getToolkit();

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		getContentPane().add(topPanel);

		// add image
		ImagePanel splashImage = new ImagePanel(splashImagePath);
		topPanel.add(splashImage, BorderLayout.CENTER);

		// A negative progressMax leaves progressBar null, so setProgressValue does nothing; zero
		// still creates a bar.
		if (progressMax>=0) {
			progressBar = new JProgressBar();
			progressBar.setMinimum(0);
			progressBar.setMaximum(progressMax);
			progressBar.setValue(0);
			topPanel.add(progressBar, BorderLayout.SOUTH);
		}

		// The window is sized to its content before it is centred, so centring uses the final
		// dimensions.
		setSize(getPreferredSize());

		AwtUtil.setWindowPosition(this, AwtUtil.WINDOW_CENTER);
	}
}
