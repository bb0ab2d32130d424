/*
 * Builds the Experience settings tab out of SWT widgets and moves values between those widgets and
 * the stored UISettings. constructTab must run first, because reset and apply use the buttons and
 * combo it creates. The language combo is empty until resetLanguageCombo fills its items and its
 * parallel Locale array. Checkbox and combo selections only enable Apply and, for a language
 * change, set requireRestart. apply asks about a pending restart, writes the notification,
 * language and Mac icon preferences, and restarts when needed; cancelling the restart prompt calls
 * reset to restore the widgets from the stored settings.
 */
package com.elrador.ui.console;

import com.elrador.app.Application;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.notification.NotificationType;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The Experience tab on the Settings page in the settings console. 
 * 
 * The Experience tab contains notification preferences, the language selection and, on Mac OS,
 * an appearance option for the menu bar icon.
 */
public class SettingsExperienceTab extends SettingsConsoleTab {
  
  /**
   * Translates every label on the tab; its current locale also decides which language
   * resetLanguageCombo preselects.
   */
  protected static I18n i18n = I18nFactory.getI18n(SettingsExperienceTab.class, 
      "com.elrador.i18n.Messages");
  /**
   * true if the new settings require the app to restart
   */
  protected boolean requireRestart;
  
  /**
   * true if iTunes is installed
   */
  protected boolean hasItunes;
  
  /**
   * The Experience tab composite
   */
  protected Composite experience;
  
  protected Button notificationStreamButton;
  
  protected Button notificationShareButton;
  
  protected Button notificationMediaButton;
  
  protected Combo languageCombo;  
  /**
   * Records the index that resetLanguageCombo last selected; constructTab sets it to 0 before the
   * combo has items.
   */
  protected int languageComboIndex;
  
  protected Button macStatusIconButton;
  protected Button macDockButton;
  
  public SettingsExperienceTab(ZumoUI ui, Shell shell, SettingsConsolePage page) {
    super(ui, shell, page);
    requireRestart = false;
    // Read once here, so whether the media checkbox exists stays fixed for the tab's life; when
    // false, notificationMediaButton stays null and apply and reset skip it.
    hasItunes = MediaProgram.isInstalled(MediaProgram.Type.iTunes);
  }
  
  /*
   * @see com.elrador.ui.console.ConsoleTab#getTabName()
   */
  public String getTabName() {
    return i18n.tr("Experience");
  }


  /*
   * @see com.elrador.ui.console.ConsoleTab#getTabContent()
   */
  public Composite getTabContent() {
    return experience;
  }

