/*
 * Builds the wizard's final page as a two-column grid with equal column widths. A colored header
 * and a wrapped brand explanation each span both columns, two links follow side by side, and two
 * screenshots sit side by side below the links. Each link's listener calls
 * URLHelper.launchPageWithLogin with its own path. While building its content, getPageContent also
 * relabels the parent's next button to Finish. apply sets the inherited applyFinished flag and
 * reports to the parent, so getParent() must be set before either method runs.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.URLHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class FinishedInfoPage extends PluggableInfoPage {
    protected static I18n i18n = I18nFactory.getI18n(FinishedInfoPage.class,
            "com.elrador.i18n.Messages");
    private static final String HEADER_TEXT = i18n.tr("Thank you!");
    /**
     * The brand name is inserted once, at class initialization, into every {0} of this sentence.
     */
    private static final String EXPLAIN_TEXT = i18n.tr("You can now start "
            + "using {0}, here are some things you may want to explore.",
            GeneralConfig.getBrandName());

    private static final String HEADER_FONT_COLOR = "0070CD";

    protected ZumoUI _ui;

    protected Font defaultFont;

    protected Font largeFont;

    public FinishedInfoPage(ZumoUI ui) {
        _ui = ui;

        // Both fonts are taken from the ZumoUI when the page is constructed; largeFont is shared
        // by the header and both links.
        defaultFont = ui.getSystemFontOfSize(9);
        largeFont = ui.getSystemFontOfSize(14);
    }

    @Override
    public Image getHeaderImage() {
        return _ui.getImage("wizard/drive.png");
    }

    @Override
    public String getHeaderText() {
        return i18n.tr("Setup finished");
    }

    @Override
    public Composite getPageContent(Composite parent, int style) {
        Composite content = new Composite(parent, SWT.NONE);

        GridData containerData = new GridData();
        containerData.verticalAlignment = SWT.FILL;
        containerData.horizontalAlignment = SWT.FILL;
        containerData.grabExcessHorizontalSpace = true;
        containerData.grabExcessVerticalSpace = true;
        content.setLayoutData(containerData);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 0;
        layout.marginTop = 10;
        layout.marginWidth = 0;
        // Equal column widths keep the two links and the two screenshots on a common center line.
        // Cells fill left to right: header, explanation, then row three holds the two links and
        // row four the two screenshots, so each screenshot lands under the link in the same
        // column.
        layout.makeColumnsEqualWidth = true;
        layout.verticalSpacing = 12;
        content.setLayout(layout);

        // Thank you line
        StyledText thankYouLabel = new StyledText(content, SWT.NONE);
        GridData thankYouLabelData = new GridData();
        thankYouLabelData.grabExcessHorizontalSpace = true;
        thankYouLabelData.horizontalAlignment = SWT.FILL;
        // Spanning both columns gives the header a row of its own; without the span the
        // explanation would take the second cell and push every later widget one cell along.
        thankYouLabelData.horizontalSpan = 2;
        // Added to the layout's marginTop of 10, this starts the header 18 pixels below the top of
        // the composite.
        thankYouLabelData.verticalIndent = 8;
        thankYouLabel.setLayoutData(thankYouLabelData);
        thankYouLabel.setFont(largeFont);
        thankYouLabel.setText(HEADER_TEXT);
        // As on the other info page, matching backgrounds, the arrow cursor, the hidden caret and
        // setEditable(false) make this StyledText behave like a plain label.
        thankYouLabel.setBackground(parent.getBackground());
        thankYouLabel.setForeground(_ui.getColor(HEADER_FONT_COLOR));
        thankYouLabel.setSelectionBackground(parent.getBackground());
        thankYouLabel.setCursor(
                _ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        thankYouLabel.getCaret().setVisible(false);
        thankYouLabel.setEditable(false);

        // Explanatory text
        Label explainLabel = new Label(content, SWT.WRAP);
        GridData explainData = new GridData();
        explainData.grabExcessHorizontalSpace = true;
        explainData.horizontalAlignment = SWT.FILL;
        explainData.horizontalSpan = 2;
        explainLabel.setLayoutData(explainData);
        explainLabel.setFont(defaultFont);
        explainLabel.setText(EXPLAIN_TEXT);

        // Access from browser link
        Link accessLink = new Link(content, SWT.CENTER);
        GridData linkData1 = new GridData();
        linkData1.grabExcessHorizontalSpace = true;
        linkData1.horizontalAlignment = GridData.CENTER;
        accessLink.setLayoutData(linkData1);
        // A Link shows only the part inside the A tags as clickable and raises SWT.Selection when
        // that part is clicked.
        accessLink.setText("<A>" + i18n.tr("Access from browser") + "</A>");
        accessLink.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // The path is relative and is handed to launchPageWithLogin unchanged; the
                // tutorial link below differs only in its path.
                URLHelper.launchPageWithLogin("/files");
            }
        });
        accessLink.setFont(largeFont);

        // Tutorial link
        Link tutorialLink = new Link(content, SWT.CENTER);
        GridData linkData2 = new GridData();
        linkData2.grabExcessHorizontalSpace = true;
        linkData2.horizontalAlignment = GridData.CENTER;
        tutorialLink.setLayoutData(linkData2);
        // The brand name is joined outside the translated string, so translators see only the word
        // Tutorial, and the order stays brand name, space, word in every language.
        tutorialLink.setText("<A>" + GeneralConfig.getBrandName() + " "
                + i18n.tr("Tutorial") + "</A>");
        tutorialLink.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                URLHelper.launchPageWithLogin("/tutorial");
            }
        });
        tutorialLink.setFont(largeFont);

        // Screenshot 1
        Label screenshotLabel1 = new Label(content, SWT.NONE);
        GridData screenshotData1 = new GridData();
        screenshotData1.grabExcessHorizontalSpace = true;
        screenshotData1.horizontalAlignment = GridData.CENTER;
        screenshotLabel1.setLayoutData(screenshotData1);
        screenshotLabel1.setImage(_ui.getImage("wizard/finish_page_1.png"));

        // Screenshot 2
        Label screenshotLabel2 = new Label(content, SWT.NONE);
        GridData screenshotData2 = new GridData();
        screenshotData2.grabExcessHorizontalSpace = true;
        screenshotData2.horizontalAlignment = GridData.CENTER;
        screenshotLabel2.setLayoutData(screenshotData2);
        screenshotLabel2.setImage(_ui.getImage("wizard/finish_page_2.png"));

        // The label change is a side effect of building the content and happens again on each call
        // to getPageContent.
        getParent().setNextText(i18n.tr("Finish"));

        return content;
    }

    @Override
    public void apply() throws SettingsApplyFailedException {
        // The inherited flag is set before the parent is notified, so the parent sees the page as
        // applied when applyFinished runs.
        applyFinished = true;
        getParent().applyFinished();
    }
}
