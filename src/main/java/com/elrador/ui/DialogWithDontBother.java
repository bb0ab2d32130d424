package com.elrador.ui;

import com.elrador.configuration.UISettings;
import com.elrador.notification.NotificationType;
import com.elrador.swt.SafeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class DialogWithDontBother {
	protected static I18n i18n = I18nFactory.getI18n(
			DialogWithDontBother.class, "com.elrador.i18n.Messages");

	private Shell shell;
	private ZumoUI ui;
	private boolean dontBother;
	private String title;
	private String message;
	private int style;
	private NotificationType type;
	/**
	 * Only a button listener sets this. If the window is closed from its title bar, open returns
	 * whatever value it holds, which is 0 before any button was pressed.
	 */
	private int retVal;
	private Button buttonDontBother;

	protected String okString = i18n.tr("Ok");
	protected String cancelString = i18n.tr("Cancel");
	protected String yesString = i18n.tr("Yes");
	protected String noString = i18n.tr("No");
	protected String retryString = i18n.tr("Retry");
	protected String abortString = i18n.tr("Abort");
	protected String ignoreString = i18n.tr("Ignore");

	public DialogWithDontBother(ZumoUI ui, NotificationType type, int style) {
		this(ui, type, "", "", false, style);
	}

	public DialogWithDontBother(ZumoUI ui, NotificationType type, String title,
			String message, boolean dontBother, int style) {
		this.ui = ui;
		this.dontBother = dontBother;
		this.type = type;
		this.title = title;
		this.message = message;
		this.style = checkStyle(style);
	}

	/**
	 * Check if the style is correct, and if not correct it or add SWT.OK if
	 * needed
	 *
	 * @param style
	 * @return correct style
	 */
	private static int checkStyle(int style) {
		// Only the nine combinations below are accepted. Any other, including one with no button
		// bits, has all button bits cleared and SWT.OK added, while the icon and other bits are
		// kept. Example: SWT.YES | SWT.OK | SWT.ICON_WARNING becomes SWT.OK | SWT.ICON_WARNING.
		int swtAllButtonCodes = SWT.OK | SWT.YES | SWT.NO | SWT.CANCEL
				| SWT.RETRY | SWT.ABORT | SWT.IGNORE;
		int buttonID = style & swtAllButtonCodes;
		if (buttonID == SWT.OK || buttonID == SWT.CANCEL
				|| buttonID == (SWT.OK | SWT.CANCEL)
				|| buttonID == SWT.YES || buttonID == SWT.NO
				|| buttonID == (SWT.YES | SWT.NO)
				|| buttonID == (SWT.YES | SWT.NO | SWT.CANCEL)
				|| buttonID == (SWT.RETRY | SWT.CANCEL)
				|| buttonID == (SWT.ABORT | SWT.RETRY | SWT.IGNORE))
			return style;

		return (style & ~swtAllButtonCodes) | SWT.OK;
	}

	public int open()
	{
		// Read what icon will have finally the message
		int icon = SWT.ICON_ERROR;
		// The icon bits are checked in a fixed order and the last one set wins, so
		// ICON_INFORMATION | ICON_WARNING shows the warning icon; with none set, the error icon is
		// used.
		if ((style & SWT.ICON_INFORMATION) != 0) {
			icon = SWT.ICON_INFORMATION;
		}
		if ((style & SWT.ICON_QUESTION) != 0) {
			icon = SWT.ICON_QUESTION;
		}
		if ((style & SWT.ICON_WARNING) != 0) {
			icon = SWT.ICON_WARNING;
		}
		if ((style & SWT.ICON_WORKING) != 0) {
			icon = SWT.ICON_WORKING;
		}

		// Set buttons
		int numButtons = 1;
		// Accion of button is the swt event code and what to show in the button
 		int[] buttonRetValue = { SWT.OK, SWT.OK, SWT.OK };
		// Each array has one slot per possible button, and slot 0 is the leftmost and default
		// button; slots at or past numButtons are not used to build buttons.
		String[] buttonText = { okString, okString, okString };
		// Any combination without a case here keeps the single OK button from the defaults above.
		switch ((style & (SWT.OK | SWT.YES | SWT.NO | SWT.CANCEL | SWT.RETRY | SWT.ABORT | SWT.IGNORE))) {
		case SWT.YES:
			numButtons = 1;
			buttonRetValue[0] = SWT.YES;
			buttonText[0] = yesString;
			break;
		case SWT.NO:
			numButtons = 1;
			buttonRetValue[0] = SWT.NO;
			buttonText[0] = noString;
			break;
		case SWT.OK:
			numButtons = 1;
			buttonRetValue[0] = SWT.OK;
			buttonText[0] = okString;
			break;
		case SWT.CANCEL:
			numButtons = 1;
			buttonRetValue[0] = SWT.CANCEL;
			buttonText[0] = cancelString;
			break;
		case SWT.YES | SWT.NO:
			numButtons = 2;
			buttonRetValue[0] = SWT.YES;
			buttonText[0] = yesString;
			buttonRetValue[1] = SWT.NO;
			buttonText[1] = noString;
			break;
		case SWT.OK | SWT.CANCEL:
			numButtons = 2;
			buttonRetValue[0] = SWT.OK;
			buttonText[0] = okString;
			buttonRetValue[1] = SWT.CANCEL;
			buttonText[1] = cancelString;
			break;
		case SWT.RETRY | SWT.CANCEL:
			numButtons = 2;
			buttonRetValue[0] = SWT.RETRY;
			buttonText[0] = retryString;
			buttonRetValue[1] = SWT.CANCEL;
			buttonText[1] = cancelString;
			break;
		case SWT.YES | SWT.NO | SWT.CANCEL:
			numButtons = 3;
			buttonRetValue[0] = SWT.YES;
			buttonText[0] = yesString;
			buttonRetValue[1] = SWT.NO;
			buttonText[1] = noString;
			buttonRetValue[2] = SWT.CANCEL;
			buttonText[2] = cancelString;
			break;
		case SWT.ABORT | SWT.RETRY | SWT.IGNORE:
			numButtons = 3;
			buttonRetValue[0] = SWT.ABORT;
			buttonText[0] = abortString;
			buttonRetValue[1] = SWT.RETRY;
			buttonText[1] = retryString;
			buttonRetValue[2] = SWT.IGNORE;
			buttonText[2] = ignoreString;
			break;
		}

		// If we do not have to show it, return the first button as
		// return value
		if (UISettings.getDontBother(type)) {
			// For styles with several buttons, the first code is YES for YES|NO and YES|NO|CANCEL,
			// OK for OK|CANCEL, RETRY for RETRY|CANCEL and ABORT for ABORT|RETRY|IGNORE.
			return buttonRetValue[0];
		}

		// ********************************************************

		GridLayout layout = new GridLayout();
		// Set some conservative margins
		layout.marginLeft = 20;
		layout.marginRight = 20;
		layout.marginTop = 10;
		layout.marginBottom = 10;
		// Add a little more space between the notice and the buttons
		layout.verticalSpacing = 16;

		// In the two columns, the icon spans two rows of the first column, so the message and then
		// the checkbox fill the second column, and the button panel spans both columns below them.
		layout.numColumns = 2;

		shell = new Shell(ui.getShell(), SWT.BORDER | SWT.TITLE | SWT.CLOSE
				| SWT.ON_TOP | SWT.APPLICATION_MODAL);
		shell.setLayout(layout);
		shell.setText(title);

		// Add the notifier icon to the window
		ZumoUI.addShellIcon(shell);

		// Icon
		Label imageLabel = new Label(shell, SWT.NONE);
		GridData imageGridData = new GridData();
		imageGridData.widthHint = 50;
		imageGridData.verticalSpan = 2;
		imageGridData.verticalAlignment = GridData.BEGINNING;
		imageGridData.horizontalAlignment = GridData.CENTER;
		imageLabel.setLayoutData(imageGridData);
		imageLabel.setImage(ui.getDisplay().getSystemImage(icon));

		// Label
		Label label = new Label(shell, SWT.WRAP);
		GridData labelGridData = new GridData();
		labelGridData.grabExcessHorizontalSpace = true;
		labelGridData.widthHint = 300;
		labelGridData.horizontalAlignment = GridData.FILL;
		label.setLayoutData(labelGridData);
		label.setText(message);

		// Press "Don't bother again" button
		buttonDontBother = new Button(shell, SWT.CHECK);
		GridData dontBotherLabelGridData = new GridData();
		dontBotherLabelGridData.horizontalAlignment = GridData.BEGINNING;
		buttonDontBother.setLayoutData(dontBotherLabelGridData);
		buttonDontBother.setText(i18n.tr("Don't show this again"));
		// The stored setting is always false when this point is reached, because a true one
		// returns earlier, so the box starts from the constructor flag instead.
		buttonDontBother.setSelection(dontBother);

		// Button panel
		Composite buttonComposite = new Composite(shell, SWT.NONE);
		GridData buttonCompositeGridData = new GridData();
		buttonCompositeGridData.horizontalSpan = 2;
		buttonCompositeGridData.grabExcessHorizontalSpace = true;
		buttonCompositeGridData.horizontalAlignment = GridData.FILL;
		buttonComposite.setLayoutData(buttonCompositeGridData);
		GridLayout buttonLayoutGridLayout = new GridLayout();
		// Make all columns of the same with
		buttonLayoutGridLayout.makeColumnsEqualWidth = true;
		// One equal-width column per button keeps the buttons in a single evenly spaced row.
		buttonLayoutGridLayout.numColumns = numButtons;
		buttonLayoutGridLayout.marginHeight = 0;
		buttonLayoutGridLayout.marginWidth = 0;
		buttonComposite.setLayout(buttonLayoutGridLayout);
		Button firstButton = null;
		for (int i = 0; i < numButtons; i++) {
			// Add button
			Button button = new Button(buttonComposite, SWT.PUSH);
			GridData buttonGridData = new GridData();
			buttonGridData.horizontalAlignment = GridData.CENTER;
			buttonGridData.grabExcessHorizontalSpace = true;
			buttonGridData.widthHint = 80;
			button.setLayoutData(buttonGridData);
			button.setText(buttonText[i]);
			final int buttonRetVal = buttonRetValue[i];
			button.addListener(SWT.Selection, new SafeListener() {
							// The button action event
							// Set the return value, save the "don't bother button", and
							// close the window
							public void safeHandleEvent(Event e) {
								retVal = buttonRetVal;
								// The checkbox is read before dispose, because a disposed widget
								// can no longer be queried.
								UISettings.setDontBother(type, buttonDontBother
										.getSelection());
								shell.dispose();
							}
						});
			if (i == 0)
				firstButton = button;
		}
		// Enter triggers the first button, the same one whose code is returned when the dialog is
		// suppressed.
		shell.setDefaultButton(firstButton);

		// Center in the parent
		shell.pack();
      ZumoUI.centerShell(shell);

		// Block until the dialog is disposed, then return the value of the
		// pressed button
		shell.open();
		ZumoUI.forceActive(shell);
		Display display = ui.getDisplay();
		// Blocks the caller until a button or the close box disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return retVal;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getStyle() {
		return style;
	}

	public void setNotificationType(NotificationType type) {
		this.type = type;
	}

	public NotificationType getNotificationType() {
		return type;
	}

}
