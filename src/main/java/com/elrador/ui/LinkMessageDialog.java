/*
 * Shows a modal warning box whose message is an SWT Link, runs the supplied Runnable whenever a
 * link in that message is selected, and requests a sync through SyncManager when Ok is pressed.
 * Each call to open builds the whole window again and then blocks in the event loop until the
 * shell is disposed. The shell is disposed either by the Ok button or by closing it from the title
 * bar, and only the Ok path calls forceSync.
 */
package com.elrador.ui;

import com.elrador.sync.SyncManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * A link-enabled message dialog.
 */
public class LinkMessageDialog {
   protected static I18n i18n = I18nFactory.getI18n(UpgradeDialog.class, "com.elrador.i18n.Messages");
   protected ZumoUI ui;
   protected Shell shell;
   protected int style;
   protected String title;
   protected String message;
   protected Runnable onClick;

   public LinkMessageDialog(ZumoUI ui, Runnable onClick) {
      this(ui, "", "", onClick);
   }

   public LinkMessageDialog(ZumoUI ui, String title, String message, Runnable onClick) {
      this.ui = ui;
      this.title = title;
      this.message = message;
      this.onClick = onClick;
   }

   public void open() {  
      shell = new Shell(ui.getShell(), SWT.BORDER | SWT.TITLE | SWT.CLOSE | SWT.ON_TOP | SWT.APPLICATION_MODAL);

      GridLayout layout = new GridLayout();
      layout.marginLeft = 20;
      layout.marginRight = 20;
      layout.marginTop = 10;
      layout.marginBottom = 10;
      layout.verticalSpacing = 16;
      // In the two columns, the icon sits first with the message beside it, and the button panel
      // spans both columns on the row below.
      layout.numColumns = 2;

      shell.setLayout(layout);
      shell.setText(title);
      
      // Add the correct icon
      ZumoUI.addShellIcon(shell);
      
      // Warning icon
      Label imageLabel = new Label(shell, SWT.NONE);
      GridData imageData = new GridData();
      imageData.widthHint = 50;
      imageData.verticalAlignment = GridData.BEGINNING;
      imageData.horizontalAlignment = GridData.CENTER;
      imageLabel.setLayoutData(imageData);
      imageLabel.setImage(ui.getDisplay().getSystemImage(SWT.ICON_WARNING));

      // Message with links
      Link label = new Link(shell, SWT.WRAP);
      GridData labelData = new GridData();
      labelData.widthHint = 300;
      label.setLayoutData(labelData);
      // Link turns anchor tags in the text into clickable links, and every selected link runs the
      // same onClick, whatever its target.
      label.setText(message);
      // Selecting a link does not close the dialog, so onClick may run several times before Ok is
      // pressed.
      label.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
               onClick.run();
            }
         });
      
      // Button panel
      Composite buttonComposite = new Composite(shell, SWT.NONE);
      GridData buttonCompositeData = new GridData();
      buttonCompositeData.horizontalSpan = 2;
      buttonCompositeData.grabExcessHorizontalSpace = true;
      buttonCompositeData.horizontalAlignment = GridData.CENTER;
      buttonComposite.setLayoutData(buttonCompositeData);
      GridLayout buttonGridLayout = new GridLayout();
      // Make all columns of the same with
      buttonGridLayout.makeColumnsEqualWidth = true;
      // A single column holds the only button, and the panel's layout data centers it.
      buttonGridLayout.numColumns = 1;
      buttonGridLayout.marginHeight = 0;
      buttonGridLayout.marginWidth = 0;
      buttonComposite.setLayout(buttonGridLayout);
      
      // Add button
      Button button = new Button(buttonComposite, SWT.PUSH);
      GridData buttonData = new GridData();
      buttonData.horizontalAlignment = GridData.CENTER;
      buttonData.grabExcessHorizontalSpace = true;
      buttonData.widthHint = 80;
      button.setLayoutData(buttonData);
      button.setText(i18n.tr("Ok"));
      
      button.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
               SyncManager.getInstance().forceSync();
               shell.dispose();
            }
         });
      // Pressing Enter activates Ok, so it also forces a sync.
      shell.setDefaultButton(button);
 
      // Center in the parent
      shell.pack();
      ZumoUI.centerShell(shell);

      // Add the notifier icon to the window
      ZumoUI.addShellIcon(shell);

      // Show the window.
      shell.setVisible(true);
      ZumoUI.forceActive(shell);
      final Display disp = shell.getDisplay();
      shell.open();
      // Blocks the caller until the shell is disposed.
      while (!shell.isDisposed()) {
         if (!disp.readAndDispatch()) {
            disp.sleep();
         }
      }
   }
   
   protected void constructWidget() { 
   }
}
