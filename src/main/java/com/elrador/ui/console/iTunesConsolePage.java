/*
 * Builds a console settings page with a header, up to three grouped sections (add media, iTunes
 * import, iTunes playlists) and a Close/Apply button bar. The playlist-upload checkbox is the only
 * value the page saves: reset loads it from MiscSettings, apply writes and saves it, and both then
 * disable Apply again. Toggling the checkbox enables Apply and relabels Close as Cancel. The
 * import controls open the iTunes wizard through ZumoUI.asyncExec, while a playlist refresh runs
 * on a daemon thread that shows an animated spinner, driven by RunnableManager, until the work
 * ends.
 */
package com.elrador.ui.console;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.media.itunes.PlaylistManager;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ITunesWizard;
import com.elrador.ui.wizard.setup.SetupWizard;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class iTunesConsolePage extends CentralConsolePage
{
  /**
   * Shared by all instances; tr looks each string up in the Messages bundle and fills {0}
   * placeholders from its extra arguments.
   */
  protected static I18n i18n =
      I18nFactory.getI18n(iTunesConsolePage.class, "com.elrador.i18n.Messages");
  /**
   * Point size for the group titles; DEFAULT_FONT_SIZE is used for descriptions, links and the
   * checkbox.
   */
  private static final int HEADER_TEXT_FONT_SIZE = 10;
  private static final int DEFAULT_FONT_SIZE = 8;

  /**
   * Created in the constructor before constructWidget runs, because the group and label setup
   * reads both fonts.
   */
  protected Font headerFont;
  protected Font defaultFont;

  /**
   * Root of the page built by constructWidget; getContainer returns it and dispose destroys it.
   */
  protected Composite container;

  /**
   * Closed by the Close/Cancel button after the page is reset.
   */
  protected Shell shell;

  /**
   * Mirrors MiscSettings.getSyncPlaylists; a change is only stored when apply() runs.
   */
  protected Button allowPlaylist;
  protected Label spinner;
  /**
   * Id returned by RunnableManager for the spinner animation task; 0 means no task is registered,
   * which is what startSpinner and stopSpinner test.
   */
  protected long currentSpinnerID;

  /**
   * Its label switches between "Close" and "Cancel" through setApplyEnabled.
   */
  protected Button cancel;
  protected Button apply;

  public iTunesConsolePage(ZumoUI ui, Composite shellComp, Shell shell)
  {
    // The ui field read below is inherited and comes from the superclass, so this call must come
    // first.
    super(ui);

    this.shell = shell;

    headerFont =
        new Font(this.ui.getDisplay(), "Verdana", HEADER_TEXT_FONT_SIZE,
                 SWT.NORMAL);
    if (headerFont != null)
      this.ui.registerResource(headerFont);

    defaultFont =
        new Font(this.ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NORMAL);
    if (defaultFont != null)
      this.ui.registerResource(defaultFont);

    // Runs last because the widgets need the fonts and the shell field set above.
    constructWidget(shellComp);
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

    // The container may already be gone, for example when its parent shell was disposed first, so
    // it is only disposed if still alive.
    if (container != null && !container.isDisposed())
      container.dispose();
  }

  @Override
  public void onOpen()
  {
    // Discards any unapplied checkbox change each time the page opens, so it shows the saved
    // value.
    reset();
  }

  protected void constructWidget(Composite shellComp)
  {
    // One column with zero margins so the header and content stretch across the full width.
    container = new Composite(shellComp, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    container.setLayout(layout);
    container.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
    // INHERIT_DEFAULT lets child widgets draw on the header background colour set above.
    container.setBackgroundMode(SWT.INHERIT_DEFAULT);

    /*
     * Header
     */
    generateHeader(container, 0);
    addHeaderButton(i18n.tr("General"));

    /*
     * Content
     */
    Composite contentComposite = new Composite(container, SWT.NONE);
    GridLayout layout4 = new GridLayout();
    layout4.numColumns = 1;
    layout4.marginWidth = 15;
    layout4.marginHeight = 15;
    contentComposite.setLayout(layout4);
    GridData gridData2 = new GridData();
    gridData2.grabExcessHorizontalSpace = true;
    gridData2.grabExcessVerticalSpace = true;
    gridData2.horizontalAlignment = GridData.FILL;
    gridData2.verticalAlignment = GridData.FILL;
    contentComposite.setLayoutData(gridData2);

    Composite sectionsComposite = new Composite(contentComposite, SWT.NONE);
    GridLayout layout2 = new GridLayout();
    layout2.numColumns = 1;
    layout2.marginWidth = 0;
    layout2.marginHeight = 0;
    // Adds 20 pixels of space between the stacked groups.
    layout2.verticalSpacing = 20;
    sectionsComposite.setLayout(layout2);
    GridData gridData4 = new GridData();
    gridData4.grabExcessHorizontalSpace = true;
    gridData4.grabExcessVerticalSpace = true;
    gridData4.horizontalAlignment = GridData.FILL;
    gridData4.verticalAlignment = GridData.FILL;
    sectionsComposite.setLayoutData(gridData4);

    // The add-media group is skipped when isHPApp is true; the import and playlist groups are
    // built in every case.
    if (!AppSettings.isHPApp())
    {
      // Add media group
      GroupComposite addMediaGroup = new GroupComposite(sectionsComposite, SWT.NONE);
      GridLayout layout3 = new GridLayout();
      layout3.numColumns = 1;
      layout3.marginHeight = 10;
      layout3.marginWidth = 20;
      addMediaGroup.setLayout(layout3);
      GridData gridData0 = new GridData();
      gridData0.grabExcessHorizontalSpace = true;
      gridData0.horizontalAlignment = GridData.FILL;
      addMediaGroup.setLayoutData(gridData0);
      addMediaGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
      addMediaGroup.setText(i18n.tr("Add music & photos to {0}",
                                    GeneralConfig.getBrandName()));
      addMediaGroup.setFont(headerFont);
      addMediaGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

      Label typoDescriptionLabel = new Label(addMediaGroup, SWT.WRAP);
      GridData gridData = new GridData();
      gridData.verticalAlignment = GridData.CENTER;
      gridData.grabExcessHorizontalSpace = true;
      gridData.horizontalAlignment = GridData.FILL;
      typoDescriptionLabel.setLayoutData(gridData);
      typoDescriptionLabel.setText(i18n.tr("Automatically locate your music and photos and link them to {0}.",
                                           GeneralConfig.getBrandName()));
      typoDescriptionLabel.setFont(defaultFont);

      Button addMediaStart = new Button(addMediaGroup, SWT.PUSH);
      GridData gridData6 = new GridData();
      gridData6.verticalIndent = 10;
      gridData6.horizontalAlignment = GridData.BEGINNING;
      gridData6.widthHint = 120;
      addMediaStart.setLayoutData(gridData6);
      addMediaStart.setText(i18n.tr("Start"));
      addMediaStart.addListener(SWT.Selection, new SafeListener()
      {
        @Override
        public void safeHandleEvent(Event event)
        {
          // Hands control to the setup wizard's media step.
          SetupWizard.getWizard().showMedia();
        }
      });
    }

    // iTunes import
    GroupComposite iTunesImportMediaGroup =
        new GroupComposite(sectionsComposite, SWT.NONE);
    GridLayout layout31 = new GridLayout();
    layout31.numColumns = 1;
    layout31.marginHeight = 10;
    layout31.marginWidth = 20;
    layout31.marginBottom = 5;
    iTunesImportMediaGroup.setLayout(layout31);
    GridData gridData21 = new GridData();
    gridData21.grabExcessHorizontalSpace = true;
    gridData21.horizontalAlignment = GridData.FILL;
    iTunesImportMediaGroup.setLayoutData(gridData21);
    iTunesImportMediaGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
    iTunesImportMediaGroup.setText(i18n.tr("Import Into iTunes"));
    iTunesImportMediaGroup.setFont(headerFont);
    iTunesImportMediaGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

    Label iTunesImportMediaDescriptionLabel =
        new Label(iTunesImportMediaGroup, SWT.WRAP);
    GridData gridData12 = new GridData();
    gridData12.verticalAlignment = GridData.CENTER;
    gridData12.grabExcessHorizontalSpace = true;
    gridData12.horizontalAlignment = GridData.FILL;
    iTunesImportMediaDescriptionLabel.setLayoutData(gridData12);
    iTunesImportMediaDescriptionLabel.setText(i18n.tr("Import all of your new songs and playlists from {0} into your iTunes.",
                                                      GeneralConfig.getBrandName()));
    iTunesImportMediaDescriptionLabel.setFont(defaultFont);
    final Button iTunesImportMedia =
        new Button(iTunesImportMediaGroup, SWT.PUSH);
    GridData gridData61 = new GridData();
    gridData61.verticalIndent = 10;
    gridData61.horizontalAlignment = GridData.BEGINNING;
    gridData61.widthHint = 180;
    iTunesImportMedia.setLayoutData(gridData61);
    iTunesImportMedia.setText(i18n.tr("Import new songs"));

    Link iTunesImportMediaReimportLink =
        new Link(iTunesImportMediaGroup, SWT.NONE);
    GridData gridData3 = new GridData();
    gridData3.verticalIndent = 10;
    gridData3.verticalAlignment = GridData.CENTER;
    gridData3.grabExcessHorizontalSpace = true;
    gridData3.horizontalAlignment = GridData.FILL;
    iTunesImportMediaReimportLink.setLayoutData(gridData3);
    iTunesImportMediaReimportLink.setText(i18n.tr("<A>Re-import</A> your entire music library into iTunes. This might take a little longer."));
    iTunesImportMediaReimportLink.setFont(defaultFont);
    // The re-import link passes true to openWizard, and the "Import new songs" button below passes
    // false; asyncExec defers opening until the current selection event has been handled.
    iTunesImportMediaReimportLink.addListener(SWT.Selection,
                                              new SafeListener()
                                              {
                                                @Override
                                                public void safeHandleEvent(Event event)
                                                {

                                                  ZumoUI.asyncExec(new SafeRunnable()
                                                  {
                                                    @Override
                                                    public void safeRun()
                                                    {
                                                      ITunesWizard.openWizard(ZumoUI.getInstance(),
                                                                              true);
                                                    }
                                                  });
                                                }
                                              });

    iTunesImportMedia.addListener(SWT.Selection, new SafeListener()
    {
      @Override
      public void safeHandleEvent(Event anEvent)
      {
        ZumoUI.asyncExec(new SafeRunnable()
                         {
                           @Override
                           public void safeRun()
                           {
                             ITunesWizard.openWizard(ZumoUI.getInstance(),
                                                     false);
                           }
                         });
      }
    });

    // iTunes playlist group
    GroupComposite playlistsGroup =
        new GroupComposite(sectionsComposite, SWT.NONE);
    GridLayout layout5 = new GridLayout();
    // Two columns: the checkbox spans both, and the refresh link and spinner sit side by side on
    // the next row.
    layout5.numColumns = 2;
    layout5.marginHeight = 10;
    layout5.marginWidth = 20;
    playlistsGroup.setLayout(layout5);
    GridData gridData15 = new GridData();
    gridData15.grabExcessHorizontalSpace = true;
    gridData15.horizontalAlignment = GridData.FILL;
    playlistsGroup.setLayoutData(gridData15);
    playlistsGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
    playlistsGroup.setText(i18n.tr("iTunes Playlists"));
    playlistsGroup.setFont(headerFont);
    playlistsGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

    allowPlaylist = new Button(playlistsGroup, SWT.CHECK);
    GridData gridData13 = new GridData();
    gridData13.verticalAlignment = GridData.CENTER;
    gridData13.grabExcessHorizontalSpace = true;
    gridData13.horizontalAlignment = GridData.FILL;
    gridData13.horizontalSpan = 2;
    allowPlaylist.setLayoutData(gridData13);
    allowPlaylist.setText(i18n.tr("Upload my iTunes playlists (refreshed hourly)"));
    allowPlaylist.setFont(defaultFont);
    // Toggling only enables Apply; nothing is stored until apply() runs.
    allowPlaylist.addListener(SWT.Selection, new SafeListener()
    {
      @Override
      public void safeHandleEvent(Event anEvent)
      {
        setApplyEnabled(true);
      }
    });

    // Final so the listener and the worker's UI callback can disable and re-enable it.
    final Link syncPlaylist = new Link(playlistsGroup, SWT.PUSH);
    GridData gridData16 = new GridData();
    gridData16.verticalIndent = 10;
    gridData16.verticalAlignment = GridData.CENTER;
    syncPlaylist.setLayoutData(gridData16);
    syncPlaylist.setText(i18n.tr("<A>Refresh</A> my playlists now"));
    syncPlaylist.setFont(defaultFont);
    syncPlaylist.addListener(SWT.Selection, new SafeListener()
    {
      @Override
      public void safeHandleEvent(Event arg0)
      {
        // Disabled so a second refresh can't start while one is running; it is re-enabled in the
        // UI callback at the end of the worker.
        syncPlaylist.setEnabled(false);
        // start spinner
        startSpinner();

        // exportAndDiff runs on its own thread so the UI thread stays responsive during the
        // export.
        Thread uploadPlaylistsThread = new Thread(new SafeRunnable()
        {
          @Override
          public void safeRun()
          {
            // Stays false if exportAndDiff throws any Exception; that case is reported only
            // through the error message below.
            boolean success = false;
            try
            {
              PlaylistManager.getInstance().exportAndDiff();
              success = true;
            }
            catch (Exception e)
            {
            }

            if (success)
            {
              // showMessage is called directly from the worker thread, not through asyncExec.
              ZumoUI.getInstance()
                 .showMessage(i18n.tr("Your playlists have been refreshed and uploaded."));
            }
            else
            {
              ZumoUI.getInstance()
                 .showMessage(i18n.tr("An error occurred refreshing your playlists.  Please try again later."));
            }

            // Widget calls must run on the UI thread, so stopping the spinner and re-enabling the
            // link are posted there whether the export succeeded or failed.
            ZumoUI.asyncExec(new SafeRunnable()
            {
              @Override
              public void safeRun()
              {
                stopSpinner();
                syncPlaylist.setEnabled(true);
              }
            });
          }
        });
        uploadPlaylistsThread.setName("Playlist Refresh");
        // Daemon, so a refresh still running does not keep the JVM alive at shutdown.
        uploadPlaylistsThread.setDaemon(true);
        uploadPlaylistsThread.start();
      }
    });

    // create spinner
    spinner = new Label(playlistsGroup, SWT.NONE);
    GridData gridData17 = new GridData();
    gridData17.widthHint = 20;
    gridData17.verticalIndent = 10;
    gridData17.verticalAlignment = GridData.CENTER;
    spinner.setLayoutData(gridData17);
    // set spinner to invisible
    spinner.setVisible(false);

    Label separator = new Label(contentComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
    GridData gridData5 = new org.eclipse.swt.layout.GridData();
    gridData5.grabExcessHorizontalSpace = true;
    gridData5.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
    separator.setLayoutData(gridData5);

    // Three columns: the filler label takes the spare width and pushes Close and Apply to the
    // right edge.
    Composite buttonBarComposite = new Composite(contentComposite, SWT.NONE);
    GridLayout layout21 = new GridLayout();
    layout21.numColumns = 3;
    buttonBarComposite.setLayout(layout21);
    GridData gridData11 = new GridData();
    gridData11.grabExcessHorizontalSpace = true;
    gridData11.horizontalAlignment = GridData.FILL;
    gridData11.heightHint = 30;
    buttonBarComposite.setLayoutData(gridData11);

    Label placeholderLbl = new Label(buttonBarComposite, SWT.NONE);
    GridData gridData7 = new GridData();
    gridData7.grabExcessHorizontalSpace = true;
    gridData7.horizontalAlignment = GridData.FILL;
    placeholderLbl.setLayoutData(gridData7);

    cancel = new Button(buttonBarComposite, SWT.PUSH);
    GridData gridData8 = new GridData();
    gridData8.widthHint = 100;
    cancel.setLayoutData(gridData8);
    cancel.setText(i18n.tr("Close"));
    cancel.addListener(SWT.Selection, new SafeListener()
    {
      @Override
      public void safeHandleEvent(Event event)
      {
        // Resetting before closing means a reopened page shows the saved value, not the abandoned
        // change.
        reset();
        shell.close();
      }
    });

    apply = new Button(buttonBarComposite, SWT.PUSH);
    GridData gridData9 = new GridData();
    gridData9.widthHint = 100;
    apply.setLayoutData(gridData9);
    apply.setText(i18n.tr("Apply"));
    // Apply starts disabled until the checkbox is toggled.
    apply.setEnabled(false);
    apply.addListener(SWT.Selection, new SafeListener()
    {
      @Override
      public void safeHandleEvent(Event event)
      {
        apply();
      }
    });
  }

  /**
   * true shows "Cancel" and enables Apply, meaning there is an unsaved change; false shows "Close"
   * and disables Apply.
   */
  public void setApplyEnabled(boolean value)
  {
    cancel.setText(value ? i18n.tr("Cancel") : i18n.tr("Close"));
    apply.setEnabled(value);
  }

  protected void reset()
  {
    // Reloads the checkbox from saved settings, throwing away any unapplied toggle.
    allowPlaylist.setSelection(MiscSettings.getSyncPlaylists());

    setApplyEnabled(false);
  }

  protected void apply()
  {
    // The selection is written and then saved, and Apply is disabled again because nothing is left
    // unsaved.
    MiscSettings.setSyncPlaylists(allowPlaylist.getSelection());
    MiscSettings.save();
    setApplyEnabled(false);
  }

  protected void startSpinner()
  {
    // A new animation task is only registered when none is running; a repeat call just makes the
    // spinner visible again.
    if (currentSpinnerID == 0)
    {
      final ImageLoader loader = new ImageLoader();
      // ImageLoader reads every frame of the GIF into loader.data; the first frame is shown at
      // once.
      loader.load(ResourceHelper.findResource("icons/wizard/spinner-trans.gif").getPath());
      Image first = new Image(ui.getDisplay(), loader.data[0]);
      ui.registerResource(first);
      spinner.setImage(first);

      SafeRunnable spinnerTask = new SafeRunnable()
      {
        // Index of the frame shown last, kept per task so each started animation counts from frame
        // 0.
        int imageNumber = 0;

        @Override
        public void safeRun()
        {
          // The repeating task can outlive the label, so it does nothing once the spinner is
          // disposed.
          if (spinner == null || spinner.isDisposed())
            return;

          // Wraps to the first frame after the last; with 4 frames the index runs 1, 2, 3, 0, 1
          // and so on.
          imageNumber =
              (imageNumber == loader.data.length - 1) ? 0 : imageNumber + 1;
          ImageData data = loader.data[imageNumber];

          // A new Image is built for each tick and the previous one is disposed, so only one frame
          // image is held by the label at a time.
          Image next = new Image(ui.getDisplay(), data);
          Image old = spinner.getImage();
          if (old != null && !old.isDisposed())
            old.dispose();
          spinner.setImage(next);
          spinner.redraw();
        }
      };
      // advance the spinner animation every 83 ms
      currentSpinnerID =
          RunnableManager.getInstance().registerRunnable(spinnerTask, 83, true);
    }
    spinner.setVisible(true);
  }

  protected void stopSpinner()
  {
    // Only unregisters when a task was registered by startSpinner.
    if (currentSpinnerID > 0)
      RunnableManager.getInstance().unregisterRunnable(currentSpinnerID);

    // Resetting to 0 lets the next startSpinner register a fresh animation task.
    currentSpinnerID = 0;
    spinner.setVisible(false);
  }
}
