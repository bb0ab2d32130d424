package com.elrador.ui.wizard.setup;

import com.elrador.exceptions.SetupClientException;
import com.elrador.ui.ZumoUI;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * This is the base class for all setup wizard pages. It contains basic functionality.
 *
 */
public abstract class SetupPage {
    /**
     * One translator is shared by all pages and reads from the com.elrador.i18n.Messages bundle.
     */
    protected static I18n i18n = I18nFactory.getI18n(SetupPage.class, "com.elrador.i18n.Messages");

    // Reference to the parent (wizard) object
    protected SetupWizard _parent;

    // User interface object
    protected ZumoUI _ui;

    // Reference to the shell object
    protected Shell _shell;

    // List of parameters
    protected Map<String,String> _params;

    /**
     * Override this method if you want to define what happens when the wizard
     * page is shown.
     */
    public void onOpen() {
        // Defaults to nothing happening.
    }

    /**
     * Retrieve the composite widget that represents the content and input
     * elements of the wizard.
     *
     */
    public abstract Composite getPageContent(Composite parent, int style);

    /**
     * Retrieve the text for the header.
     */
    public abstract String getHeaderText();

    /**
     * Constructor for a Setup page.
     *
     * @param wizard
     *      A reference to the base SetupWizard object.
     */
    public SetupPage(SetupWizard wizard) {
        _parent = wizard;
        _ui = ZumoUI.getInstance();
        // The shell is read once here and parents every error dialog this page opens.
        _shell = wizard.getShell();
    }

    /**
     * Called to load the parameters that were supplied to the client.
     *
     * @param params
     *      A map object of parameters to load.
     */
    public void loadParams(Map<String, String> params) {
        // The map is kept by reference, so later changes made by the caller are visible to the
        // page.
        _params = params;
    }

    /**
     * Called to clean up the page.
     */
    public void cleanup() {
        // Defaults to nothing
    }

    /**
     * Retrieve the parent SetupWizard object. Useful for things like
     * retrieving inputted data.
     *
     * @return
     *      A reference to the parent SetupWizard object
     */
    protected SetupWizard getParent() {
        return _parent;
    }

    /**
     * Called during the next process.
     */
    protected void onNext() throws SetupClientException {
        // Defaults to nothing
    }

    /**
     * Call when the user clicks to move to the next page.
     */
    protected void next() {
        try {
            // onNext runs first so a page can check or store its input; a SetupClientException
            // from it skips clientNext, and the wizard stays on this page.
            onNext();
            getParent().clientNext();
        } catch (SetupClientException e) {
            // The exception message is shown to the user as is, so text thrown from onNext or
            // onPrevious should be readable and translated.
            MessageBox dialog =
                    new MessageBox(_shell, SWT.ICON_ERROR | SWT.OK);
            dialog.setText(i18n.tr("Setup error"));
            dialog.setMessage(e.getMessage());
            dialog.open();
        }
    }

    /**
     * Called during the previous process.
     */
    protected void onPrevious() throws SetupClientException {
        // Defaults to nothing
    }

    /**
     * Call when the user clicks to move to the previous page.
     */
    protected void previous() {
        try {
            // Same order as next(): a SetupClientException from onPrevious keeps the wizard on
            // this page instead of going back.
            onPrevious();
            getParent().clientBack();
        } catch (SetupClientException e) {
            MessageBox dialog =
                    new MessageBox(_shell, SWT.ICON_ERROR | SWT.OK);
            dialog.setText(i18n.tr("Setup error"));
            dialog.setMessage(e.getMessage());
            dialog.open();
        }
    }

    //The color used by all header labels in the setup wizard
    protected static final String HEADER_FONT_COLOR = "396699";
}
