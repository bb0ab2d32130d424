/*
 * Asks the user how to settle a save conflict with a copy someone else changed: overwrite it, save
 * theirs under a new name, or discard local changes. Callers set the file, contributor, machine
 * name, rename and server time through the setters, then call open(). open() builds a 500 x 400
 * shell, runs the event loop until an option button closes it, disposes the images it made, and
 * returns the chosen option. The protected text helpers choose wording by whether the last
 * contributor is this user and whether a name or machine name is known.
 */
package com.elrador.ui;

import com.elrador.file.RemoteFile;
import com.elrador.swt.SafeListener;
import com.elrador.util.FormatHelper;
import com.elrador.util.URLHelper;

import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ConflictResolutionDialog {
  protected static I18n i18n = I18nFactory.getI18n(
      ConflictResolutionDialog.class, "com.elrador.i18n.Messages");
    
  /**
   * The choices open() can return; each is set by one button.
   */
  public static enum ConflictResolutionOption { OVERWRITE, RENAME, DISCARD }

  private final static int SHELL_WIDTH = 500;
  private final static int SHELL_HEIGHT = 400;
  private final static int WARNING_ICON_WIDTH = 32;
  private final static int WARNING_ICON_HEIGHT = 32;
  private final static String DIALOG_TITLE = i18n.tr("File saving conflict");

  protected ZumoUI ui;
  /**
   * Set only by the three option buttons, so it stays null until one is pressed.
   */
  protected ConflictResolutionOption result; 
  
  protected String lastContributor;
  protected RemoteFile file;
  protected String fileRename;
  /**
   * Created in the constructor, so it holds the construction time until setServerLastModified
   * updates this same instance.
   */
  protected Calendar serverLastModified;
  /**
   * Selects the wording throughout. True means the conflicting change came from this user on
   * another computer, which is named by machineName when known.
   */
  protected boolean lastContributorIsMe;
  protected String machineName;

  public ConflictResolutionDialog(ZumoUI ui) {
    this.ui = ui;

    serverLastModified = Calendar.getInstance();
  }

  public ConflictResolutionOption open() {
	final Display display = ui.getDisplay();
    
    // The shell is created on the display, not on a parent shell. Its style has no SWT.CLOSE bit,
    // so the three buttons are how result gets set.
    final Shell shell = new Shell(display, SWT.TITLE|SWT.BORDER|SWT.PRIMARY_MODAL);
    shell.setText(DIALOG_TITLE);
    // A fixed size is used instead of pack(), so the wrapped labels lay out within the 500-pixel
    // width.
    shell.setSize(SHELL_WIDTH, SHELL_HEIGHT);
    shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
    ZumoUI.addShellIcon(shell);

    // set the main shell layout data
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    gridLayout.marginHeight = 10;
    gridLayout.marginWidth = 20;
    gridLayout.verticalSpacing = 14;
    shell.setLayout(gridLayout);
    
    // inner composite for the warning image and text
    final Composite innerComposite = new Composite(shell, SWT.NONE);
    gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    gridLayout.horizontalSpacing = 8;
    innerComposite.setLayout(gridLayout);
    GridData innerGridData = new GridData();
    innerGridData.grabExcessHorizontalSpace = true;
    innerGridData.horizontalAlignment = GridData.FILL;
    innerComposite.setLayoutData(innerGridData);

    // warning icon in the inner composite
    Image warningIcon;
    // The system image is not owned here, so a scaled 32x32 copy is made, and only that copy is
    // disposed after the loop. If there is no system image, the label gets a null image.
    warningIcon = display.getSystemImage(SWT.ICON_WARNING);
    if (warningIcon != null) {
      warningIcon = new Image(display, warningIcon.getImageData().scaledTo(WARNING_ICON_WIDTH, WARNING_ICON_HEIGHT));
    }
    Label warningIconLabel = new Label(innerComposite, SWT.NONE);
    warningIconLabel.setImage(warningIcon);
    
    // warning text in the inner composite
    Label warningText = new Label(innerComposite, SWT.WRAP);
    GridData warningTextGridData = new GridData();
    warningTextGridData.grabExcessHorizontalSpace = true;
    warningTextGridData.horizontalAlignment = GridData.FILL;
    warningTextGridData.grabExcessVerticalSpace = true;
    warningTextGridData.verticalAlignment = GridData.CENTER;
    warningText.setLayoutData(warningTextGridData);
    warningText.setText(getWarningLabelText());

    // file info group
    final Group infoGroup = new Group(shell, SWT.NONE);
    gridLayout = new GridLayout();
    // Three equal columns: the title and the file row each span all three, then the spacer, the
    // modified time and the link take one column each.
    gridLayout.numColumns = 3;
    gridLayout.marginHeight = 10;
    gridLayout.marginWidth = 20;
    gridLayout.makeColumnsEqualWidth = true;
    infoGroup.setLayout(gridLayout);
    GridData infoGridData = new GridData();
    infoGridData.grabExcessHorizontalSpace = true;
    infoGridData.horizontalAlignment = GridData.FILL;
    infoGroup.setLayoutData(infoGridData);
    
    // info group title
    Label infoTitle = new Label(infoGroup, SWT.CENTER);
    infoGridData = new GridData();
    infoGridData.grabExcessHorizontalSpace = true;
    infoGridData.horizontalAlignment = GridData.FILL;
    infoGridData.horizontalSpan = 3;
    infoTitle.setLayoutData(infoGridData);
    infoTitle.setFont(ui.getSystemFontOfSize(10, SWT.BOLD));
    infoTitle.setText(getInfoTitleText());

    // file type icon in the info group
    Image fileIcon = null;
    Program fileProgram;
    // Looks up the extension including the dot, e.g. report.docx gives .docx; a name with no dot
    // looks up the empty string. No program or no image means no icon. file must be set before
    // open(), or getName() throws NullPointerException.
    fileProgram = Program.findProgram(file.getName().lastIndexOf('.') == -1 ? "" : file.getName().substring(file.getName().lastIndexOf('.')));
    if (fileProgram != null) {
      ImageData imageData = fileProgram.getImageData();
      if (imageData != null) fileIcon = new Image(display, imageData);
    }
    final Composite fileComp = new Composite(infoGroup, SWT.NONE);
    gridLayout = new GridLayout();
    // One column when there is no icon, so the name is centered alone; two when the icon comes
    // before it.
    gridLayout.numColumns = (fileIcon == null) ? 1 : 2;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    fileComp.setLayout(gridLayout);
    GridData fileGridData = new GridData();
    fileGridData.horizontalAlignment = GridData.CENTER;
    fileGridData.horizontalSpan = 3;
    fileComp.setLayoutData(fileGridData);
    if (fileIcon != null) new Label(fileComp, SWT.NONE).setImage(fileIcon);
    Label fileName = new Label(fileComp, SWT.NONE);
    fileGridData = new GridData();
    fileGridData.grabExcessHorizontalSpace = true;
    fileGridData.horizontalAlignment = GridData.FILL;
    fileName.setLayoutData(fileGridData);
    fileName.setText(file.getName());
    
    // spacer row
    new Label(infoGroup, SWT.NONE).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // last modified time label in the info group
    Label infoLastModified = new Label(infoGroup, SWT.CENTER);
    infoGridData = new GridData();
    infoGridData.grabExcessHorizontalSpace = true;
    infoGridData.horizontalAlignment = GridData.FILL;
    infoLastModified.setLayoutData(infoGridData);
    // Formats the server time, read back in milliseconds, through FormatHelper.toAgo.
    infoLastModified.setText(i18n.tr("Modified: {0}", FormatHelper.toAgo(getServerLastModified(), 12, 1, true)));
    
    // view change link
    final Link viewChangeLink = new Link(infoGroup, SWT.RIGHT);
    infoGridData = new GridData();
    infoGridData.grabExcessHorizontalSpace = true;
    infoGridData.horizontalAlignment = GridData.END;
    viewChangeLink.setLayoutData(infoGridData);
    viewChangeLink.setText("<A>" + i18n.tr("View Change") + "</A>");
    viewChangeLink.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        // Reads the file field at click time and hands it to URLHelper.viewFile.
        URLHelper.viewFile(getFile());
      }
    });
    
    // question label before the options
    final Label question = new Label(shell, SWT.NONE);
    question.setFont(ui.getSystemFontOfSize(10));
    question.setText(i18n.tr("What would you like to do?"));
    
    // composite for the options
    final Composite optionsComposite = new Composite(shell, SWT.NONE);
    gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    // Each option is one row holding a wrapped description and a 100-pixel button, with rows 30
    // pixels apart.
    gridLayout.verticalSpacing = 30;
    optionsComposite.setLayout(gridLayout);
    GridData optionsCompositeGridData = new GridData();
    optionsCompositeGridData.grabExcessHorizontalSpace = true;
    optionsCompositeGridData.horizontalAlignment = GridData.FILL;
    optionsComposite.setLayoutData(optionsCompositeGridData);
    
    // overwrite option in the options composite
    Label overwriteOptionLabel = new Label(optionsComposite, SWT.WRAP);
    GridData overwriteOptionGridData = new GridData();
    overwriteOptionGridData.grabExcessHorizontalSpace = true;
    overwriteOptionGridData.horizontalAlignment = GridData.FILL;
    overwriteOptionGridData.verticalAlignment = GridData.BEGINNING;
    overwriteOptionLabel.setLayoutData(overwriteOptionGridData);
    overwriteOptionLabel.setText(getOverwriteText());
    final Button overwriteButton = new Button(optionsComposite, SWT.PUSH);
    GridData overwriteButtonGridData = new GridData();
    overwriteButtonGridData.verticalAlignment = GridData.BEGINNING;
    overwriteButtonGridData.widthHint = 100;
    overwriteButton.setLayoutData(overwriteButtonGridData);
    overwriteButton.setText(i18n.tr("Overwrite"));
    overwriteButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        result = ConflictResolutionOption.OVERWRITE;
  	  // close() disposes the shell, which ends the event loop in open() with result already set.
  	  shell.close();
      }
    });
    
    // rename option in the options composite
    Label renameOptionLabel = new Label(optionsComposite, SWT.WRAP);
    GridData renameOptionGridData = new GridData();
    renameOptionGridData.grabExcessHorizontalSpace = true;
    renameOptionGridData.horizontalAlignment = GridData.FILL;
    renameOptionGridData.verticalAlignment = GridData.BEGINNING;
    renameOptionLabel.setLayoutData(renameOptionGridData);
    // The new name is read from setFileRename's value here, so it must be set before open().
    renameOptionLabel.setText(i18n.tr("Save your copy of the file with a new name: {0}", getFileRename()));
    final Button renameButton = new Button(optionsComposite, SWT.PUSH);
    GridData renameButtonGridData = new GridData();
    renameButtonGridData.verticalAlignment = GridData.BEGINNING;
    renameButtonGridData.widthHint = 100;
    renameButton.setLayoutData(renameButtonGridData);
    renameButton.setText(i18n.tr("Rename"));
    renameButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        result = ConflictResolutionOption.RENAME;
  	  shell.close();
      }
    });
    
    // discard option in the options composite
    Label discardOptionLabel = new Label(optionsComposite, SWT.WRAP);
    GridData discardOptionGridData = new GridData();
    discardOptionGridData.grabExcessHorizontalSpace = true;
    discardOptionGridData.horizontalAlignment = GridData.FILL;
    discardOptionGridData.verticalAlignment = GridData.BEGINNING;
    discardOptionLabel.setLayoutData(discardOptionGridData);
    discardOptionLabel.setText(i18n.tr("Discard any changes you have made."));
    final Button discardButton = new Button(optionsComposite, SWT.PUSH);
    GridData discardButtonGridData = new GridData();
    discardButtonGridData.verticalAlignment = GridData.BEGINNING;
    discardButtonGridData.widthHint = 100;
    discardButton.setLayoutData(discardButtonGridData);
    discardButton.setText(i18n.tr("Discard"));
    discardButton.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        result = ConflictResolutionOption.DISCARD;
  	  shell.close();
      }
    });

    ZumoUI.centerShell(shell);
    shell.open();
    ZumoUI.forceActive(shell);
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    
    // Both images were created in this call and are released once the shell and their labels are
    // gone.
    if (warningIcon != null && !warningIcon.isDisposed()) warningIcon.dispose();
    if (fileIcon != null && !fileIcon.isDisposed()) fileIcon.dispose();

    // Returns the field, so the value is the last button pressed on this instance.
    return result;
  }
  
  public void setLastContributor(String lastContributor) {
    this.lastContributor = lastContributor;
  }

  public String getLastContributor() {
    return lastContributor;
  }

  /**
   * Gives a translated "Other" when no contributor is known; otherwise the name followed by 's.
   */
  public String getLastContributorPossessive() {
    return (lastContributor == null) ? i18n.tr("Other") : i18n.tr("{0}'s", lastContributor);
  }

  public void setFileRename(String fileRename) {
    this.fileRename = fileRename;
  }

  public String getFileRename() {
    return fileRename;
  }

  public void setServerLastModified(long serverLastModified) {
    // Takes epoch milliseconds and updates the existing Calendar instead of replacing it.
    this.serverLastModified.setTimeInMillis(serverLastModified);
  }

  public long getServerLastModified() {
    return serverLastModified.getTimeInMillis();
  }

  public void setFile(RemoteFile file) {
    this.file = file;
  }

  public RemoteFile getFile() {
    return file;
  }

  public void setLastContributorIsMe(boolean lastContributorIsMe) {
    this.lastContributorIsMe = lastContributorIsMe;
  }

  public boolean getLastContributorIsMe() {
    return lastContributorIsMe;
  }

  public void setMachineName(String machineName) {
    this.machineName = machineName;
  }

  public String getMachineName() {
    return machineName;
  }

  /**
   * Names the contributor, falling back to "Someone" when none is known, unless the change came
   * from this user's other computer.
   */
  protected String getWarningLabelText() {
    if (lastContributorIsMe) {
      return i18n.tr("You have changed this file on another computer before we could save it back.");
    } else {
      return i18n.tr("{0} has changed this file before we could save it back.", (getLastContributor() == null) ? i18n.tr("Someone") : getLastContributor());
    }
  }

  /**
   * Two flags give four cases. For example, lastContributorIsMe false with a null contributor
   * gives "Conflict with another copy", and true with a machine name gives "Conflict with copy
   * from" that name.
   */
  protected String getInfoTitleText() {
    if (getLastContributorIsMe()) {
      if (getMachineName() == null) {
        return i18n.tr("Conflict with copy from your other computer");
      } else {
        return i18n.tr("Conflict with copy from {0}", getMachineName());
      }
    } else {
      if (getLastContributor() == null) {
        return i18n.tr("Conflict with another copy");
      } else {
        return i18n.tr("Conflict with {0}'s copy", getLastContributor());
      }
    }
  }

  /**
   * Same four cases as the title. Each first sentence ends with a space before the shared note
   * that replaced changes are kept as a previous version.
   */
  protected String getOverwriteText() {
    final String overwriteInfoText = i18n.tr("All changes you replace will be kept in a previous version of this file.");

    if (getLastContributorIsMe()) {
      if (getMachineName() == null) {
        return i18n.tr("Save the copy from this computer and replace the copy from the other computer. ") + overwriteInfoText;
      } else {
        return i18n.tr("Save the copy from this computer and replace the copy from {0}. ", getMachineName()) + overwriteInfoText;
      }
    } else {
      if (getLastContributor() == null) {
        return i18n.tr("Save your copy and replace the other file. ") + overwriteInfoText;
      } else {
        return i18n.tr("Save your copy and replace {0}'s file. ", getLastContributor()) + overwriteInfoText;
      }
    }
  }

}
