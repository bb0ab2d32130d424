/*
 * Builds a wizard page that asks whether to add the user's music, with Yes and No radio buttons
 * that both start unselected. onOpen disables the wizard's next button. Each radio's listener
 * records the choice in importSongs and enables next again, so the user cannot go on without
 * answering. apply queues a task through ZumoUI.asyncExec that opens ITunesWizard only when
 * importSongs is true, then reports completion to the parent. save has nothing to store and always
 * returns true.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ITunesWizard;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ItunesImportSettingsPage extends PluggableSettingsPage {
    protected static I18n i18n = I18nFactory.getI18n(ItunesImportSettingsPage.class, 
            "com.elrador.i18n.Messages");  
    
    private static final String HEADER_TEXT
        = i18n.tr("Your {0} contains music from your other computer(s).",
                GeneralConfig.getBrandName());
    
    /**
     * The brand name is filled in once, at class initialization.
     */
    private static final String EXPLAIN_TEXT
        = i18n.tr("We can automatically add all of your music from {0} into "
                    + "iTunes.  All of your music will then be streamed as you "
                    + "play it from iTunes.",
                GeneralConfig.getBrandName());
    
    private static final String QUESTION_TEXT
        = i18n.tr("Would you like to automatically add your music now?");
    
    /**
     * The style ranges set in getPageContent expect the asterisk at index 0 and the note itself
     * from index 2 on, so a translation has to keep that shape for the colors to fall on the right
     * characters.
     */
    private static final String NOTE_TEXT
        = i18n.tr("* Note: only mp3 and aac(m4a,m4p) files will be added");
    
    private static final String ASTERISK_COLOR = "FF7200";
    private static final String NOTE_COLOR = "515151";
    
    private ZumoUI _ui;
    /**
     * Starts false, and the No button sets it back to false, so without a click on Yes no import
     * is started.
     */
    private boolean importSongs;
    
    protected Font headerFont;

    public ItunesImportSettingsPage(ZumoUI ui) {
        _ui = ui;
        importSongs = false;
        
        // Unlike the system fonts the info pages use, this Font is allocated here, so it is handed
        // to _ui.registerResource.
        headerFont = new Font(ui.getDisplay(), "Verdana", 10, SWT.BOLD);
        if (null != headerFont) {
            _ui.registerResource(headerFont);
        }
    }
    
    @Override
    public Composite getPageContent(Composite parent, int style) {
        Composite content = new Composite(parent, style);
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.marginWidth = 0;
        gl.marginHeight = 10;
        content.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        content.setLayoutData(gd);
        
        Label imageLabel = new Label(content, SWT.NONE);
        gd = new GridData();
        // The picture is shifted right by the header image's width; for a header image 64 pixels
        // wide, the music-notes picture starts 64 pixels in.
        gd.horizontalIndent = getHeaderImage().getImageData().width;
        imageLabel.setLayoutData(gd);
        imageLabel.setImage(_ui.getImage("wizard/music_notes.png"));
        
        /*
         * Start Options Composition
         */   
        Composite optionComp = new Composite(content, SWT.NONE);
        gl = new GridLayout();
        gl.numColumns = 1;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.verticalSpacing = 20;
        optionComp.setLayout(gl);
        gd = new GridData();
        gd.horizontalIndent = 30;
        // The option group is indented 30 pixels, and the note label below uses the same value so
        // the two line up.
        gd.verticalIndent = 40;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        optionComp.setLayoutData(gd);
        
        Label headerText = new Label(optionComp, SWT.WRAP);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        headerText.setLayoutData(gd);
        headerText.setText(HEADER_TEXT);
        headerText.setFont(headerFont);
        
        Label explainText = new Label(optionComp, SWT.WRAP);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        explainText.setLayoutData(gd);
        explainText.setText(EXPLAIN_TEXT);
        
        Label questionText = new Label(optionComp, SWT.WRAP);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        questionText.setLayoutData(gd);
        questionText.setText(QUESTION_TEXT);
        
        /*
         * Radio Buttons: 
         *   Yes
         *   No
         */
        
        Button yesOption = new Button(optionComp, SWT.RADIO);
        yesOption.setText(i18n.tr("Yes"));
        // Neither button starts selected, so neither listener has fired; together with onOpen this
        // keeps next disabled until the user clicks one of them.
        yesOption.setSelection(false);
        gd = new GridData();
        gd.horizontalIndent = 10;
        yesOption.setLayoutData(gd);
        yesOption.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                importSongs = true;
                // The wizard is reached through the static SettingsWizard.getWizard() and not
                // through getParent().
                SettingsWizard.getWizard().enableNext(true);
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // Default selection is forwarded, so it records the same choice and enables next
                // just as a normal selection does.
                widgetSelected(e);
            }
        });
        
        Button noOption = new Button(optionComp, SWT.RADIO);
        noOption.setText(i18n.tr("No"));
        noOption.setSelection(false);
        gd = new GridData();
        gd.horizontalIndent = 10;
        noOption.setLayoutData(gd);
        noOption.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                importSongs = false;
                SettingsWizard.getWizard().enableNext(true);
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        
        /*
         * Separator line below the options
         */
        Label spacerText = new Label(optionComp, SWT.SEPARATOR
                | SWT.HORIZONTAL);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        // With the group's verticalSpacing of 20, this leaves 44 pixels above the separator.
        gd.verticalIndent = 24;
        spacerText.setLayoutData(gd);
        
        /*
         * * Note: ...
         */
        StyledText noteLabel = new StyledText(content, SWT.NONE);
        noteLabel.setBackground(parent.getBackground());
        noteLabel.setSelectionBackground(parent.getBackground());
        noteLabel.setCursor(
                _ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        noteLabel.getCaret().setVisible(false);
        gd = new GridData();
        gd.horizontalIndent = 30;
        noteLabel.setLayoutData(gd);
        noteLabel.setText(NOTE_TEXT);
        // Two ranges color the note. Index 0, the asterisk, gets ASTERISK_COLOR, and indices 2
        // through the end get NOTE_COLOR, leaving the space at index 1 unstyled. For a
        // 52-character text the second range covers indices 2 to 51.
        StyleRange styleRange = new StyleRange();
        styleRange.foreground = _ui.getColor(ASTERISK_COLOR);
        styleRange.start = 0;
        styleRange.length = 1;
        noteLabel.setStyleRange(styleRange);
        styleRange = new StyleRange();
        styleRange.foreground = _ui.getColor(NOTE_COLOR);
        styleRange.start = 2;
        // The length is the text length minus the start of 2, so the range ends exactly on the
        // last character; a range that ran past the end would be rejected by setStyleRange.
        styleRange.length = NOTE_TEXT.length() - 2;
        noteLabel.setStyleRange(styleRange);
        noteLabel.setEditable(false);

        return content;
    }

    @Override
    public void onOpen() {
        // Disabling next when the page opens is what forces an answer; the radio listeners are the
        // only code here that enables it again.
        SettingsWizard.getWizard().enableNext(false);
    }
    
    @Override
    public boolean save(boolean validate) throws SettingsValidationException {
        return true;
    }
    
    @Override
    public void apply() throws SettingsApplyFailedException {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                // importSongs is read inside the runnable, so it holds whatever value the field
                // has when the runnable runs.
                if (importSongs) {
                    ITunesWizard.openWizard(ZumoUI.getInstance());
                }
            }
        });
        
        applyFinished = true;
        // apply reports completion right after queuing the task, so the parent is notified
        // whatever the user chose.
        getParent().applyFinished();
    }

    @Override
    public Image getHeaderImage() {
        return _ui.getImage("wizard/zumo_itunes.png");
    }

    @Override
    public String getHeaderText() {
        return i18n.tr("Add music from your {0} to iTunes",
                GeneralConfig.getBrandName());
    }
}
