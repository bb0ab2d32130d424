/*
 * Builds and drives one shared modal settings and sign-in wizard, choosing its pages from the
 * user's sign-in state and from per-user flags that record whether the wizard and the media-mover
 * steps have run. Callers get the instance through getWizard. show or showMedia then build the
 * pages and open the wizard on the UI thread through ZumoUI.asyncExec. Navigation is gated by
 * _isCurrentlySaving: nextAllowed and previousAllowed set it and ask the current page to save, and
 * saveFinished clears it. On finish, each page's apply and cleanup are queued on a single-thread
 * executor, and applyFinished disposes the shell once every page reports its apply finished.
 */
package com.elrador.ui.settings;

import com.elrador.app.Application;
import com.elrador.app.component.StartupComponent;
import com.elrador.app.component.ThirdParty;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.programs.MediaProgram;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.wizard.Wizard;
import com.elrador.ui.wizard.WizardPage;
import com.elrador.util.SafeRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Settings/sign-in wizard dialog.
 * 
 * This class is singleton.
 * 
 */
public class SettingsWizard extends Wizard implements PluggableSettingsContainer, StartupComponent {
	
    protected static I18n i18n = I18nFactory.getI18n(SettingsWizard.class, "com.elrador.i18n.Messages");

    /**
     * The shared instance, replaced by getWizard whenever it is null or its shell has been
     * disposed, so a closed wizard is rebuilt fresh on the next request.
     */
    protected static SettingsWizard _instance;
    
    /**
     * Single-thread executor, so pages are applied one at a time in page order; it is shut down
     * when an apply fails or when every page has finished applying.
     */
    protected ExecutorService exec;
    
    /**
     * Set before a page save begins and cleared by saveFinished or by a validation error; while it
     * is true, both previous and next navigation are refused.
     */
    protected boolean _isCurrentlySaving;

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized SettingsWizard getWizard() {
	    if (!SettingsWizard.exists()) {
	        _instance = new SettingsWizard();
	    }
	    return _instance;
    }
    
    public Shell getShell() {
    	return _shell;
    }
    
