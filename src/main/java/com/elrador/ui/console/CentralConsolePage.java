/*
 * Base for console pages that draws a shared header strip holding tab-like buttons. A subclass
 * must call generateHeader first, because it creates the header composite. Only after that can
 * addHeaderButton place buttons in it, and redrawHeader restyle each button from its callback. On
 * every resize the header paints a two-band gradient into a new background image. It keeps the
 * current image in the header's data slot so the image can be freed when replaced or when the
 * header is disposed. Cursors and fonts live in static fields, and each constructor call creates
 * new ones and registers them with the UI.
 */
package com.elrador.ui.console;

import com.elrador.configuration.whitelabel.ConsolePageConfig;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public abstract class CentralConsolePage {
	protected static final int HEADER_HEIGHT = 30;
	
	protected static final String HEADER_TOP_HALF_GRADIENT_START = ConsolePageConfig.getHeaderTopHalfGradientStartColor();
	protected static final String HEADER_TOP_HALF_GRADIENT_END = ConsolePageConfig.getHeaderTopHalfGradientEndColor();
	protected static final String HEADER_BOTTOM_HALF_GRADIENT_START = ConsolePageConfig.getHeaderBottomHalfGradientStartColor();
	protected static final String HEADER_BOTTOM_HALF_GRADIENT_END = ConsolePageConfig.getHeaderBottomHalfGradientEndColor();
	protected static final String HEADER_BORDER = ConsolePageConfig.getHeaderBorderColor();
	protected static final String HEADER_BUTTON_FONT_COLOR = ConsolePageConfig.getHeaderFontColor();
	protected static final String HEADER_BUTTON_SELECTED_FONT_COLOR = ConsolePageConfig.getHeaderSelectedFontColor();
	protected static final String HEADER_BUTTON_BACKGROUND = ConsolePageConfig.getHeaderButtonBackgroundColor();
	protected static final String HEADER_TEXT_FONT_COLOR = ConsolePageConfig.getPageHeaderFontColor();
	
	/**
	 * Static, so all pages share the cursors and fonts made by the most recent constructor call.
	 */
	protected static Cursor hoverCursor;
	protected static Cursor normalCursor;
	private static Font buttonFont;
	private static Font buttonSelectedFont;
	
	protected ZumoUI ui;
	protected Composite header;
	protected Log log = LogFactory.getLog(CentralConsolePage.class);

	/**
	 * Needs ui to have a live display; each call replaces the static cursors and fonts and passes
	 * each new one to ui.registerResource.
	 */
	protected CentralConsolePage(ZumoUI ui) {
		this.ui = ui;
		
		hoverCursor = new Cursor(ui.getDisplay(), SWT.CURSOR_HAND);
		if (hoverCursor != null) ui.registerResource(hoverCursor);
		
		normalCursor = new Cursor(ui.getDisplay(), SWT.CURSOR_ARROW);
		if (normalCursor != null) ui.registerResource(normalCursor);
		
		buttonFont = new Font(ui.getDisplay(), "Verdana", 10, SWT.NONE);
		if (buttonFont != null) ui.registerResource(buttonFont);
		
		buttonSelectedFont = new Font(ui.getDisplay(), "Verdana", 10, SWT.BOLD);
		if (buttonSelectedFont != null) ui.registerResource(buttonSelectedFont);
	}
	
	public void dispose() {		
	}
	
	public void onOpen() {
	}
	
	public void onClose() {
	}
	
	public abstract Control getContainer();
	
	public void generateHeader(Composite parent, int style) {
		generateHeader(parent, style, 1);
	}
	
	/**
	 * Assigns the header field that addHeaderButton and redrawHeader use; calling it again points
	 * that field at a new composite.
	 */
	public void generateHeader(Composite parent, int style, int numColumns) {
		/* create the header that we'll use later to add buttons */
		header = new Composite(parent, style);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		layout.marginHeight = 2;
		layout.marginWidth = 10;
		header.setLayout(layout);
		
		GridData headerData = new GridData();
		headerData.grabExcessHorizontalSpace = true;
		headerData.horizontalAlignment = GridData.FILL;
		headerData.heightHint = HEADER_HEIGHT;
		header.setLayoutData(headerData);
		
		header.addListener(SWT.Resize, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				Rectangle clientArea = header.getClientArea();
				// SWT rejects an image with zero width or height, so a collapsed header still gets
				// a 1x1 image.
				Image image = new Image(ui.getDisplay(), Math.max(1, clientArea.width), Math.max(1, clientArea.height));
				
				GC gc = new GC(image);
				gc.setForeground(ui.getColor(HEADER_TOP_HALF_GRADIENT_START));
				gc.setBackground(ui.getColor(HEADER_TOP_HALF_GRADIENT_END));
				gc.fillGradientRectangle(clientArea.x, clientArea.y, clientArea.width, clientArea.height / 2, true);

				gc.setForeground(ui.getColor(HEADER_BOTTOM_HALF_GRADIENT_START));
				gc.setBackground(ui.getColor(HEADER_BOTTOM_HALF_GRADIENT_END));
				// The bottom band is one pixel taller than half so odd heights leave no gap: at
				// height 31 the top band covers rows 0 to 14 and the bottom band rows 15 to 30; at
				// an even height the extra row falls outside the image.
				gc.fillGradientRectangle(clientArea.x, clientArea.y + clientArea.height / 2, clientArea.width, clientArea.height / 2 + 1, true);
				
				gc.setForeground(ui.getColor(HEADER_BORDER));
				gc.drawRectangle(clientArea);
				gc.dispose();
				
				// The new image is installed before the old one is disposed, so the header never
				// shows a freed image; the data slot then holds the image in use.
				header.setBackgroundImage(image);
				
				Image previousImage = (Image) header.getData();
				if (previousImage != null && !previousImage.isDisposed()) previousImage.dispose();
				
				header.setData(image);
			}
		});
		
		// Each resize frees only the image it replaces, so the last one is freed here.
		header.addListener(SWT.Dispose, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				Image previousImage = (Image) header.getData();
				if (previousImage != null && !previousImage.isDisposed()) previousImage.dispose();
			}
		});
	}
	
	/**
	 * The callback always reports selected and ignores clicks, so the button is drawn highlighted
	 * as a plain title.
	 */
	public void addHeaderButton(String text) {
		addHeaderButton(text, new ButtonCallback() {
			public boolean isSelected() {
				return true;
			}

			public void onClick() {
			}
		});
	}
	
	/**
	 * Each button is a composite holding one label whose data is the callback, the shape
	 * redrawHeader relies on.
	 */
	public void addHeaderButton(String text, final ButtonCallback callback) {
		final Composite buttonContainer = new Composite(header, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 10;
		layout.marginTop = 5;
		buttonContainer.setLayout(layout);
		GridData buttonContainerData = new GridData();
		buttonContainerData.heightHint = HEADER_HEIGHT;
		buttonContainerData.horizontalIndent = 5;
		buttonContainerData.horizontalAlignment = GridData.CENTER;
		buttonContainerData.verticalAlignment = GridData.CENTER;
		buttonContainer.setLayoutData(buttonContainerData);
		buttonContainer.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		Label label = new Label(buttonContainer, SWT.CENTER);
		GridData labelData = new GridData();
		labelData.verticalAlignment = GridData.CENTER;
		labelData.grabExcessHorizontalSpace = true;
		labelData.horizontalAlignment = GridData.FILL;
		labelData.heightHint = 20;
		label.setLayoutData(labelData);
		label.setFont(buttonSelectedFont);
		label.setText(text);
		label.setCursor(hoverCursor);
		label.setData(callback);
		
		buttonContainer.addListener(SWT.Paint, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				if (callback.isSelected()) {
					Rectangle bounds = buttonContainer.getBounds();
					GC gc = event.gc;
					gc.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
					// Drawing 8 pixels past the bottom pushes the lower rounded corners out of
					// view, so only the top corners look rounded; unselected buttons paint nothing
					// here.
					gc.fillRoundRectangle(0, 0, bounds.width, bounds.height + 8, 4, 4);
				}
			}
		});
		
		// Both container and label listen because a click on the label goes to the label, not its
		// parent; each click runs the callback and then restyles every button.
		buttonContainer.addListener(SWT.MouseDown, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				callback.onClick();
				CentralConsolePage.this.redrawHeader();
			}
		});
		
		label.addListener(SWT.MouseDown, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				callback.onClick();
				CentralConsolePage.this.redrawHeader();
			}
		});
	}
	
	/**
	 * Every header child must be a composite whose first child is a label carrying a
	 * ButtonCallback, or these casts throw ClassCastException.
	 */
	protected void redrawHeader() {
		for (Control control : header.getChildren()) {
			Label label = (Label) ((Composite) control).getChildren()[0];
			if (((ButtonCallback) label.getData()).isSelected()) {
				label.setFont(buttonSelectedFont);
				label.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
				label.setForeground(ui.getColor(HEADER_BUTTON_SELECTED_FONT_COLOR));
			} else {
				label.setFont(buttonFont);
				label.setBackground(null);
				label.setForeground(ui.getColor(HEADER_BUTTON_FONT_COLOR));
			}
			label.redraw();
			
			control.redraw();
		}
		// Lays out the header and all descendants again, since switching between bold and normal
		// fonts changes the label sizes.
		header.layout(true, true);
	}
	
	protected interface ButtonCallback {
		boolean isSelected();
		void onClick();
	}
}
