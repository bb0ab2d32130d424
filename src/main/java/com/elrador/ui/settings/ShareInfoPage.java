/*
 * Builds a settings-wizard information page about sharing. The page supplies its own header text
 * and image for the surrounding frame, and a one-column composite that stacks a styled heading, a
 * wrapping explanation and the share picture. The two fonts are fetched from the UI once per page
 * instance and reused every time the content is built, and the column's width is tied to the share
 * image's width.
 */
package com.elrador.ui.settings;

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

public class ShareInfoPage extends PluggableInfoPage
{
    protected static I18n i18n = I18nFactory.getI18n(ShareInfoPage.class,
            "com.elrador.i18n.Messages");
    /**
     * Both strings are translated once, when the class is initialised, so a locale change
     * afterwards does not alter them.
     */
    private static final String HEADER_TEXT = i18n
            .tr("Sharing is just a right click away");
    private static final String EXPLAIN_TEXT = i18n
            .tr("Get links to your files and online photo albums, collaborate on documents " +
                    "with groups of people, or embed files in your blog.");
    private static final String HEADER_FONT_COLOR = "0070CD";

    protected ZumoUI _ui;

    protected Font defaultFont;
    protected Font headerFont;

    public ShareInfoPage(ZumoUI ui)
    {
        _ui = ui;
        defaultFont = ui.getSystemFontOfSize(9);
        headerFont = ui.getSystemFontOfSize(14);
    }
    
    @Override
    public String getHeaderText()
    {
        // This header text is shown by the frame around the page; the larger heading inside the
        // content uses HEADER_TEXT instead.
        return i18n.tr("Share files easily");
    }

    @Override
    public Image getHeaderImage()
    {
        return _ui.getImage("wizard/drive.png");
    }

    @Override
    public Composite getPageContent(Composite parent, int style)
    {
        Image image = _ui.getImage("wizard/share.png");

        Composite content = new Composite(parent, style);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginTop = 20;
        content.setLayout(layout);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.horizontalAlignment = GridData.CENTER;
        data.verticalAlignment = SWT.FILL;
        // Fixing the width hint to the share image's pixel width makes the wrapping explanation
        // label below wrap at that width rather than growing to its one-line length.
        data.widthHint = image.getImageData().width;
        content.setLayoutData(data);

        // read-only header text in the header font and color
        StyledText headerText = new StyledText(content, SWT.NONE);
        GridData headerTextData = new GridData();
        headerTextData.grabExcessHorizontalSpace = true;
        headerTextData.horizontalAlignment = SWT.FILL;
        headerText.setLayoutData(headerTextData);
        headerText.setFont(headerFont);
        headerText.setText(HEADER_TEXT);
        headerText.setBackground(parent.getBackground());
        headerText.setForeground(_ui.getColor(HEADER_FONT_COLOR));
        // A selection background equal to the parent background, together with the arrow cursor,
        // the hidden caret and the read-only setting, leaves no visible sign of selection or
        // editing, so the widget looks like a label.
        headerText.setSelectionBackground(parent.getBackground());
        headerText.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        headerText.getCaret().setVisible(false);
        headerText.setEditable(false);

        Label explainLabel = new Label(content, SWT.WRAP);
        GridData explainData = new GridData();
        explainData.grabExcessHorizontalSpace = true;
        explainData.horizontalAlignment = SWT.FILL;
        explainLabel.setLayoutData(explainData);
        explainLabel.setFont(defaultFont);
        explainLabel.setText(EXPLAIN_TEXT);

        Label imageLabel = new Label(content, SWT.NONE);
        GridData imageData = new GridData();
        imageData.grabExcessHorizontalSpace = true;
        imageData.horizontalAlignment = GridData.CENTER;
        // Grabbing the spare vertical space and centring places the picture in the middle of
        // whatever height remains below the text.
        imageData.grabExcessVerticalSpace = true;
        imageData.verticalAlignment = GridData.CENTER;

        imageLabel.setLayoutData(imageData);
        imageLabel.setImage(image);
        return content;
    }
}