  /**
   * Constructs the Experience tab
   * 
   * @param parent the parent Composite
   * @param style the style of the tab composite
   */
  public void constructTab(Composite parent, int style) {
    // Root composite handed out by getTabContent; it stays null until this method runs.
    experience = new Composite(parent, style);
    
    GridLayout overallLayout = new GridLayout();
    overallLayout.numColumns = 1;
    overallLayout.marginHeight = 0;
    overallLayout.marginWidth = 0;
    experience.setLayout(overallLayout);
    GridData overallData = new GridData();
    overallData.grabExcessHorizontalSpace = true;
    overallData.horizontalAlignment = SWT.FILL;
    overallData.grabExcessVerticalSpace = true;
    overallData.verticalAlignment = SWT.FILL;
    experience.setLayoutData(overallData);
    
    // Holds the setting groups; the verticalSpacing of 20 puts a 20-pixel gap between the
    // Notifications, Language and Appearance groups.
    Composite scrolled = new Composite(experience, SWT.NONE);
    GridLayout scrolledLayout = new GridLayout();
    scrolledLayout.numColumns = 1;
    scrolledLayout.marginHeight = 0;
    scrolledLayout.marginWidth = 0;
    scrolledLayout.verticalSpacing = 20;
    scrolled.setLayout(scrolledLayout);
    GridData scrolledData = new GridData();
    scrolledData.grabExcessHorizontalSpace = true;
    scrolledData.grabExcessVerticalSpace = true;
    scrolledData.horizontalAlignment = SWT.FILL;
    scrolledData.verticalAlignment = SWT.FILL;
    scrolled.setLayoutData(scrolledData);
    
    GroupComposite notifications = new GroupComposite(scrolled, SWT.NONE);
    GridLayout notificationsLayout = new GridLayout();
    notificationsLayout.numColumns = 1;
    // marginHeight adds 10 pixels at top and bottom and marginBottom adds 10 more, so the group
    // gets 10 pixels above its content and 20 below.
    notificationsLayout.marginHeight = 10;
    notificationsLayout.marginBottom = 10;
    notificationsLayout.marginWidth = 20;
    notifications.setLayout(notificationsLayout);
    GridData notificationsData = new GridData();
    notificationsData.grabExcessHorizontalSpace = true;
    notificationsData.horizontalAlignment = SWT.FILL;
    notifications.setLayoutData(notificationsData);
    notifications.setBackgroundMode(SWT.INHERIT_DEFAULT);
    notifications.setText(i18n.tr("Notifications"));
    notifications.setFont(headerFont);
    notifications.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
    
    /* subheading */
    Label notificationsCaption = new Label(notifications, SWT.NONE);
    GridData notificationsCaptionData = new GridData();
    notificationsCaptionData.verticalAlignment = GridData.CENTER;
    notificationsCaption.setLayoutData(notificationsCaptionData);
    notificationsCaption.setText(i18n.tr("Notify me when:"));
    notificationsCaption.setFont(defaultFont);
    
    /* streaming */
    notificationStreamButton = new Button(notifications, SWT.CHECK);
    GridData stream = new GridData();
    // The 4-pixel indent separates the first checkbox from the caption above it.
    stream.verticalIndent = 4;
    stream.verticalAlignment = GridData.CENTER;
    notificationStreamButton.setLayoutData(stream);
    notificationStreamButton.setText(i18n.tr("I am streaming a file"));
    notificationStreamButton.setFont(defaultFont);
    // Toggling only enables Apply; nothing is stored until apply runs.
    notificationStreamButton.addListener(SWT.Selection, new SafeListener() {
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });
    
    /* my shares */
    notificationShareButton = new Button(notifications, SWT.CHECK);
    GridData share = new GridData();
    share.verticalAlignment = GridData.CENTER;
    notificationShareButton.setLayoutData(share);
    notificationShareButton.setText(i18n.tr("My files have changed"));
    notificationShareButton.setFont(defaultFont);
    notificationShareButton.addListener(SWT.Selection, new SafeListener() {
      public void safeHandleEvent(Event e) {
        setApplyEnabled(true);
      }
    });
    
    /* new media to import */
    if (hasItunes) {
      notificationMediaButton = new Button(notifications, SWT.CHECK);
      GridData media = new GridData();
      media.verticalAlignment = GridData.CENTER;
      notificationMediaButton.setLayoutData(media);
      notificationMediaButton.setText(i18n.tr("I have new media to import"));
      notificationMediaButton.setFont(defaultFont);
      notificationMediaButton.addListener(SWT.Selection, new SafeListener() {
        public void safeHandleEvent(Event e) {
          setApplyEnabled(true);
        }
      });
    }
    
    GroupComposite languages = new GroupComposite(scrolled, SWT.NONE);
    GridLayout languageLayout = new GridLayout();
    languageLayout.numColumns = 1;
    languageLayout.marginHeight = 10;
    languageLayout.marginBottom = 10;
    languageLayout.marginWidth = 20;
    languages.setLayout(languageLayout);
    GridData languageData = new GridData();
    languageData.grabExcessHorizontalSpace = true;
    languageData.horizontalAlignment = SWT.FILL;
    languages.setLayoutData(languageData);
    languages.setBackgroundMode(SWT.INHERIT_DEFAULT);
    languages.setText(i18n.tr("Language"));
    languages.setFont(headerFont);
    languages.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
    
    // SWT.WRAP with FILL and grabbed horizontal space lets long translations wrap at the group's
    // width instead of widening the tab.
    Label languageDescription = new Label(languages, SWT.WRAP);
    GridData languageDescriptionData = new GridData();
    languageDescriptionData.verticalAlignment = GridData.CENTER;
    languageDescriptionData.grabExcessHorizontalSpace = true;
    languageDescriptionData.horizontalAlignment = SWT.FILL;
    languageDescription.setLayoutData(languageDescriptionData);
    languageDescription.setText(
        i18n.tr("Choose which language you would like {0} to display in (requires restart).",
            GeneralConfig.getBrandName()));
    languageDescription.setFont(defaultFont);
    
    Composite languageCombination = new Composite(languages, SWT.NONE);
    GridLayout languageCombinationLayout = new GridLayout();
    languageCombinationLayout.numColumns = 2;
    languageCombinationLayout.horizontalSpacing = 10;
    languageCombinationLayout.marginWidth = 0;
    languageCombinationLayout.marginHeight = 0;
    languageCombination.setLayout(languageCombinationLayout);
    GridData languageCombinationData = new GridData();
    languageCombinationData.verticalAlignment = GridData.CENTER;
    languageCombination.setLayoutData(languageCombinationData);
    
    Label languageCaption = new Label(languageCombination, SWT.NONE);
    GridData languageCaptionData = new GridData();
    languageCaptionData.verticalAlignment = GridData.CENTER;
    languageCaption.setLayoutData(languageCaptionData);
    languageCaption.setText(i18n.tr("Current:"));
    languageCaption.setFont(defaultFont);
    
    // Read-only, so the user can pick only from the list; resetLanguageCombo stores a Locale array
    // as the combo data, indexed like the items.
    languageCombo = new Combo(languageCombination, SWT.READ_ONLY);
    GridData languageComboData = new GridData();
    languageComboData.widthHint = 300;
    languageComboData.verticalAlignment = GridData.CENTER;
    languageCombo.setLayoutData(languageComboData);
    // Decides whether a restart is needed by comparing the chosen locale with the stored language;
    // choosing the stored language again clears requireRestart.
    languageCombo.addListener(SWT.Selection, new SafeListener() {
      public void safeHandleEvent(Event e) {
        try {
          // no language stored yet; default to English before comparing
          if (UISettings.getLanguage() == null) {
            UISettings.setLanguage(Locale.ENGLISH.getLanguage());
          }
          // The selection index is used directly as a position in the Locale array that
          // resetLanguageCombo stored with the items.
          Locale newLocale = ((Locale[])languageCombo.getData())[languageCombo.getSelectionIndex()];
          // Built from the language code alone so it compares equal to the language-only locales
          // in the array: with "fr" stored, choosing Français gives new Locale("fr"), equal, so
          // requireRestart is false; choosing the Japanese entry makes it true.
          Locale oldLocale = new Locale(UISettings.getLanguage());
          requireRestart = !newLocale.equals(oldLocale);
        } catch (Exception ex) {
          // Any failure here is only logged and requireRestart keeps its previous value.
          log.error("Error getting locale ", ex);
        }
        // Apply is enabled even if the comparison above failed.
        setApplyEnabled(true);
      }
    });
    languageComboIndex = 0;
    
    // The Appearance group exists only on Mac OS; elsewhere macStatusIconButton stays null, and
    // apply and reset check for that.
    if (Platform.isMacOS()) {
      GroupComposite appearance = new GroupComposite(scrolled, SWT.NONE);
      GridLayout macLayout = new GridLayout();
      macLayout.numColumns = 1;
      macLayout.marginHeight = 10;
      macLayout.marginBottom = 10;
      macLayout.marginWidth = 20;
      appearance.setLayout(macLayout);
      GridData macData = new GridData();
      macData.grabExcessHorizontalSpace = true;
      macData.horizontalAlignment = SWT.FILL;
      appearance.setLayoutData(macData);
      appearance.setBackgroundMode(SWT.INHERIT_DEFAULT);
      appearance.setText(i18n.tr("Appearance"));
      appearance.setFont(headerFont);
      appearance.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
      
      macStatusIconButton = new Button(appearance, SWT.CHECK);
      GridData macStatusIconData = new GridData();
      macStatusIconData.verticalIndent = 4;
      macStatusIconData.verticalAlignment = GridData.CENTER;
      macStatusIconButton.setLayoutData(macStatusIconData);
      macStatusIconButton.setText(i18n.tr("Use grayscale menu bar icon"));
      macStatusIconButton.setFont(defaultFont);
      macStatusIconButton.addListener(SWT.Selection, new SafeListener() {
        public void safeHandleEvent(Event e) {
          setApplyEnabled(true);
        }
      });
    }

    // Called after all groups are built, so the buttons become the last child of the one-column
    // root, below the scrolled content.
    addButtons(experience);
  }
  
