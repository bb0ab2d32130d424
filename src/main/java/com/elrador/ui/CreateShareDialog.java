/*
 * Builds and runs a modal dialog for sharing a remote file, with a recipients field and its
 * suggestion list, a subject, a message and a privilege choice. Each edit of the recipients field
 * calls processText, which takes the fragment after the last comma or semicolon before the caret,
 * filters userList with it and places the list under the field; choosing an entry calls insertText
 * to replace that fragment. The Share button runs createShare, which maps the chosen combo text
 * back to a share level, stores it as the default privilege when it changed, and passes the field
 * texts to Share.createUserShares. The constructor builds every widget, so open can be called
 * right after it, and open blocks in the event loop until the shell is disposed.
 */
package com.elrador.ui;

import com.mellavel.share.Share;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.ShareSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.swt.SafeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class CreateShareDialog {

	protected static I18n i18n = I18nFactory.getI18n(CreateShareDialog.class,"com.elrador.i18n.Messages");
	private Shell shell;
	private ZumoUI ui;
	private RemoteFile file;
	private Composite sendGroup;

	private UserList userList;
	private Text userText;
	private Text subjectText;
	private Text message;
	/**
	 * Items are the descriptions from Share.getAvailableLevels(file) in that order, and
	 * createShare maps the selected text back to a level by the same description match.
	 */
	private Combo permission;

	public CreateShareDialog(ZumoUI ui, RemoteFile file) {
		this.file = file;
		this.ui = ui;
		constructWidget();
	}

	public void open() {
		shell.open();
		shell.setVisible(true);

		// Set shell title to brand name - Share - file name
		String title =
			i18n.tr("{0} - Share - {1}", GeneralConfig.getBrandName(), file.getName());
		// Replaces the shorter title that was set while the widgets were built.
		shell.setText(title);

		ZumoUI.addShellIcon(shell);
		ZumoUI.forceActive(shell);

		// Running the event loop here means open returns only after createShare or the close box
		// disposes the shell.
		Display disp = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!disp.readAndDispatch()) {
				disp.sleep();
			}
		}
	}

	private void constructWidget() {
		shell = new Shell(ui.getShell(), SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.ON_TOP | SWT.APPLICATION_MODAL);
		shell.addListener(SWT.Traverse,
			new SafeListener() {
				public void safeHandleEvent(Event event) {
					// Escape is cancelled so it does not close the dialog; it only hides the
					// suggestion list.
					if (event.detail == SWT.TRAVERSE_ESCAPE) {
						event.doit = false;
						userList.hide();
					}
				}
			});

		shell.setText( i18n.tr("Share {0}", file.getName())  );
		shell.setMinimumSize(350, 100);
		shell.setSize(350, 100);

		GridLayout layout = new GridLayout();
		shell.setLayout(layout);

		createSendGroup(shell);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalAlignment = SWT.CENTER;

		// Add the button panel
		Composite buttonPanel = new Composite(shell, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 1;
		buttonPanel.setLayoutData(data);
		buttonPanel.setLayout(buttonLayout);

		Button btn = new Button(buttonPanel, SWT.PUSH);
		btn.setText(i18n.tr("Share"));
		btn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		btn.addListener(SWT.Selection, new SafeListener() {
			public void safeHandleEvent(Event e) {
				createShare();
			}
		});

		shell.pack();
		ZumoUI.centerShell(shell);
	}

	private void createSendGroup(Composite parent) {
		// add to-be-text and associated list of people
		GridData g = new GridData(GridData.FILL_HORIZONTAL);
		sendGroup = new Composite(parent, SWT.NONE);
		sendGroup.setLayoutData(g);
		GridLayout l = new GridLayout();
		l.numColumns = 2;
		sendGroup.setLayout(l);

		// Recipients label
		Label sLabel = new Label(sendGroup, SWT.LEFT | SWT.HORIZONTAL);
		sLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		sLabel.setText(i18n.tr("To:"));

		userText = new Text(sendGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		GridData uData = new GridData(GridData.FILL_HORIZONTAL);
		uData.heightHint = 30;
		userText.setLayoutData(uData);
		userText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				processText();
			}
		});

		userList = new UserList(sendGroup);
		userList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				insertText(userList.getCurrentSelection());
			}

			public void widgetSelected(SelectionEvent e) {
				insertText(userList.getCurrentSelection());
			}
		});
		userText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				switch(e.keyCode) {
					// Tab accepts the highlighted suggestion. Without one, it hides the list and
					// jumps to the subject field. Setting doit to false keeps the tab character
					// out of the text.
					case SWT.TAB:
						if (userList.isSelected()) {
							insertText(userList.getCurrentSelection());
						} else {
							userList.hide();
							subjectText.setFocus();
						}
						e.doit = false;
						break;
					// Enter is swallowed only when a suggestion is highlighted; otherwise it goes
					// through and adds a line break to the multi-line field.
					case SWT.CR:
						if (userList.isSelected()) {
							insertText(userList.getCurrentSelection());
							e.doit = false;
						}
						break;
					// The arrow keys move the highlight in the list, upward when the flag is true,
					// and are swallowed so the caret does not move.
					case SWT.ARROW_UP:
					case SWT.ARROW_DOWN:
						userList.moveSelection(
							(e.keyCode == SWT.ARROW_UP)
						);
						e.doit = false;
						break;
				}
			}
			public void keyReleased(KeyEvent e) {}
		});
		// Hiding the list on focus loss keeps it from lingering over the other fields.
		userText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) { }

			public void focusLost(FocusEvent e) {
				userList.hide();
			}
		});
		// With the field still empty, this hides the list at startup.
		processText();

		Label subjectLabel = new Label(sendGroup, SWT.NONE);
		subjectLabel.setText(i18n.tr("Subject:"));
		subjectLabel.setLayoutData(
			new GridData(GridData.HORIZONTAL_ALIGN_END));

		subjectText = new Text(sendGroup, SWT.BORDER);
		subjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Message label and text fields
		Label mLabel = new Label(sendGroup, SWT.NONE);
		mLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
		mLabel.setText(i18n.tr("Message:"));

		message = new Text(sendGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		GridData messageData = new GridData(GridData.FILL_HORIZONTAL);
		messageData.heightHint = 35;
		message.setLayoutData(messageData);
		// A tab in the multi-line message would insert a tab character, so focus is moved to the
		// privilege combo instead.
		message.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					switch(e.keyCode) {
						case SWT.TAB: {
							permission.setFocus();
							e.doit = false;
							break;
						}
					}
				}

				public void keyReleased(KeyEvent e) {}
			});

		Label permissionElement = new Label(sendGroup, SWT.NONE);
		permissionElement.setText(i18n.tr("Privilege:"));
		permissionElement.setLayoutData(
			new GridData(GridData.HORIZONTAL_ALIGN_END));

		permission = new Combo(sendGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		permission.setToolTipText(i18n.tr("Privilege of the share"));
		for (Share.Level level : Share.getAvailableLevels(file)) {
			permission.add(level.getDescription());
		}
		permission.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Loop over the elements and select the one that is set
		// in the user preferences
		String shortPermission = Share.getDescriptionByNumber(ShareSettings.getDefaultPermission());

		// Selects the item whose text matches the stored default privilege description; if several
		// matched, the last one would stay selected.
		int index = 0;
		String[] elements = permission.getItems();
		for (String  el : elements ) {
			if (el.equals(shortPermission)) {
				permission.select(index);
			}
			index++;
		}
		// Falls back to the first level when the stored default is not among the levels available
		// for this file.
		if (permission.getSelectionIndex() == -1 && permission.getItemCount() > 0) {
			permission.select(0);
		}

		sendGroup.layout();
	}

	/**
	 * Shows the list only when the current fragment is non-empty and filter reports at least one
	 * match. The userText bounds are relative to sendGroup, the composite the list was created in,
	 * so the list sits just below the field and takes its width.
	 */
	private void processText() {
		if (getLastInput().length() > 0 &&
			userList.filter(getLastInput()) > 0) {
			Rectangle r = userText.getBounds();
			userList.setWidth(r.width);
			userList.setPosition(
				r.x,
				r.y + r.height
			);
			userList.show();
		} else {
			userList.hide();
		}
	}

	private void insertText(String name) {
		// If the user has already selected the name in the userText don't issue it again!
		if ( isUnique(name))
		{
			String lastInput = getLastInput();
			int caret = userText.getCaretPosition();
			// Selects the typed fragment so that insert replaces it. Example: with text "alice,
			// bo" and the caret at 9, lastInput is "bo", so the range 7 to 9 is replaced by "bob,
			// ".
			userText.setSelection(caret - lastInput.length(), caret);

			String text = name + ", ";
			userText.insert(text);

			// In the example, the caret goes to 7 + 5 = 12, just after the inserted separator. A
			// name that is already present is not inserted, but focus still returns to the field.
			userText.setSelection(caret - lastInput.length() + text.length());
		}
		userText.setFocus();
	}

	private boolean isUnique(String name)
	{
		// Splits on a comma plus any following whitespace and compares trimmed entries, so "alice,
		// bob, " yields alice and bob; names separated by semicolons stay in one entry and are not
		// matched on their own.
		String[] stringList = userText.getText().split("\\,\\s*");
		for (String text : stringList)
		{
			if (text.trim().equals(name.trim()))
				return false;
		}
		return true;
	}

	private String getLastInput() {
		int caret = userText.getCaretPosition();
		String textBeforeCaret = userText.getText().substring(0, caret);
		// Example: with text "alice, bo" and the caret at 9, the last comma is at 5, so the
		// fragment starts at 6 and " bo" trims to "bo". With no separator, the fragment starts at
		// 0.
		int spaceCaret = Math.max(
			textBeforeCaret.lastIndexOf(';'),
			textBeforeCaret.lastIndexOf(',')
		);
		if (spaceCaret == -1) {
			spaceCaret = 0;
		} else {
			spaceCaret += 1;
		}

		// With the caret at position 0, the text before it is empty and so is the result.
		if (textBeforeCaret.length() == 0)
		{
			return "";
		}

		return textBeforeCaret.substring(spaceCaret,
			textBeforeCaret.length()).trim();
	}

	private void createShare() {
		// An empty recipients field skips share creation and only closes the dialog.
		if (userText.getText().length() > 0 ) {
			int permissionIndex = permission.getSelectionIndex();

			// Store the chosen privilege as the new default permission setting
			int privilege = ShareSettings.getDefaultPermission();
			String e = permission.getItem(permissionIndex);

			// The privilege starts at the stored default, so it stays there when no level
			// description equals the selected text.
			for (Share.Level level : Share.getAvailableLevels(file)) {
				if ( level.getDescription().equals(e)) {
					privilege = level.getNumber();
					break;
				}
			}

			// Settings are written only when the privilege differs from the stored default, so
			// sharing with an unchanged choice does not save them.
			if (privilege != ShareSettings.getDefaultPermission()) {
				ShareSettings.setDefaultPermission(
					privilege
				);
				AppSettings.save();
			}

			// Create the share
			Share.createUserShares(
				file, userText.getText(), privilege,
				false, true,
				subjectText.getText(), message.getText()
			);


		}
		// Closing disposes the shell, which ends the loop in open.
		shell.close();
	}

}