    protected SettingsWizard() {
    	super(ZumoUI.getInstance(), 
              SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        
       _shell.setSize(600, 455);

       _shell.setText(i18n.tr("Welcome to {0}", GeneralConfig.getBrandName()));
       
       exec = Executors.newSingleThreadExecutor();
       
       _isCurrentlySaving = false;

       // if running as an affiliate application, shut it down too if the wizard is closed
       if (ThirdParty.isAffiliate()) {
           _shell.addListener(SWT.Close, new SafeListener() {
               public void safeHandleEvent(Event e) 
               {
                   Application.getInstance().shutdown();
               }
           });
       }
       
       _headerFont = new Font(_ui.getDisplay(), "Verdana", 10, SWT.BOLD);
       if (_headerFont != null) {
    	   _ui.registerResource(_headerFont);
       }
    }
    
    /**
     * Unregisters itself from the application's startup components, then queues show on the UI
     * thread instead of opening the wizard directly.
     */
    public void startup() {
        Application.getInstance().removeStartupComponent(this);
        ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun() {
                SettingsWizard.this.show();
            }
        });
    }

    /**
     * True when any one of three holds: not authenticated, wizard not yet run for the current
     * email, or media mover not yet run for that email; show tests the same conditions in the same
     * order to pick pages.
     */
    public static boolean shouldShow() {
    	return !Authentication.getInstance().isAuthenticated() ||
    	       !UISettings.getWizardRun(UserSettings.getEmail()) ||
    	       !UISettings.getMediaMoverRun(UserSettings.getEmail());
    }
    
    /**
     * Unlike show, this skips shouldShow and builds only the media-mover pages; the isOpen check
     * happens before queuing, while clearing and adding pages happen later on the UI thread.
     */
    public synchronized void showMedia() {
    	if (isOpen()) { return; }

	    ZumoUI.asyncExec(new SafeRunnable() {
	        public void safeRun() {
	            // Reset all pages
	            _pages.clear();
	            addMediaMoverComponents();
	            
	            // Open up the wizard
	            SettingsWizard.this.open();
	        }
	    });
    }
    /**
     * show configuration wizard
     * 
     */
    public synchronized void show() {
        // Do nothing if the wizard is already open
        if (isOpen()) {
            return;
        }

        // If we don't need to show the wizard then don't...
        if (!shouldShow()) { 
        	return; 
        }

	    ZumoUI.asyncExec(new SafeRunnable() {
	        public void safeRun() {
	    		ZumoUI ui = ZumoUI.getInstance();
	
	    		// Reset all pages
	    		_pages.clear();
	
	            // Branch order decides the page set: unauthenticated users get only sign-in pages,
	            // an authenticated user who has not run the wizard gets the full set, and
	            // otherwise only the media-mover pages are added.
	            if (!Authentication.getInstance().isAuthenticated()) {
	                // Show only info, login and signup pages of the wizard
	            	if (ThirdParty.isAffiliate()) {
	            		addTutorialComponents();
	            	}
	                // When the ping reports failure, a proxy settings page is placed before
	                // sign-in.
	                if (!ServerAPI.getInstance().pingNoThrow()) {
	                    SettingsWizard.this.addPage(new ProxySettingsPage(ui));
	                }
	                SettingsWizard.this.addPage(new SigninSettingsPage(ui));
	                SettingsWizard.this.addPage(new SignupSettingsPage(ui));
	            } else if (!UISettings.getWizardRun(UserSettings.getEmail())){
	            	// Show all of the wizard components
	            	// if it hasn't been run yet.
	                SettingsWizard.this.addComponents();
	            }
	            else if (!UISettings.getMediaMoverRun(UserSettings.getEmail())) {
	            	SettingsWizard.this.addMediaMoverComponents();
	            }
	
	    		// Open up the wizard
	    		SettingsWizard.this.open();
	        }
	    });
    }

    /**
     * Add all of the normal wizard components
     */
    public void addComponents() {
		// Resulting order is tutorial pages for non-affiliates, computer name, media-mover pages,
		// billing if a subscription is needed, iTunes import if the user has audio and iTunes is
		// installed, and the finished page last.
		ZumoUI ui = ZumoUI.getInstance();

		// Affiliates get the tutorial pages before signing in instead
		if (!ThirdParty.isAffiliate()) {
			addTutorialComponents();
		}

        SettingsWizard.this.addPage(new ComputerNameSettingsPage(ui));
        
        // If folder linking is enabled, show it!
        addMediaMoverComponents();
        
        // Only show billing to users who need to subscribe
        if (UserSettings.needsToSubscribe()) {
        	SettingsWizard.this.addPage(new BillingSettingsPage(ui));
        }
        
        // Request iTunes import
        if (MiscSettings.getHasAudio(UserSettings.getEmail()) &&
        	MediaProgram.isInstalled(MediaProgram.Type.iTunes)) {
        	SettingsWizard.this.addPage(new ItunesImportSettingsPage(ui));
        }
        
        SettingsWizard.this.addPage(new FinishedInfoPage(ui));
    }
    
    public void addTutorialComponents() {
		ZumoUI ui = ZumoUI.getInstance();
		
		addPage(new DragDropInfoPage(ui));
    	
		// The access and share info pages are added only when MiscSettings reports no other
		// desktop.
		if (!MiscSettings.hasOtherDesktop()) {
			addPage(new AccessInfoPage(ui));
			addPage(new ShareInfoPage(ui));
		}
    }
    
    public void addMediaMoverComponents() {
        if (AppSettings.isFolderLinkingEnabled()) {
            ZumoUI ui = ZumoUI.getInstance();
            if (MediaProgram.areAnyMediaInstalled()) {
            	SettingsWizard.this.addPage(new MediaIntegrationPage(ui));
            }
            // The scan is started when the page is built, before the wizard opens.
            MediaMoverSettingsPage page = new MediaMoverSettingsPage(ui, getShell());
            page.startScan();
            SettingsWizard.this.addPage(page);
            // The media mover is flagged as run as soon as its pages are added, not when the user
            // completes them, so shouldShow stops requiring it once it has been offered.
            UISettings.setMediaMoverRun(UserSettings.getEmail());
        }
    }
    
    /**
     * Returns early unless every page's isApplyFinished is true, so only the call that sees all
     * pages done shuts the executor down; syncExec runs the shell disposal on the UI thread and
     * blocks the caller until it is done.
     */
    public void applyFinished() {
    	for(WizardPage page : _pages ){
    		if (!((PluggableSettingsPage)page).isApplyFinished())
    			return;
    	}
        exec.shutdownNow();
    	ZumoUI.syncExec(new SafeRunnable() {
    		public void safeRun(){
    			_shell.dispose();
    		}	
    	});
    }

    protected boolean previousAllowed() {
        if (_isCurrentlySaving) {
            return false;
        }
        
        // The flag is set before saving so a second click during a pending save is rejected.
        _isCurrentlySaving = true;
        return saveCurrentPage(false);
    }

    protected boolean nextAllowed() {
        if (_isCurrentlySaving) {
            return false;
        }

        _isCurrentlySaving = true;
        return saveCurrentPage(true);
    }
    
    private boolean saveCurrentPage(boolean next) {
        try {
        	PluggableSettingsPage page = (PluggableSettingsPage) _pages.get(_currentPageIndex);
        	// The flag is passed through as the navigation direction. A false result starts the
        	// spinner and blocks navigation, and _isCurrentlySaving stays set until saveFinished
        	// clears it.
        	boolean saved = page.save(next);
        	if (!saved) {
        		startSpinner();
        	}
            return saved;
        }
        catch (SettingsValidationException e) {
    		// Cleared here because the failed save leaves nothing pending, so the user can correct
    		// the input and try again.
    		_isCurrentlySaving = false;
    		
        	MessageBox box = new MessageBox(_shell, SWT.ICON_ERROR | SWT.OK);
        	box.setText(i18n.tr("Settings error"));
        	box.setMessage(e.getMessage());
        	box.open();
        	
    		// Don't let them navigate after an exception was thrown
    		return false;
        }
    }
    
    public boolean isCurrentlySaving() {
    	return _isCurrentlySaving;
    }
    
    public void saveFinished() {
    	// Must stop the spinner first in case 
    	// saveFinished was invoked by a background thread.
    	ZumoUI.syncExec(new SafeRunnable() {
    		public void safeRun() {
    	    	SettingsWizard.this.stopSpinner();
    		}
    	});
    	
    	// The parent's saveFinished runs before the flag is cleared, so navigation stays blocked
    	// until it returns.
    	super.saveFinished();    	
    	_isCurrentlySaving = false;
    }

    protected void finishWizard() {
    	// Pages are queued in order, each running apply and then cleanup. On failure, an error box
    	// on the UI thread re-enables the buttons and refreshes the current page, and shutdownNow
    	// stops the pages still queued. The completion event and the wizard-run flag below are set
    	// right after queuing, without waiting for any apply.
    	for(final WizardPage wp : _pages ){
    		exec.submit(new SafeRunnable() {
    			public void safeRun() {
    				PluggableSettingsPage page = (PluggableSettingsPage)wp;
    				try {
    					page.apply();
            			page.cleanup();
    				} catch (SettingsApplyFailedException e) {
                    	ZumoUI.asyncExec(new SafeRunnable() {
                            public void safeRun() {
                            	MessageBox box = new MessageBox(ZumoUI.getInstance().getShell(), SWT.ICON_ERROR | SWT.OK);
                            	box.setText(i18n.tr("Could not finish wizard"));
                            	box.setMessage(i18n.tr("An error occurred while trying to apply the wizard settings: ") + e.getMessage());
                            	box.open();
                            	_previous.setEnabled(true);
                            	_next.setEnabled(true);
                            	updateCurrentPage();
                            }
                        });
                        exec.shutdownNow();
                    	return;
    				}
    			};    			
    		});
    	}

    	// Notify listeners that the wizard has completed
    	Application.getInstance().dispatchEvent(Application.Event.WIZARD_COMPLETED);

    	// Flag it as being run for this user
    	UISettings.setWizardRun(UserSettings.getEmail());
    	
    	super.finishWizard();
    }
	
	protected Image getHeaderImage() {
		return _ui.getImage("wizard/small_top_gradient.png");
	}

	protected int getHeaderHeight() {
		// The header height is the pixel height of the header image.
		return getHeaderImage().getImageData().height;
	}
	
	// START Singleton methods/fields
	
    protected static boolean exists() {
	    // False if no instance was ever created or if its shell has been disposed.
	    return _instance != null && !_instance.getShell().isDisposed();    
    }
    
    protected static boolean isOpen() {
        // Also requires the shell to be visible, so a wizard that has been built but not yet
        // opened does not count as open.
        return exists() && _instance.getShell().isVisible();    
    }
	
	// END Singleton methods/fields
}