  /**
   * Applies the new Experience settings to configuration settings
   */
  public void apply() {
    // The prompt comes before any setting is written, so cancelling leaves the stored settings
    // untouched.
    if (requireRestart) {
      MessageBox alert = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
      alert.setText(i18n.tr("Restart {0} to apply your new settings now?", 
          GeneralConfig.getBrandName()));
      alert.setMessage(i18n.tr("Certain settings you changed require a restart of {0} to take "
          + "effect.", GeneralConfig.getBrandName()));
      // Only CANCEL aborts; the widgets are reloaded from storage and the restart flag is cleared
      // so the next apply does not ask again.
      if (alert.open() == SWT.CANCEL) {
        reset();
        requireRestart = false;
        setApplyEnabled(false);
        return;
      }
    }
    // Apply is disabled before the writes below, once the change is accepted.
    setApplyEnabled(false);

    // The checkboxes mean "notify me" while the stored flag means "don't bother", so each value is
    // inverted: a checked box stores false.
    UISettings.setDontBother(NotificationType.Stream, !notificationStreamButton.getSelection());
    UISettings.setDontBother(NotificationType.FilesChanged, !notificationShareButton.getSelection());
    if (hasItunes) {
      UISettings.setDontBother(NotificationType.MediaChanged, 
          !notificationMediaButton.getSelection());
    }
    
    // Null when resetLanguageCombo has not yet filled the combo; the language is then left
    // unchanged.
    Locale[] locales = (Locale[])languageCombo.getData();
    if (locales != null) {
      Locale localeToSet = locales[languageCombo.getSelectionIndex()];
      // The language is written and UISettings.save is called only when the chosen code differs
      // from the stored one; this is the only save call in apply.
      if (localeToSet != null && !localeToSet.getLanguage().equals(UISettings.getLanguage())) {
        log.info("language " + localeToSet.getLanguage());
        UISettings.setLanguage(localeToSet.getLanguage());
        UISettings.save();
      } 
    }
    
    if (macStatusIconButton != null) {
      // The old value is read before it is overwritten, so the tray icons are rebuilt only when
      // the choice actually changed; that rebuild is queued through ZumoUI.asyncExec instead of
      // running inline.
      boolean shouldUseBlackIcon = UISettings.shouldUseBlackIcon();
      UISettings.setUseBlackIcon(macStatusIconButton.getSelection());
      if (shouldUseBlackIcon != macStatusIconButton.getSelection()) {
        ZumoUI.asyncExec(new SafeRunnable() {
          public void safeRun() {
            ZumoUI.getInstance().getTray().setTrayIcons();
          }
        });
      }
    }
    if (macDockButton != null) {
      UISettings.setShowInDock(macDockButton.getSelection());
    }
    
    // The restart comes last, after every setting above has been written.
    if (requireRestart) {
      Application.getInstance().restart();
    }
  }
  
