/*
 * Opens a Swing frame that embeds a JDIC web browser on the given URL after it passes through
 * URLHelper.getPageWithLogin, then sizes the frame and centers it on screen. The constructor does
 * all of this through constructWidget, so the frame is visible when construction returns; setUrl
 * only stores the new value and does not reload the browser.
 */
package com.elrador.ui;

import com.elrador.util.ResourceHelper;
import com.elrador.util.URLHelper;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jdesktop.jdic.browser.WebBrowser;

public class JDICBrowserPopup {
	private JFrame ui;
	private JPanel panel;
	private WebBrowser browser;
	private String url;
	private String title;

	public JDICBrowserPopup(String url, String title) {
		this.url = url;
		this.title = title;
		constructWidget();
	}

	public void setSize(int width, int height) {
		panel.setSize(width, height);
		ui.setSize(width, height);
		center();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
		ui.setTitle(this.title);
	}
	
	public void constructWidget() {
		ui = new JFrame(title);
		ui.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		try {
			//create a webBrowser
			browser = new WebBrowser(new URL(URLHelper.getPageWithLogin(url)), true);
		} catch (MalformedURLException e) {
			ui.dispose();
		}
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(browser, BorderLayout.CENTER);
		
		// Set the icon in all windows that we generate;
		ImageIcon icon = new ImageIcon(ResourceHelper.findResource("icon_status.png").getPath());

		ui.getContentPane().add(panel, BorderLayout.CENTER);
		ui.setIconImage(icon.getImage());
		ui.setAlwaysOnTop(true);
		ui.pack();
		center();
		ui.setVisible(true);
		ui.toFront();
	}

	/**
	 * Width and height are at least half the usable screen area and at most all of it. For
	 * example, on a 1280x800 area a 400x300 frame becomes 640x400, centered on the screen's center
	 * point. A frame at least as large as the area in both directions fills it and is maximized.
	 */
	private void center() {
		GraphicsEnvironment ge =
			GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point point = ge.getCenterPoint();
		Rectangle maxBounds = ge.getMaximumWindowBounds();
		int width = Math.max(
			maxBounds.width / 2,
			Math.min(ui.getWidth(), maxBounds.width)
		);
		int height = Math.max(
			maxBounds.height / 2,
			Math.min(ui.getHeight(), maxBounds.height)
		);

		// Center the frame, but also ensure that it fits on screen.
		int x = point.x - width / 2;
		int y = point.y - height / 2;
		ui.setBounds(x, y, width, height);
		if (width == maxBounds.width && height == maxBounds.height) {
			ui.setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
		ui.validate();
	}
}
