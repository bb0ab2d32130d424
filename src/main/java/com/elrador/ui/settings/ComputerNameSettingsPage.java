/*
 * Wizard page that asks for a name for this computer and stores it in the application settings.
 * The constructor picks the starting name (the saved setting, else the name from the native
 * helper, else a placeholder prompt) and creates the page fonts. getPageContent builds a header,
 * an example line, a bordered single-line field and a note listing forbidden characters. save
 * reads the field on the UI thread, trims it and passes it to AppSettings, turning any failure
 * into a validation error, while apply only reports completion to the parent.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.AppSettings;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ComputerNameSettingsPage extends PluggableSettingsPage {

    protected static I18n i18n = I18nFactory.getI18n(
            ComputerNameSettingsPage.class, "com.elrador.i18n.Messages");

    private static final int HEADER_FONT_SIZE = 13;
    private static final int SUB_HEADER_FONT_SIZE = 9;
    private static final int INPUT_FONT_SIZE = 13;
    
    /**
     * These strings are translated once, when the class initializes; the restriction text ends
     * with the invalid-character list taken from RemoteFile.
     */
    private static final String HEADER_TEXT =
        i18n.tr("Please give a name to this computer");
    private static final String EXAMPLE_TEXT =
        i18n.tr("example: David Work Laptop.");
    private static final String RESTRICTION_TEXT =
        i18n.tr("You may not use any of the following characters: ") +
        RemoteFile.getInvalidCharsString();
    /**
     * Public so other code can compare against it; the mouse listener below clears the field while
     * it still holds exactly this text.
     */
    public static final String NAME_INPUT_INITIAL_TEXT = i18n.tr("Input name here");
        
    private static final String HEADER_TEXT_COLOR = "0070CD";
    private static final String EXAMPLE_TEXT_COLOR = "000000";
    private static final String RESTRICTION_TEXT_COLOR = "929292";
    private static final String NAME_INPUT_TEXT_COLOR = "676767";

    /**
     * These fonts are static, yet every constructor call creates new ones; each is registered with
     * the UI, and the newest replaces the reference for all instances.
     */
    private static Font headerFont;
    private static Font subHeaderFont;
    private static Font nameInputFont;
    
    protected ZumoUI _ui;
    protected Text _nameInput;
    protected String _name;

    public ComputerNameSettingsPage(ZumoUI ui) {
        super();
        _ui = ui;
        // An empty stored name falls back to the native computer name, and to the placeholder when
        // that is null. A non-empty stored name is read a second time and used.
        _name = AppSettings.getComputerName(false).equals("") ?
                (NativeHelper.getComputerName() != null? NativeHelper.getComputerName() : NAME_INPUT_INITIAL_TEXT) :
                AppSettings.getComputerName(false);
        
        // Verdana is used at fixed point sizes, and each font is handed to the UI's
        // registerResource.
        headerFont = new Font(ui.getDisplay(), "Verdana", HEADER_FONT_SIZE, SWT.NORMAL);
        if (headerFont != null) {
            ui.registerResource(headerFont);
        }

        subHeaderFont = new Font(ui.getDisplay(), "Verdana", SUB_HEADER_FONT_SIZE, SWT.NORMAL);
        if (subHeaderFont != null) {
            ui.registerResource(subHeaderFont);
        }
        
        nameInputFont = new Font(ui.getDisplay(),
                "Verdana", INPUT_FONT_SIZE, SWT.NORMAL);        
        if (nameInputFont != null) {
            ui.registerResource(nameInputFont);
        }
    }

    @Override
    public void apply() throws SettingsApplyFailedException {
        // Nothing is pending, because the name is written in save, so the flag is set and the
        // parent is told at once.
        applyFinished = true;
        getParent().applyFinished();
    }

    @Override
    public String getHeaderText() {
        return i18n.tr("Name this computer");
    }

    @Override
    public Image getHeaderImage() {
        return _ui.getImage("wizard/drive.png");
    }

    @Override
    public Composite getPageContent(Composite parent, int flags) {
        Composite inner = new Composite(parent, flags);
        GridLayout innerLayout = new GridLayout();
        innerLayout.numColumns = 1;
        innerLayout.marginWidth = 0;
        innerLayout.marginRight = 30;
        inner.setLayout(innerLayout);

        GridData innerData = new GridData();
        innerData.grabExcessHorizontalSpace = true;
        innerData.grabExcessVerticalSpace = true;
        innerData.horizontalAlignment = SWT.BEGINNING;
        innerData.verticalAlignment = SWT.BEGINNING;
        // The column is inset by the header image's width and starts 30 pixels down.
        innerData.horizontalIndent = getHeaderImage().getImageData().width;
        innerData.verticalIndent = 30;
        inner.setLayoutData(innerData);

        Label headerLabel = new Label(inner, SWT.WRAP);
        GridData headerData = new GridData();
        headerData.grabExcessHorizontalSpace = true;
        headerData.horizontalAlignment = SWT.FILL;
        headerLabel.setLayoutData(headerData);
        headerLabel.setText(HEADER_TEXT);
        headerLabel.setFont(headerFont);
        headerLabel.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

        Label exampleLabel = new Label(inner, SWT.NONE);
        GridData exampleLabelData = new GridData();
        exampleLabelData.grabExcessHorizontalSpace = true;
        exampleLabelData.horizontalAlignment = SWT.FILL;
        exampleLabelData.verticalIndent = 40;
        exampleLabel.setLayoutData(exampleLabelData);
        exampleLabel.setText(EXAMPLE_TEXT);
        exampleLabel.setFont(subHeaderFont);
        exampleLabel.setForeground(_ui.getColor(EXAMPLE_TEXT_COLOR));
        
        // The text field sits in a white container with a 3-pixel margin; the container's paint
        // listener draws a black rounded border around the field.
        final Composite inputContainer = new Composite(inner, SWT.NONE);
        GridLayout inputLayout = new GridLayout();
        inputLayout.numColumns = 1;
        inputLayout.marginHeight = 3;
        inputLayout.marginWidth = 3;
        inputContainer.setLayout(inputLayout);
        
        GridData ngtnData = new GridData();
        ngtnData.grabExcessHorizontalSpace = true;
        ngtnData.horizontalAlignment = SWT.FILL;
        ngtnData.heightHint = 28;
        ngtnData.verticalIndent = 4;
        inputContainer.setLayoutData(ngtnData);
        inputContainer.setBackground(_ui.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        inputContainer.addListener(SWT.Paint, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                GC gc = event.gc;
                Rectangle rect = inputContainer.getBounds();
                gc.setForeground(_ui.getDisplay().getSystemColor(SWT.COLOR_BLACK));
                // Width minus 1 and height minus 2 keep the outline inside the container; a 200x28
                // container gets a box spanning 0 to 199 across and 0 to 26 down.
                gc.drawRoundRectangle(0, 0, rect.width - 1, rect.height - 2, 2, 2);
            }
        });
        
        _nameInput = new Text(inputContainer, SWT.SINGLE);
        GridData nameInputData = new GridData();
        nameInputData.grabExcessHorizontalSpace = true;
        nameInputData.horizontalAlignment = SWT.FILL;
        nameInputData.heightHint = 20;
        _nameInput.setLayoutData(nameInputData);
        _nameInput.setText(_name);
        _nameInput.setFont(nameInputFont);
        _nameInput.setForeground(_ui.getColor(NAME_INPUT_TEXT_COLOR));
        // Selecting the starting text means that typing replaces it.
        _nameInput.selectAll();
        _nameInput.addListener(SWT.MouseDown, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                synchronized (_nameInput) {
                    // A click clears only the unchanged placeholder; any real name, including one
                    // from the native helper, is kept.
                    if (_nameInput.getText().equals(ComputerNameSettingsPage.NAME_INPUT_INITIAL_TEXT)) {
                        _nameInput.setText("");
                    }
                }
            }
        });        
        
        Label restrictionLabel = new Label(inner, SWT.NONE);
        GridData restrictionData = new GridData();
        restrictionData.grabExcessHorizontalSpace = true;
        restrictionData.horizontalAlignment = SWT.FILL;
        restrictionLabel.setLayoutData(restrictionData);
        restrictionLabel.setText(RESTRICTION_TEXT);
        restrictionLabel.setFont(subHeaderFont);
        restrictionLabel.setForeground(_ui.getColor(RESTRICTION_TEXT_COLOR));
        
        return inner;
    }

    @Override
    public boolean save(boolean finished)
            throws SettingsValidationException {
        
        // syncExec waits until the runnable has run on the UI thread, so _name holds the trimmed
        // field text before it is stored. If the field was never created or has been disposed, the
        // name chosen in the constructor is saved instead.
        ZumoUI.syncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (_nameInput != null && !_nameInput.isDisposed()) {
                    _name = _nameInput.getText();
                    _name = _name.trim();
                }
            }
        });

        // Any exception from setComputerName is rethrown as a validation error carrying its
        // message, so true is returned only when the name was set.
        try {
            AppSettings.setComputerName(_name);

            return true;
        } catch (Exception ex) {
            throw new SettingsValidationException(ex.getMessage());
        }
    }
}
