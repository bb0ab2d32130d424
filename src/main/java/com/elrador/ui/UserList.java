package com.elrador.ui;

import com.mellavel.share.User;
import com.elrador.configuration.UserSettings;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;

/**
 * Drop-down list of users matched against typed text. It starts hidden and outside the layout, and
 * forwards its selection events to a single listener.
 */
public class UserList implements SelectionListener {

	private Composite parent;
	private List list;
	/**
	 * Maps each visible row to a position in users. For example, if only users 0 and 2 pass the
	 * filter, this holds [0, 2] and row 1 means users.get(2).
	 */
	private ArrayList<Integer> indexes;
	private java.util.List<User> users;
	private SelectionListener listener;
	private int width;
	private int height;
	
	// Main colors
	private static Color listBackgroundColor;
	
	public UserList(Composite parent) {
		this.parent = parent;
		users = User.getUsers(true);
		
		// Initialize position variables
		width = 200;
		height = 160;
		
		Display display = parent.getDisplay();
		
		// Create main colors
		if (listBackgroundColor == null || listBackgroundColor.isDisposed()) {
			listBackgroundColor = new Color(display, 255, 252, 229);
			if (listBackgroundColor != null)
				ZumoUI.getInstance().registerResource(listBackgroundColor);
		}
		
		indexes = new ArrayList<Integer>();
		
		list = new List(this.parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		list.setBackground(listBackgroundColor);
		list.addSelectionListener(this);

		GridData data = new GridData(GridData.FILL_BOTH);
		// Excluded from the grid layout so it floats over other controls; setPosition places it.
		data.exclude = true;
		list.setLayoutData(data);
		
		list.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				show();
			}

			public void focusLost(FocusEvent e) {
			}
		});
		
		list.setVisible(false);
	}
	
	/**
	 * Add an event listener for the selection change.
	 * 
	 * @param listener
	 *            The SelectionListener is notified if the user chooses another
	 *            e-mail address with the mouse or the ArrowUp/Down key.
	 * 
	 */
	public void addSelectionListener(SelectionListener listener) {
		// Only one listener is kept; a second call replaces the first.
		this.listener = listener;
	}
	
	/**
	 * Move up or down the list.
	 * 
	 * @param up
	 *            false - move down, true - else.
	 * 
	 */
	public void moveSelection(boolean up) {
		Integer index = list.getSelectionIndex();

		// With no selection the index is -1, so moving down picks row 0 and moving up clamps to 0.
		index = index + (up ? -1 : 1);
		if (index < 0)
			index = 0;

		else if (index >= list.getItemCount())
			index = list.getItemCount() - 1;

		list.setSelection(index);
	}

	/**
	 * Fills the list with entries depending on the following parameters.
	 * 
	 * @param match
	 *            A email address is only added in the list if it has this
	 *            pattern.
	 * 
	 * @return Count of filtered email addresses.
	 * 
	 */
	public int filter(String match) {
		
		// Reloads users on every call so that indexes always refer to this fresh list.
		users = User.getUsers();

		list.removeAll();
		indexes.clear();
		
		if (match != null)
			match = match.trim().toLowerCase(Locale.ENGLISH);

		for (int i = 0; i < users.size(); i++) {

			User user = users.get(i);

			// Skip a user only for a non-empty match found in neither the name nor the email.
			// Groups are matched by name alone, and a null or blank match keeps everyone.
			if (match != null
					&& (match.length() > 0 && user.getName().toLowerCase(
							Locale.ENGLISH).indexOf(match) < 0 && (user
							.isGroup() || user.getEmail().toLowerCase(Locale.ENGLISH)
							.indexOf(match) < 0))) {
				continue;
			}

			// Sender should not see his/her own email address in the list
			if (user.getEmail().equals(UserSettings.getEmail())) continue;
			
			indexes.add(i);
			list.add(user.toString());
		}

		// The first row is preselected only while a filter is typed.
		if (match != null && match.length() > 0) {
			list.select(0);
		}

		return indexes.size();
	}

	/**
	 * Is any item on the list selected?
	 * 
	 * @return Return true if any item on the list is selected.
	 */
	public boolean isSelected() {
		// A hidden list reports no selection even if a row is still selected.
		if (list.getVisible() == false)
			return false;
		if (list.getSelectionIndex() > -1)
			return true;
		return false;
	}

	/**
	 * Set location and size of the widget.
	 * 
	 * @param x
	 *            Left top X position on screen.
	 * 
	 * @param y
	 *            Left top Y position on screen.
	 */
	public void setPosition(int x, int y) {
		list.setBounds(x, y, width, height);
	}
	
	/**
	 * Set width of the widget.
	 * 
	 * @param width
	 *            New width of the widget.
	 */
	public void setWidth(int width) {
		this.width = width;
		list.setSize(width, height);
	}
	
	public void show() {
		list.setVisible(true);
		list.getParent().redraw();
	}
	
	public void hide() {
		list.setVisible(false);
		list.getParent().redraw();
	}

	
	public String getCurrentSelection() {
		
		if (!isSelected())
			return null;
		
		// Translate the list row back to its users position.
		int index = indexes.get(list.getSelectionIndex());
		User user = users.get(index);

		// Groups yield their name, other users their email address.
		return user.isGroup() ? user.getName() : user.getEmail();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		if (listener != null)
			listener.widgetDefaultSelected(e);
	}

	public void widgetSelected(SelectionEvent event) {
		if (listener != null)
			listener.widgetSelected(event);
	}
}