  /**
   * Resets the Experience settings back to where they were before the user made changes
   */
  public void reset() {
    // The same inversion as in apply: a stored "don't bother" of false checks the box.
    notificationStreamButton.setSelection(!UISettings.getDontBother(NotificationType.Stream));
    notificationShareButton.setSelection(!UISettings.getDontBother(NotificationType.FilesChanged));
    if (hasItunes) {
      notificationMediaButton.setSelection(!UISettings.getDontBother(
          NotificationType.MediaChanged));
    }
    // Rebuilds the combo and selects the language i18n is currently using, not the one stored in
    // UISettings.
    resetLanguageCombo();
    if (macStatusIconButton != null) {
      macStatusIconButton.setSelection(UISettings.shouldUseBlackIcon());
    }
    if (macDockButton != null) {
      macDockButton.setSelection(UISettings.shouldShowInDock());
    }
  }
  
  public void resetLanguageCombo() {
    // Fixed list of eight language codes; its order is the order of the combo entries and of the
    // Locale array stored with them.
    Locale[] localesSupported = new Locale[] {
      new Locale("en"),
      new Locale("es"),
      new Locale("fr"),
      new Locale("it"),
      new Locale("ja"),
      new Locale("ko"),  
      new Locale("pt"),
      new Locale("zh")
      };
    String[] languagesSupported = new String[localesSupported.length];
    int index = 0;
    
    for (int i = 0; i < localesSupported.length; i++) {
      Locale locale = localesSupported[i];
      // Each language is named in its own language, so the list is readable whichever language is
      // active.
      String language = locale.getDisplayLanguage(locale);
      // Only the first character is uppercased, using the language's own locale; for example "fr"
      // gives "français", shown as "Français".
      languagesSupported[i] = language.substring(0, 1).toUpperCase(locale) + language.substring(1);
      // If no code matches the active language, index stays 0 and English is preselected; for
      // example, with "de" active the loop never matches.
      if (locale.getLanguage().equals(i18n.getLocale().getLanguage()))
        index = i;
    }
    languageCombo.setItems(languagesSupported);
    // Storing the array on the combo lets the selection listener and apply map a selection index
    // back to its Locale.
    languageCombo.setData(localesSupported);
    languageCombo.select(index);
    languageComboIndex = index;
  }
}
