/*
 * Builds a one-column About page inside a parent composite: a header with an "About" button, then
 * a centered logo, product name, version, a link to the configured server and the company name,
 * each in its own grid row. The constructor builds every widget at once, getContainer hands the
 * root composite to the console, and dispose releases it after the superclass cleanup.
 */
package com.elrador.ui.console;

import com.elrador.app.Application;
import com.elrador.configuration.whitelabel.ConsoleAboutPageConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.URLHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Displays an about page for console window.
 */
public class AboutConsolePage extends CentralConsolePage
{
    protected static I18n i18n =
      I18nFactory.getI18n(AboutConsolePage.class, "com.elrador.i18n.Messages");

    /**
     * Root of every widget on the page; the console shows it by making it the top control of its
     * stack layout.
     */
    protected Composite container;

    public AboutConsolePage(ZumoUI ui, Composite parent)
    {
        super(ui);
        // Runs after super(ui) so the inherited ui field is set before colors and images are
        // looked up.
        constructWidget(parent);
    }

    @Override
    public Control getContainer()
    {
        return container;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // Skipped when the composite is already gone, for example when its parent was disposed
        // first.
        if (container != null && !container.isDisposed())
            container.dispose();
    }

    protected void constructWidget(Composite parent)
    {
        container = new Composite(parent, SWT.NONE);
        GridLayout grid = new GridLayout();
        grid.numColumns = 1;
        grid.marginWidth = 0;
        grid.marginHeight = 0;
        container.setLayout(grid);
        container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
        // INHERIT_DEFAULT lets the labels below take the container's background.
        container.setBackgroundMode(SWT.INHERIT_DEFAULT);

        // Called before any label is added, so whatever it places in container comes before them
        // in the single-column grid.
        generateHeader(container, 0);
        addHeaderButton(i18n.tr("About"));

        Label image = new Label (container, SWT.CENTER);
        GridData gd = new GridData();
        // The 120-pixel indent pushes the logo well below the header; the name row uses 20 and the
        // rows after it none.
        gd.verticalIndent = 120;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.CENTER;
        image.setLayoutData(gd);
        image.setImage(ui.getImage(ConsoleAboutPageConfig.getLogoImage()));

        Label name = new Label (container, SWT.CENTER);
        gd = new GridData();
        gd.verticalIndent = 20;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.CENTER;
        name.setLayoutData(gd);
        name.setText(ConsoleAboutPageConfig.getName());

        Label version = new Label(container, SWT.CENTER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.CENTER;
        version.setLayoutData(gd);
        // The version is a float, so a version of 3 is shown as "Version 3.0".
        version.setText(i18n.tr("Version {0}",
                            Float.toString(Application.getVersion())));

        Link site = new Link(container, SWT.CENTER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.CENTER;
        site.setLayoutData(gd);
        // The anchor shows the server in an http URL, but the click handler below ignores that
        // text.
        site.setText("<A>http://" + GeneralConfig.getServer() + "/</A>");
        site.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Opens the root path through the helper's login route instead of the displayed
                // address.
                URLHelper.launchPageWithLogin("/");
            }
        });
        
        Label company = new Label(container, SWT.CENTER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.CENTER;
        company.setLayoutData(gd);
        company.setText(GeneralConfig.getCompany());
    }
}
