/*
 * Builds a fixed informational wizard page: a coloured header line, an explanatory paragraph with
 * the brand name filled in, and a picture, stacked in one centred column. The constructor caches
 * two system fonts from the UI object. Each call to getPageContent creates fresh widgets under the
 * given parent, using those fonts and images looked up through the same UI object. The page has no
 * input fields, so nothing is read back from its widgets.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class AccessInfoPage extends PluggableInfoPage {

    /**
     * Translator shared by every instance; the string constants below are translated once, when
     * the class initializes, so later locale changes do not alter them.
     */
    protected static I18n i18n = I18nFactory.getI18n(
            AccessInfoPage.class, "com.elrador.i18n.Messages");
    
    private static final String HEADER_TEXT = i18n.tr("Have your content everywhere");
    /**
     * The {0} placeholder is replaced by the brand name through the translator's message
     * formatting, so the brand is fixed when the class loads.
     */
    private static final String EXPLAIN_TEXT = i18n.tr(
            "All your files in {0} are accessible from all your computers regardless of how much space it has. " +
            "Now you can bring all your content with you everywhere.", 
            GeneralConfig.getBrandName());

    private static final String HEADER_FONT_COLOR = "0070CD";

    protected Font headerFont;
    protected Font defaultFont;
    protected ZumoUI _ui;

    public AccessInfoPage(ZumoUI ui) {
        super();
        _ui = ui;
        // Sizes 9 and 14 go to the UI's system-font lookup, and the returned fonts are reused by
        // every later call to getPageContent.
        defaultFont = ui.getSystemFontOfSize(9);
        headerFont = ui.getSystemFontOfSize(14);
    }

    @Override
    public String getHeaderText() {
        return i18n.tr("Bring your files everywhere");
    }

    @Override
    public Image getHeaderImage() {
        return _ui.getImage("wizard/drive.png");
    }

    @Override
    public Composite getPageContent(Composite parent, int flags) {
        Image infoImage = _ui.getImage("wizard/access.png");
        
        Composite infoContent = new Composite(parent, flags);
        
        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginWidth = 0;
        contentLayout.marginHeight = 0;
        contentLayout.marginTop = 20;
        infoContent.setLayout(contentLayout);
        
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.verticalAlignment = SWT.FILL;
        // The column is pinned to the picture's pixel width, so the wrapping paragraph below
        // breaks its lines at the image width rather than at the parent's width.
        gridData.widthHint = infoImage.getImageData().width;
        infoContent.setLayoutData(gridData);
        
        // The header is a StyledText made to look like static text. The matching background and
        // selection background hide any selection highlight, the arrow cursor replaces the text
        // cursor, the caret is hidden and editing is turned off.
        final StyledText infoTextHeader = new StyledText(infoContent, SWT.NONE);
        GridData headerDataGrid = new GridData();
        headerDataGrid.grabExcessHorizontalSpace = true;
        headerDataGrid.horizontalAlignment = SWT.FILL;
        infoTextHeader.setLayoutData(headerDataGrid);
        infoTextHeader.setFont(headerFont);
        infoTextHeader.setText(HEADER_TEXT);
        infoTextHeader.setBackground(parent.getBackground());
        infoTextHeader.setForeground(_ui.getColor(HEADER_FONT_COLOR));
        infoTextHeader.setSelectionBackground(parent.getBackground());
        infoTextHeader.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        infoTextHeader.getCaret().setVisible(false);
        infoTextHeader.setEditable(false);
        
        // SWT.WRAP combined with the FILL layout makes the paragraph wrap inside the column width
        // set above.
        Label infoText = new Label(infoContent, SWT.WRAP);
        GridData desrData = new GridData();
        desrData.grabExcessHorizontalSpace = true;
        desrData.horizontalAlignment = SWT.FILL;
        infoText.setLayoutData(desrData);
        infoText.setFont(defaultFont);
        infoText.setText(EXPLAIN_TEXT);

        // Grabbing the excess vertical space and centring places the picture in the middle of
        // whatever height is left below the text.
        Label infoImageLabel = new Label(infoContent, SWT.NONE);
        GridData imageDataGrid = new GridData();
        imageDataGrid.grabExcessHorizontalSpace = true;
        imageDataGrid.horizontalAlignment = GridData.CENTER;
        imageDataGrid.grabExcessVerticalSpace = true;
        imageDataGrid.verticalAlignment = GridData.CENTER;
        infoImageLabel.setLayoutData(imageDataGrid);
        infoImageLabel.setImage(infoImage);

        return infoContent;
    }
}
