/*
 * Draws its own group-box frame. On each resize it paints a gray rounded border, with the title
 * breaking the top edge, into a new image and sets it as the background, disposing the previous
 * image; the last image is disposed with the widget. getClientArea and computeSize are offset by
 * the title's text height so children sit below it. setText and setFont recompute that height,
 * which is 0 for an empty title.
 */
package com.elrador.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class GroupComposite extends Composite {
	protected Image oldImage;
	protected String text = "";
	private Point extent;	
	
	public GroupComposite(Composite parent,int style){
		super(parent,style);

		final GroupComposite self = this;
		
		calculateExtent();
		
		addListener(SWT.Resize, new SafeListener() {
			public void safeHandleEvent (Event e) {
				Rectangle rect = self.getClientArea ();
				// The image is at least 1 × 1, because an Image cannot have a zero dimension.
				Image image = new Image (self.getDisplay (), Math.max (1, rect.width), Math.max (1, rect.height));
				GC gc = new GC (image);
				gc.setAlpha (255);
				gc.setFont (self.getFont ());
				// The overridden getClientArea has already moved y down by the title height.
				// Subtracting it returns drawing to the widget's true top.
				rect.y -= extent.y;
				
				gc.setBackground(parent.getBackground ());
				gc.fillRectangle(rect);
				// Draw border
				gc.setForeground(self.getDisplay ().getSystemColor (SWT.COLOR_GRAY));
				// The border's top edge sits at half the title height, so the line passes through
				// the middle of the title text.
				gc.drawRoundRectangle(rect.x, rect.y + extent.y / 2, rect.width - 1, rect.height - extent.y / 2 - 1, 5, 5);
				gc.setForeground(self.getForeground ());
				
				// Draw title
				if (!text.equals("")) {
					// A strip in the parent's background colour, 10 px wider than the title,
					// blanks the border behind the text. The text then starts 5 px into that
					// strip.
					gc.fillRectangle (rect.x + 15, rect.y, extent.x + 10, extent.y);
					gc.drawText (text, rect.x + 20, rect.y);
				}
				
				gc.dispose ();
				// The image is set as the background before the old one is disposed, so the widget
				// never refers to a disposed image.
				self.setBackgroundImage (image);
				if (oldImage != null && !oldImage.isDisposed ()) oldImage.dispose ();
				oldImage = image;
			}
		});
		
		addListener(SWT.Dispose, new SafeListener() {
			public void safeHandleEvent(Event e) {
				if ((oldImage != null) && (!oldImage.isDisposed())) 
					oldImage.dispose();
			}				
		});
	}
	
	public Rectangle getClientArea () {
		Rectangle tmp = super.getClientArea ();
		// Shifting y by the title height puts the children below the title; empty titles add
		// nothing.
		tmp.y += extent.y;
		return tmp;
	}
	
	public Point computeSize (int wHint, int hHint, boolean changed) {
		Point tmp = super.computeSize (wHint, hHint, changed);
		tmp.y += extent.y;
		return tmp;
	}
	
	public String getText () {
		return text;
	}
	
	public void setText (String newText) {
		text = newText;
		calculateExtent();
	}
	
	public void setFont (Font newFont) {
		super.setFont (newFont);
		calculateExtent ();
	}
	
	// Calc extent for title text
	private void calculateExtent () {
		if (text.equals(""))
			extent = new Point (0, 0);
		else {
			// A 1 × 1 image gives a GC for measuring the title in the widget's current font
			// without drawing anything.
			Image tmpImage = new Image (getDisplay (), 1, 1);
			GC gc = new GC (tmpImage);
			gc.setFont (getFont ());
			extent = gc.textExtent (text);
			gc.dispose ();
			tmpImage.dispose ();
		}
	}
}
