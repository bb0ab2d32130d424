/*
 * Puts an icon in the operating system's tray with a pop-up menu whose entries are created on
 * demand. Each entry is tracked as a TrayAction keyed by SystemTray.MenuItemType. Callers add
 * items, submenus and separators by index, then address entries by type to enable, retitle, mark
 * as default or clear them. Tray images are cached by name, and dispose releases the cached
 * images, the tray item and the menu. When the display offers no tray, the item and the menu stay
 * null, so later menu and tray calls find nothing to change.
 */
package com.elrador.ui;

import com.elrador.app.Application;
import com.elrador.os.Platform;
import com.elrador.swt.SafeListener;
import com.elrador.util.SafeRunnable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class OSTray {
	private TrayItem _trayItem;
	private Menu _trayMenu;

	/**
	 * Image cache by name, filled by getImage and emptied by dispose.
	 */
	private Map<String, Image> images;

	/**
	 * Synchronized set where TrayAction equality is by type, so it holds at most one action per
	 * type.
	 */
	protected Set<TrayAction> actions = Collections.synchronizedSet(new HashSet<TrayAction>());
	protected ZumoUI ui;

	private static Log log = LogFactory.getLog(OSTray.class);

	public OSTray(ZumoUI ui) {
		this.ui = ui;
		constructWidget();
	}

	protected void constructWidget() {
		images = new HashMap<String, Image>();

		final Tray systemTray = ui.getDisplay().getSystemTray();

		// Without a tray, _trayItem and _trayMenu stay null, and later methods check for that.
		if (systemTray == null) {
			log.error("Couldn't get system tray");
			return;
		}

		_trayItem = new TrayItem(systemTray, SWT.NONE);
		_trayMenu = new Menu(ui.getShell(), SWT.POP_UP);

		// On Linux the menu is shown after a 200 delay through ZumoUI.timerExec instead of
		// directly from the event handler.
		SafeListener trayClickListener = new SafeListener() {
			public void safeHandleEvent(Event event) {
				if (Platform.isLinux()) {
					ZumoUI.timerExec(200, new SafeRunnable() {
						public void safeRun() {
							_trayMenu.setVisible(true);
						}
					});
				} else {
					_trayMenu.setVisible(true);
				}
			}
		};

		_trayItem.setVisible(true);
		// MenuDetect, the platform's context-menu gesture, shows the pop-up menu; DefaultSelection
		// calls open on the Application instance.
		_trayItem.addListener(SWT.MenuDetect, trayClickListener);
		_trayItem.addListener(SWT.DefaultSelection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				Application.getInstance().open();
			}
		});
	}

	/**
	 * Creates a push item. A null superMenuType places it in the top-level menu, otherwise it goes
	 * into that type's submenu; a given mnemonic becomes a MOD1 accelerator.
	 */
	public void addMenuItem(final SystemTray.MenuItemType superMenuType, SystemTray.MenuItemType type, String title, Character mnemonic, Runnable action, int index) {
		final TrayAction menuItem = new TrayAction(type, title, action);

		// HashSet.add keeps an existing equal element, so the old action for this type is removed
		// first to make the new one, with its title and runnable, the stored one.
		actions.remove(menuItem);
		actions.add(menuItem);

		menuItem.setMenuItem(createMenuItem(superMenuType, menuItem, mnemonic, index, SWT.PUSH));
	}

	/**
	 * Creates a cascade item with an empty runnable and attaches a new Menu to it; addMenuItem
	 * calls that pass this type as superMenuType put their items into it.
	 */
	public void addSubMenu(SystemTray.MenuItemType superMenuType, SystemTray.MenuItemType type, String title, Character mnemonic, int index) {
		final TrayAction menuItem = new TrayAction(type, title, new Runnable() {
			public void run() {
			}
		});

		actions.add(menuItem);

		MenuItem itemMenu = createMenuItem(superMenuType, menuItem, mnemonic, index, SWT.CASCADE);

		// Null when the parent menu is missing or disposed; the action then stays in the set with
		// no item or submenu.
		if (itemMenu == null) {
			return;
		}

		Menu subMenu = new Menu(itemMenu);
		itemMenu.setMenu(subMenu);

		menuItem.setMenuItem(itemMenu);
		menuItem.setSubMenu(subMenu);
	}

	/**
	 * Disposes the submenu's items but keeps the submenu itself, so new items can be added to it
	 * again.
	 */
	public void clearSubMenu(SystemTray.MenuItemType type) {
		TrayAction action = getActionByType(type);

		if (action == null) {
			return;
		}

		Menu submenu = action.getSubMenu();
		if (submenu == null) {
			return;
		}

		MenuItem[] items = submenu.getItems();

		for (MenuItem item : items) {
			item.dispose();
		}
	}

	/**
	 * Resolves the parent menu, inserts the item at index and wires Selection to the action's
	 * runnable; returns null when there is no usable parent.
	 */
	protected MenuItem createMenuItem(SystemTray.MenuItemType superMenuType, final TrayAction menuItem, Character mnemonic, int index, int swtFlags) {
		Menu parent;

		if (superMenuType == null) {
			parent = _trayMenu;
		} else {
			parent = getActionByType(superMenuType).getSubMenu();
		}

		if (parent == null || parent.isDisposed()) {
			return null;
		}

		MenuItem swtMenuItem = new MenuItem(parent, swtFlags, index);
		swtMenuItem.setText(menuItem.getTitle());

		if (mnemonic != null) {
			// MOD1 is the platform's primary modifier key, such as Ctrl or Command, combined here
			// with the character.
			swtMenuItem.setAccelerator(SWT.MOD1 | mnemonic);
		}

		swtMenuItem.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				menuItem.getRunnable().run();
			}
		});

		return swtMenuItem;
	}

	/**
	 * Does nothing for unknown types or for actions whose item was never created.
	 */
	public void setEnabled(SystemTray.MenuItemType menuItemType, boolean enabled) {
		TrayAction menuItem = getActionByType(menuItemType);

		if (menuItem == null || menuItem.getMenuItem() == null) {
			return;
		}

		menuItem.getMenuItem().setEnabled(enabled);
	}

	public void setDefault(SystemTray.MenuItemType menuItemType) {
		if (_trayMenu == null || _trayMenu.isDisposed()) {
			return;
		}

		TrayAction menuItem = getActionByType(menuItemType);

		if (menuItem == null || menuItem.getMenuItem() == null) {
			return;
		}

		_trayMenu.setDefaultItem(menuItem.getMenuItem());
	}

	/**
	 * Separators are not tracked as actions, so only removeAllItems removes them.
	 */
	public void addSeparator(int index) {
		if (_trayMenu == null || _trayMenu.isDisposed()) {
			return;
		}

		new MenuItem(_trayMenu, SWT.SEPARATOR, index);
	}

	/**
	 * Goes through the cache; a missing or disposed image leaves the current icon unchanged.
	 */
	public void setImage(String imageName) {
		if (_trayItem == null || _trayItem.isDisposed()) {
			return;
		}

		Image image = getImage(imageName);

		if (image == null) {
			return;
		}
		if (image.isDisposed()) {
			return;
		}

		_trayItem.setImage(image);
	}

	public void removeAllItems() {
		if (_trayMenu == null || _trayMenu.isDisposed()) {
			return;
		}

		// References are cleared before the set is emptied and the SWT items disposed, so a
		// TrayAction held elsewhere no longer points at a disposed item.
		for (TrayAction action : actions) {
			action.setMenuItem(null);
		}

		actions.clear();

		MenuItem[] items = _trayMenu.getItems();

		for (MenuItem item : items) {
			item.dispose();
		}
	}

	public void setToolTipText(String toolTip) {
		if (_trayItem == null || _trayItem.isDisposed()) {
			return;
		}

		_trayItem.setToolTipText(toolTip);
	}

	public void setToolTip(ToolTip toolTip) {
		if (_trayItem == null || _trayItem.isDisposed()) {
			return;
		}

		_trayItem.setToolTip(toolTip);
	}

	/**
	 * Looks up the action by type and renames its item.
	 */
	public void setMenuItemTitle(SystemTray.MenuItemType openElrador, String menuItemName) {
		if (_trayItem == null || _trayItem.isDisposed()) {
			return;
		}

		TrayAction action = getActionByType(openElrador);
		if (action == null || action.getMenuItem() == null) {
			return;
		}

		action.getMenuItem().setText(menuItemName);
	}

	/**
	 * Linear scan of the set comparing types with equals; returns the first match, or null.
	 */
	protected TrayAction getActionByType(SystemTray.MenuItemType findType) {
		TrayAction foundAction = null;

		for (TrayAction action : actions) {
			if (action.getType().equals(findType)) {
				foundAction = action;
				break;
			}
		}
		return foundAction;
	}

	/**
	 * On a cache miss the UI is asked for the image; only found images are cached, so a missing
	 * name is looked up and warned about again on each call.
	 */
	protected Image getImage(String image) {
		Image theImage = images.get(image);

		if (theImage == null) {
			theImage = ui.getImage(image);

			if (theImage == null) {
				log.warn("Could not find image " + image);
			} else {
				images.put(image, theImage);
			}
		}

		return theImage;
	}

	public void dispose() {
		// Locks the map itself while disposing and clearing the cached images.
		synchronized (images) {
			for (Image image : images.values()) {
				image.dispose();
			}

			images.clear();
		}

		if (_trayItem != null && !_trayItem.isDisposed()) {
			_trayItem.dispose();
		}

		if (_trayMenu != null && !_trayMenu.isDisposed()) {
			_trayMenu.dispose();
		}
	}

	/**
	 * One menu entry: its type, title and runnable, plus the SWT item and optional submenu created
	 * for it.
	 */
	protected static class TrayAction {
		private String title;
		private Runnable runnable;
		private Menu subMenu;
		private MenuItem menuItem;
		private SystemTray.MenuItemType type;

		public TrayAction(SystemTray.MenuItemType type, String title, Runnable runnable) {
			this.runnable = runnable;
			this.title = title;
			this.type = type;
		}

		public String getTitle() {
			return title;
		}

		public Runnable getRunnable() {
			return runnable;
		}

		public void setMenuItem(MenuItem menuItem) {
			this.menuItem = menuItem;
		}

		public MenuItem getMenuItem() {
			return menuItem;
		}

		public SystemTray.MenuItemType getType() {
			return type;
		}

		public Menu getSubMenu() {
			return subMenu;
		}

		public void setSubMenu(Menu subMenu) {
			this.subMenu = subMenu;
		}

		/**
		 * Two actions are equal when their types are the same instance, whatever their titles or
		 * runnables; hashCode comes from the type to match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TrayAction) {
				return ((TrayAction) obj).getType() == getType();
			}
			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			return getType().hashCode();
		}
	}
}
