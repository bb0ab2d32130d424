/*
 * Imports songs into iTunes on a background thread while a progress bar shows the count. onOpen
 * disables navigation and starts the thread. autoImport imports all songs or only new ones,
 * depending on _importAll. On Windows it then quits iTunes and signals completion through the
 * dispatcher. The listener added in getPageContent turns dispatcher events into widget updates
 * queued with asyncExec. The wizard moves on by itself only when the import was not cancelled, and
 * cancel forwards to the importer the thread created.
 */
package com.elrador.ui.iTunes;

import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.ITunesImportConfig;
import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressListener;
import com.elrador.os.Platform;
import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunesImportMusicPage extends ITunesWizardPage {

  protected ZumoUI _ui;
  protected static I18n i18n = I18nFactory.getI18n(ITunesImportMusicPage.class, "com.elrador.i18n.Messages");
  
  /**
   * Created in the constructor and shared by two sides: the import thread dispatches events, and
   * the listener from getPageContent receives them.
   */
  protected ImportProgressDispatcher _ipd;
  
  // SWT stuff
  protected Label progressText;
  protected ProgressBar progressBar;
  
  protected boolean _importAll;
  
  /**
   * The most recent completed count, written on the import thread and read on the UI thread to
   * drop outdated updates.
   */
  protected long _lastComplete;
  /**
   * Assigned on the import thread at the start of autoImport and null until then. A cancel before
   * that point does nothing.
   */
  protected ImportHelper importer;
  
  public ITunesImportMusicPage(boolean importAll) {
    _importAll = importAll;
    _ui = ZumoUI.getInstance();
    _ipd = new ImportProgressDispatcher();
    _lastComplete = 0l;
  }
  
  @Override
  public Image getHeaderImage() {
    return null;
  }

  @Override
  public String getHeaderText() {
    return i18n.tr("Importing music to iTunes...");
  }

  @Override
  public void onOpen() {
    getParent().enablePrevious(false);
    getParent().enableNext(false);
    
    Thread importThread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        try {
          // Null mode is on only while the import runs. The finally block turns it off and saves
          // the settings even if autoImport throws.
          MiscSettings.setInNullMode(true);
          autoImport();
        } finally {
          MiscSettings.setInNullMode(false);
          MiscSettings.save();
        }
        // After a cancelled import the page stays put, so the wizard does not advance by itself.
        if (importer != null && !importer.isCanceled()) {
          // Don't auto go next if we have canceled
          ZumoUI.asyncExec(new SafeRunnable() {
            public void safeRun() {
              getParent().next();
            }
          });
        }
      }
    }, "iTunesImport");
    importThread.setDaemon(true);
    importThread.start();
  }
  
  private void autoImport() {
    importer = new ImportHelper();
    // _importAll chooses between a full import and importing only new songs.
    if (_importAll) {
      importer.importAllSongs(_ipd);
    } else {
      importer.importNewSongs(_ipd);
    }

    // iTunes is quit only after the song import returns and before completion is dispatched.
    if (Platform.isWindows()) {
      // Quit iTunes on Windows
      ITunes iTunes = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
      iTunes.quit();
    }
    // Completion is dispatched after importing returns, and the listener then fills the bar to its
    // maximum.
    _ipd.dispatchComplete();
  }
  
  @Override
  public void cancel() {
    if (importer != null) {
      importer.cancel();
    }
  }
  
  @Override
  public Composite getPageContent(Composite parent, int style) {
    Composite content = new Composite(parent, style);
    GridLayout contentLayout = new GridLayout();
    contentLayout.numColumns = 1;
    contentLayout.marginHeight = 50;
    contentLayout.verticalSpacing = 20;
    content.setLayout(contentLayout);
    GridData contentData = new GridData();
    contentData.grabExcessHorizontalSpace = true;
    contentData.grabExcessVerticalSpace = true;
    contentData.horizontalAlignment = GridData.CENTER;
    contentData.verticalAlignment = GridData.CENTER;
    content.setLayoutData(contentData);
    
    Label imageLabel = new Label(content, SWT.NONE);
    GridData labelData = new GridData();
    labelData.grabExcessHorizontalSpace = true;
    labelData.horizontalAlignment = GridData.CENTER;
    imageLabel.setLayoutData(labelData);
    imageLabel.setImage(_ui.getImage(ITunesImportConfig.getImportingImage()));
    
    Composite progressPanel = new Composite(content, SWT.NONE);
    GridLayout progressLayout = new GridLayout();
    progressLayout.numColumns = 1;
    progressLayout.marginHeight = 0;
    progressLayout.marginWidth = 0;
    progressPanel.setLayout(progressLayout);
    GridData progressPanelData = new GridData();
    progressPanelData.grabExcessHorizontalSpace = true;
    progressPanelData.horizontalAlignment = SWT.FILL;
    progressPanel.setLayoutData(progressPanelData);
    
    progressText = new Label(progressPanel, SWT.CENTER);
    GridData textData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
    progressText.setLayoutData(textData);
    progressText.setText(i18n.tr("Starting import..."));
    
    progressBar = new ProgressBar(progressPanel, SWT.NONE);
    GridData barData = new GridData();
    barData.grabExcessHorizontalSpace = true;
    barData.horizontalAlignment = SWT.FILL;
    progressBar.setLayoutData(barData);
    progressBar.setMinimum(0);
    // A range of 0 to 1000 gives the bar steps of a tenth of a percent.
    progressBar.setMaximum(1000);
    progressBar.setSelection(0);
    
    _ipd.addProgressListener(new ProgressListener() {

      public void progressComplete(RemoteFile file) {
        ZumoUI.asyncExec(new SafeRunnable() {
          public void safeRun() {
            progressText.setText(i18n.tr("Import complete!"));
            progressBar.setSelection(1000);
            // Laying out the parent again gives the changed text room to display.
            progressText.getParent().layout();
          }
        });
      }

      public void currentFileChanged(RemoteFile file) {
        // We don't care
      }

      public void progressUpdate(RemoteFile file, final long complete, final long total) {
        // The count is recorded here, before the UI task is queued, so a later call overwrites it
        // before earlier queued tasks run.
        _lastComplete = complete;
        ZumoUI.asyncExec(new SafeRunnable() {
          public void safeRun() {
            // Don't update if this is old
            if (_lastComplete != complete) {
              return;
            }
            progressText.setText(i18n.tr("{0} of {1} songs imported...", complete, total));
            // The multiplication is done in long before the int cast. For example, 37 of 120 gives
            // 37000 / 120 = 308.
            progressBar.setSelection((int) (complete * 1000 / total));
          }
        });
      }
    });
    return content;
  }

}
