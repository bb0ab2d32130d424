/*
 * Builds an informational wizard page. The constructor takes two system fonts, of sizes 9 and 14,
 * from the ZumoUI. getPageContent then lays out a one-column composite that holds a colored header
 * line, a wrapping explanation that names the brand, and the drag.png picture. The content's width
 * hint comes from that picture's width, so the explanation wraps to the picture's width and not to
 * the parent's. getHeaderText and getHeaderImage supply the page title and icon required by
 * PluggableInfoPage.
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

public class DragDropInfoPage extends PluggableInfoPage {
    protected static I18n i18n = I18nFactory.getI18n(DragDropInfoPage.class,
            "com.elrador.i18n.Messages");
    private static final String HEADER_TEXT = i18n.tr("Hybrid Cloud Storage");
    /**
     * The brand name is substituted into every {0} once, when the class is initialized, so the
     * static text keeps the name that getBrandName returned at that moment.
     */
    private static final String EXPLAIN_TEXT = i18n.tr("{0} is a special drive on"
            + " your computer that is connected to the internet. You can use {0} just like a normal"
            + " drive. Files you save in {0} are stored securely in the cloud.",
            GeneralConfig.getBrandName());

    private static final String HEADER_FONT_COLOR = "0070CD";

    protected ZumoUI _ui;

    protected Font defaultFont;

    protected Font headerFont;
    
    public DragDropInfoPage(ZumoUI ui) {
        _ui = ui;

        // Both fonts are fetched in the constructor, so the ZumoUI must already be usable when the
        // page is constructed, before getPageContent is ever called.
        defaultFont = ui.getSystemFontOfSize(9);
        headerFont = ui.getSystemFontOfSize(14);
    }

    @Override
    public String getHeaderText() {
        return i18n.tr("Welcome to {0}", GeneralConfig.getBrandName());
    }

    @Override
    public Image getHeaderImage() {
        return _ui.getImage("wizard/drive.png");
    }

    @Override
    public Composite getPageContent(Composite parent, int style) {
        // The picture is loaded first because its width sets the container's width hint below.
        Image bulletImage = _ui.getImage("wizard/drag.png");
        Composite content = new Composite(parent, style);
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.marginTop = 20;
        content.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.CENTER;
        gd.verticalAlignment = SWT.FILL;
        // For example, a picture 400 pixels wide gives the centered column a 400-pixel hint, and
        // the wrapping label that fills it breaks its lines at that width.
        gd.widthHint = bulletImage.getImageData().width;
        content.setLayoutData(gd);

        StyledText headerText = new StyledText(content, SWT.NONE);
        GridData descriptionDisplay = new GridData();
        descriptionDisplay.grabExcessHorizontalSpace = true;
        descriptionDisplay.horizontalAlignment = SWT.FILL;
        headerText.setLayoutData(descriptionDisplay);
        headerText.setFont(headerFont);
        headerText.setText(HEADER_TEXT);
        // These steps make the StyledText act as static text: the background and selection
        // background match the parent so selections don't show, the arrow cursor replaces the text
        // cursor, the caret is hidden, and editing is off.
        headerText.setBackground(parent.getBackground());
        headerText.setForeground(_ui.getColor(HEADER_FONT_COLOR));
        headerText.setSelectionBackground(parent.getBackground());
        headerText.setCursor(
                _ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        headerText.getCaret().setVisible(false);
        headerText.setEditable(false);

        // SWT.WRAP combined with FILL lets the long explanation break across lines inside the
        // column's width.
        Label descriptionText = new Label(content, SWT.WRAP);
        GridData forgotPasswordText = new GridData();
        forgotPasswordText.grabExcessHorizontalSpace = true;
        forgotPasswordText.horizontalAlignment = SWT.FILL;
        descriptionText.setLayoutData(forgotPasswordText);
        descriptionText.setFont(defaultFont);
        descriptionText.setText(EXPLAIN_TEXT);

        Label tutorialLabel = new Label(content, SWT.NONE);
        GridData descriptionDisplay2 = new GridData();
        descriptionDisplay2.grabExcessHorizontalSpace = true;
        descriptionDisplay2.horizontalAlignment = GridData.CENTER;
        // The picture's cell takes the leftover height and is centered in it, so the picture sits
        // midway in whatever space remains below the text.
        descriptionDisplay2.grabExcessVerticalSpace = true;
        descriptionDisplay2.verticalAlignment = GridData.CENTER;
        tutorialLabel.setLayoutData(descriptionDisplay2);
        tutorialLabel.setImage(bulletImage);

        return content;
    }
}
