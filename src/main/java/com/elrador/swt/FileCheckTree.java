/*
 * Builds a virtual SWT check tree of directories, with the root, icons, check state, sizes and
 * exclusion counts supplied by a subclass through abstract methods. Items are filled lazily in the
 * SetData handler: the single top item is the root, and each child is the directory at the event
 * index of FileUtility.listDirs on its parent's file. Only checked directories are given children.
 * Toggling a box calls setChecked and then re-reads every loaded item's state from getChecked.
 * Rows are owner-drawn: name, strikeout for unchecked non-root rows, the root's exclusion count
 * and parent path, and a right-aligned size.
 */
package com.elrador.swt;

import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public abstract class FileCheckTree {
	protected static I18n i18n = I18nFactory.getI18n(FileCheckTree.class, "com.elrador.i18n.Messages");
	private static final String ITEM_TEXT_COLOR = "000000"; //$NON-NLS-1$
	private static final String ITEM_EXCL_TEXT_COLOR = "888888"; //$NON-NLS-1$
	private static final String ITEM_PATH_TEXT_COLOR = "888888"; //$NON-NLS-1$	
	private static final String ITEM_SIZE_TEXT_COLOR = "888888"; //$NON-NLS-1$	
	private static final String ITEM_STRIKE_COLOR = "FF0000"; //$NON-NLS-1$
	
	private static final int COLUMN_SPACING = 10;

	private static final int EXCLUDED_COLUMN_DEFAULT_WIDTH = 80;
	private static final int PATH_COLUMN_DEFAULT_WIDTH = 180;
	private static final int SIZE_COLUMN_DEFAULT_WIDTH = 60;
	private static final int COLUMN_END_SPACING = 30;

	
	private static final int TREE_SPACING = 5;	
	
	private Font itemFont;
	private Font exclFont;
		
	protected ZumoUI _ui;

	public FileCheckTree(ZumoUI ui) {
		_ui = ui;
		
		itemFont = _ui.getSystemFontOfSize(8, SWT.NORMAL);
		exclFont = _ui.getSystemFontOfSize(7, SWT.NORMAL);
	}
	
	public Tree construct(Composite parent, int style) {
	    // virtual check tree
	    final Tree tree = new Tree(parent, 268435504);		
	    GridData gd = new GridData();
	    gd.grabExcessHorizontalSpace = true;
	    gd.horizontalAlignment = SWT.FILL;
	    tree.setLayoutData(gd);
	    
	    tree.addListener(SWT.SetData, new SafeListener() {
	      public void safeHandleEvent(Event event) {
	        // A TreeItem's data holds its File, and the code below relies on this.
	        TreeItem item = (TreeItem)event.item;
	        TreeItem parentItem = item.getParentItem();
	        File fileNode;
	        
	        if (parentItem == null) {
	        	fileNode = getRoot();
	        } else {
	        	File[] dirs = FileUtility.listDirs((File)parentItem.getData());
	        	// The index is only meaningful while listDirs returns the same list, in the same
	        	// order, as when the parent's item count was set.
	        	fileNode = dirs[event.index];
	        }
	    	
	        item.setData(fileNode);
	        // Unchecked directories get zero children, so they show no expand arrow and their
	        // subtree is never loaded.
	        item.setItemCount(getChecked(fileNode)?getChildrenCount(fileNode):0);
	        item.setChecked(getChecked(fileNode));
	        refresh();
	      }
	    });
	    // One top-level item is created, and SetData fills it with the root.
	    tree.setItemCount(1);	    
	    tree.setFont(itemFont);
	    	    
	    final TreeColumn treeColumn = new TreeColumn(tree, SWT.NONE);
	    tree.addListener(SWT.Resize, new SafeListener(){
			@Override
			public void safeHandleEvent(Event event) {
				// The single column is kept at the tree's client width so each owner-drawn row can
				// span it.
				treeColumn.setWidth(tree.getClientArea().width);
			}
	    });
	    	    
	    // update the node's children and the checked state when checking/unchecking a node
	    tree.addListener(SWT.Selection, new SafeListener() {
	      public void safeHandleEvent(Event event) {
	        if (event.detail == SWT.CHECK) {
	          TreeItem item = (TreeItem)event.item;
	          boolean checked = item.getChecked();
	          File file = (File)item.getData();
	          setChecked(file, checked);
	          // The child count follows getChecked after setChecked rather than the raw checkbox
	          // state, so the subclass's stored state decides whether children appear.
	          if (getChecked(file))
	            item.setItemCount(getChildrenCount(file));
	          else {
	            item.setExpanded(false);
	            item.setItemCount(0);
	          }	          	         
	          // Every loaded item is re-synced, because setChecked may have changed the state of
	          // other directories.
	          updateCheckedState(tree);
	          tree.layout(true,true);
	          tree.redraw();
	        }
	      }
	    });

	    SafeListener itemHandler = new SafeListener() {
	      public void safeHandleEvent(Event event) {
	        TreeItem item = (TreeItem)event.item;
	        boolean isRoot = item.getParentItem() == null;
	        File file = (File)item.getData();
	        
	        Image image;
	        Rectangle imgRect;
	        int imgIndex;
	        int textIndex;
	        int width;
	        int height;
	        int itemCenter;	        
	        Point pathTextExtent;
	        Point sizeTextExtent;

	        switch (event.type) {
	          case SWT.MeasureItem: {	        	  		        	  
	        	  Point extent = event.gc.textExtent(item.getText());
	        	  event.width = tree.getClientArea().width;
	        	  // Row height is the larger of the image height and the text height plus 2, then
	        	  // 4 more. For example, a 16 px icon and 13 px text give max(16, 15) + 4 = 20.
	        	  event.height = Math.max(getImage(file).getBounds().height, extent.y + 2) + 4;
	        	  break;
	          }
	          case SWT.PaintItem: {	        		        
	            width = tree.getClientArea().width;
	            height = event.height;
	            itemCenter = event.y+height/2;
	            
	            imgIndex = 0;
	            imgIndex += TREE_SPACING;
	    	    
	            // Image 
	            image = getImage(file);
	            imgRect = image.getBounds();
	            
	            event.gc.drawImage(image, event.x + imgIndex, (itemCenter - (imgRect.height/2)));
	            
	            textIndex = event.x;
	            textIndex += TREE_SPACING;
	            // The name starts after 5 px padding, the image, and 5 more px. With event.x = 20
	            // and a 16 px icon, textIndex = 20 + 5 + 16 + 5 = 46.
	            textIndex += imgRect.width + TREE_SPACING;
	            
	            // Text
	            int textWidth = width - (        // Allow room for the following:
	            		(isRoot ?                           //Root Directory
	            				getExcludedColumnWidth() + //Excluded Items: XX ...
	            				getPathColumnWidth() +     //Path: /Users ...
	            				2 * COLUMN_SPACING         //Space between columns
	            		: 0) +
	            		getSizeColumnWidth() +             //Size: ### ...
	            		COLUMN_END_SPACING) - textIndex;
	            
	            // textWidth leaves room for the columns on the right. For the root that is 80 +
	            // 180 + 2 × 10 + 60 + 30 = 370; otherwise it is 60 + 30 = 90. At client width 600
	            // and textIndex 46, the root name gets 600 − 370 − 46 = 184 px and others get 464
	            // px.
	            String cutString = shortenText(event.gc, file.getName(), textWidth);	            
	            Point extent = event.gc.textExtent( cutString );
	            
	            event.gc.setForeground(_ui.getColor(ITEM_TEXT_COLOR));
	            event.gc.drawText(cutString, textIndex, itemCenter-(extent.y/2), true);	            

	            // The red strike runs one pixel below the row centre across the drawn, possibly
	            // shortened, name.
	            if ( !isRoot && getChecked( file ) == false ) { // Is this non RootDirectory with a Strikeout color
	    	            event.gc.setForeground(_ui.getColor(ITEM_STRIKE_COLOR));
	    	            event.gc.drawLine(textIndex,(itemCenter+1),textIndex + extent.x,(itemCenter+1));	    	            
	            }
	            
	            if ( isRoot ) {
		            // Excluded Items
		            int numExcluded = getNumExcluded(file);  
		            if ( getChecked(file) && numExcluded > 0) {
		            	// The exclusion count is placed 370 px in from the right edge, the sum of
		            	// all column widths and spacings; at width 600 it starts at x = 230. It is
		            	// drawn only when the root is checked and something is excluded.
		            	int exclIndex = width -                      // Far Right 
		                				getExcludedColumnWidth() -   //Excluded Items: XX ...
		                				COLUMN_SPACING -
				        				getPathColumnWidth() -               //Path:  ...
		                				COLUMN_SPACING -
		                				getSizeColumnWidth() -       //Size: XX ...
				        				COLUMN_END_SPACING;          //Space after last column                	
		            	
		                // The current font is saved because the count is drawn in the smaller 7 pt
		                // font and the rest of the row is not.
		                Font currFont = event.gc.getFont();
		                event.gc.setFont(exclFont);
		
		    	        String exclNum = i18n.tr("{0} Excluded Folders", numExcluded); //$NON-NLS-1$;
		                Point transExtent = event.gc.textExtent(exclNum);	    	
		
		                event.gc.setForeground(_ui.getColor(ITEM_EXCL_TEXT_COLOR));
		                event.gc.drawText(exclNum, exclIndex, (itemCenter-(transExtent.y/2) + 1) ,true);
		    	
		                event.gc.setFont(currFont);
		            }
            
		            // Parent Path
		            int pathIndex = width -              // Far Right
		            				getPathColumnWidth() -   //Path:  ...
		            				COLUMN_SPACING -
		            				getSizeColumnWidth() -   //Size: XX ...
		            				COLUMN_END_SPACING;      //Space after last column                	
		            // The parent path column starts at width − 180 − 10 − 60 − 30, which is 320 at
		            // width 600. The path is shortened to the 180 px column.
		            cutString = shortenText(event.gc, file.getParent(), getPathColumnWidth());
		            pathTextExtent = event.gc.textExtent( cutString );
		
		            event.gc.setForeground(_ui.getColor(ITEM_PATH_TEXT_COLOR));
		            event.gc.drawText(cutString, pathIndex, itemCenter-(pathTextExtent.y/2), true );
	            }
	            
	            // Size Text
	            long size = getSize(file);
	            // A size of zero or less draws nothing. Otherwise the size text's right edge sits
	            // 30 px from the client edge, whatever its length.
	            if ( size > 0 ) {
		        	String sizeString = UIHelper.readableBytes(size);
	
		            sizeTextExtent = event.gc.textExtent( sizeString );	            
		            
		            event.gc.	setForeground(_ui.getColor(ITEM_SIZE_TEXT_COLOR));
		            event.gc.drawText(sizeString,
		            					width -                          //Far Right
		            					(sizeTextExtent.x) -          //Far Right of Size: XX ...
		            					COLUMN_END_SPACING,           //Space after last column                	
		            					itemCenter - (sizeTextExtent.y/2),
		            					true );
	            }
	            
	            break;
	          }
	          case SWT.EraseItem: {
	            // Clearing these bits stops SWT drawing the default text, hover and selection
	            // highlight, so the PaintItem drawing is all that shows.
	            event.detail &= ~(SWT.FOREGROUND | SWT.HOT | SWT.SELECTED | SWT.FOCUSED);
	            break;
	          }
	        }
	      }
	    };
	    
	    tree.addListener(SWT.MeasureItem, itemHandler);
	    tree.addListener(SWT.PaintItem, itemHandler);
	    tree.addListener(SWT.EraseItem, itemHandler);
	    
	    tree.setToolTipText(getRoot().getAbsolutePath());
		  
	    return tree;
	}  
	
	protected abstract File getRoot();	
	protected abstract Image getImage(File file);
	protected abstract boolean getChecked(File file);
	protected abstract boolean getDisabled(File file);
	protected abstract void setChecked(File file, boolean checked);
	protected abstract long getSize(File file);
	protected abstract int getNumExcluded(File file);
	protected abstract void refresh();
	
	/**
	 * The width getters are overridable hooks whose defaults return the constants. Painting reads
	 * them on every row, so an override changes the layout immediately.
	 */
	protected int getExcludedColumnWidth() {
		return getExcludedColumnDefaultWidth();
	}
	protected int getExcludedColumnDefaultWidth() {
		return EXCLUDED_COLUMN_DEFAULT_WIDTH;
	}

	protected int getPathColumnWidth() {
		return getPathColumnDefaultWidth();
	}
	protected int getPathColumnDefaultWidth() {
		return PATH_COLUMN_DEFAULT_WIDTH;
	}

	protected int getSizeColumnWidth() {
		return getSizeColumnDefaultWidth();
	}	
	protected int getSizeColumnDefaultWidth() {
		return SIZE_COLUMN_DEFAULT_WIDTH;
	}

	/**
	 * Recursion over all loaded items is followed by a single refresh call.
	 */
	private void updateCheckedState(Tree tree) {
		TreeItem items[] = tree.getItems();
		for (TreeItem child : items) 
			updateCheckedState( child );		
		refresh();
	}
	
	private void updateCheckedState(TreeItem parent) {
		File file = (File) parent.getData();
		// Virtual items that SetData has not filled yet have no File. They and their subtrees are
		// skipped.
		if ( file == null) { // Item was not yet created/..
			return;
		}
		parent.setChecked(getChecked(file)); 
	
		TreeItem[] childItems = parent.getItems();
		
		for (TreeItem child : childItems) 
			updateCheckedState( child );		
	}
	
    private int getChildrenCount(File parent) {
      File[] children = FileUtility.listDirs(parent);
      // A null listing counts as zero children.
      return children == null ? 0 : children.length;
    }	

    // Shortens text to fit maxWidth by replacing its middle with "..."
    private String shortenText(GC myGC, String text, int maxWidth) {
        if (text == null)
            return null;
        // Text that already fits, a maxWidth no wider than "...", or a search that ends at 0 all
        // return the original text unchanged.
        int w = myGC.textExtent(text).x;
        if (w <= maxWidth)
            return text;
        String s = "...";
        int sw = myGC.textExtent(s).x;
        int l = maxWidth;
        if (l <= sw)
            return text;
        // This is a binary search on how many characters to keep at each end. max starts at half
        // the length, and mid starts at max / 2 − 1; a 40-character name gives max = 20 and mid =
        // 9.
        int mid = text.length() / 2;
        int min = 0, max = 0;
        max = mid;
        mid = (max + min) / 2 - 1;

        if (mid <= 0)
            return text;
        while (min < mid && mid < max) {

            String head = text.substring(0, mid);
            String tail = text.substring(text.length() - mid, text.length());

            w = myGC.textExtent(head).x;
            int tw = myGC.textExtent(tail).x;

            // If head, ellipsis and tail are too wide, max shrinks; if they are narrower, min
            // rises. An exact fit stops the search. The loop ends when mid meets min or max, which
            // leaves mid at the last count that fitted, or at 0.
            if (w + sw + tw > l) { // makes text longer
                max = mid;
                mid = (max + min) / 2;
            } else if (w + sw + tw < l) { // makes text shorter
                min = mid;
                mid = (max + min) / 2;
            } else
                // success
                break;
        }
        if (mid == 0)
            return text;
        // Head and tail keep the same number of characters, so the ellipsis sits in the middle.
        String cutString = text.substring(0, mid) + "..."
                + text.substring(text.length() - mid, text.length());
        return cutString;
    }
}
