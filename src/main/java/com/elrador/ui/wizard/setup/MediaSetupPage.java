/*
 * Builds a setup-wizard page where the user picks folders to link, shows what the selection means
 * for storage, and applies the selection when Next is pressed. The constructor creates the
 * MediaSelector, starts scanning, pre-adds unchecked Desktop and Documents roots and routes
 * selector changes to a footer refresh. getPageContent then adds music and photo nodes from wizard
 * data, builds the folder tree, one of two footers and the button row. The _footer field is shared
 * by the change callback, the background plan loader and the page, so each refresh path checks it
 * first. onNext validates the selection, records the space it needs, then applies it.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupMediaConfig;
import com.elrador.configuration.whitelabel.WizardConfig;
import com.elrador.exceptions.MediaException;
import com.elrador.exceptions.MediaNoSpaceException;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.SetupClientException;
import com.elrador.file.Quota;
import com.elrador.media.MediaScanner;
import com.elrador.media.MediaScannerInfo;
import com.elrador.media.MediaType;
import com.elrador.media.ui.MediaSelector;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.programs.PhotoProgram;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class MediaSetupPage extends SetupPage
{
	protected static I18n i18n = I18nFactory.getI18n(MediaSetupPage.class, "com.elrador.i18n.Messages");
	/**
	 * Computed once when the class loads, so the brand name and translation in effect at that
	 * moment serve every page instance.
	 */
	private static final String HEADER_TEXT = i18n.tr("Select folders you would like to link with {0}", GeneralConfig.getBrandName());
	private static final String EXPLAIN_TEXT = i18n.tr("Folders linked with {0} are accessible from all your other devices.", GeneralConfig.getBrandName());
	
	/**
	 * The lengths of these two labels mark where the bold part ends in the style ranges set by
	 * RecommendFooterBox.updateBox.
	 */
	private static final String SELECTED	= i18n.tr("Total Selected:");
	private static final String RECOMMENDED = i18n.tr("Plan Recommended:");
	
	/**
	 * Hex color strings, resolved through _ui.getColor like the literal "396699" used for the
	 * header text.
	 */
	private static final String PLAN_BORDER_COLOR 		= SetupMediaConfig.getPlanBorderColor();
	private static final String PLAN_BACKGROUND_COLOR 	= SetupMediaConfig.getPlanBackgroundColor();
	private static final String PLAN_INFO_COLOR			= SetupMediaConfig.getPlanInfoColor();
	private static final String TRIAL_COLOR				= SetupMediaConfig.getTrialColor();
	
	/**
	 * Upper bound on how many scanned library roots of one media type become tree nodes;
	 * resultsValid trims larger result sets to this count.
	 */
	private static final int MAX_NODES 					= 5;
	
	protected Font defaultFont;
	protected Font headerFont;
		 
	/**
	 * Holds the scan and the checked folder set; both footers read the selection size from
	 * spaceUsed.
	 */
	protected MediaSelector _mediaSelector;
	/**
	 * Stays null until getPageContent builds it, which is why the selector callback and the plan
	 * loader test it before calling updateBox.
	 */
	protected FooterBox _footer;
	
	protected Button add;
	/**
	 * Besides navigation, QuotaFooterBox.showUpgrade relabels this button between Next and
	 * Upgrade.
	 */
	protected Button next;
	protected Button back;
	
	protected static Log log = LogFactory.getLog(MediaSetupPage.class);
	
	public MediaSetupPage(final SetupWizard parent)
	{
		super(parent);

    	// Kept so the change callback can skip refreshes once the window is disposed.
    	_shell = parent.getShell();

		_mediaSelector = new MediaSelector(_ui, _shell, true);
    	_mediaSelector.startScan();

    	// Changes can arrive from the scan before getPageContent has built the footer or after the
    	// shell is gone, so the refresh runs only when the shell is alive and the footer exists.
    	_mediaSelector.onChange(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				if (_shell != null && !_shell.isDisposed() && 
					_footer != null)
				{
					_footer.updateBox();
				}
			}
    	});
    	
    	// Desktop and Documents are offered unchecked; setupMediaNodes skips any root the selector
    	// already watches, so a repeated call does not reset its state.
    	setupMediaNodes(MediaProgram.getInstance(MediaProgram.Type.Desktop), false);
		setupMediaNodes(MediaProgram.getInstance(MediaProgram.Type.Documents), false);

		// Created after the node setup but before any page content exists; getPageContent and both
		// footers draw their text with these fonts.
		defaultFont = _ui.getSystemFontOfSize(9);
		headerFont = _ui.getSystemFontOfSize(10, SWT.BOLD); 
	}

	@Override
	public String getHeaderText()
	{
		return i18n.tr("Select folders to link to {0}", GeneralConfig.getBrandName());
	}
	
	@Override
	public void cleanup()
	{
		_mediaSelector.cancelScan();
		_mediaSelector.dispose();
	}
	
	@Override
	public Composite getPageContent(Composite parent, int style)
	{
		Composite content = new Composite(parent, style);
		GridLayout contentLayout = new GridLayout();
		
		contentLayout.numColumns = 1;
		contentLayout.marginWidth = 60;
		contentLayout.marginHeight = 0;
		contentLayout.marginTop = 20;
		contentLayout.marginBottom = 14;
		contentLayout.verticalSpacing = 12;
		
		content.setLayout(contentLayout);
		
		GridData contentData = new GridData();
		contentData.grabExcessHorizontalSpace = true;
		contentData.grabExcessVerticalSpace = true;
		contentData.horizontalAlignment = SWT.FILL;
		contentData.verticalAlignment = SWT.FILL;

		content.setLayoutData(contentData);
		// INHERIT_DEFAULT lets child widgets without their own background take the page's, so
		// labels and text blend with it.
		content.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// Used as a read-only label: arrow cursor, hidden caret, no editing, and a selection
		// background equal to the page background so selecting text shows no highlight.
		StyledText headerText = new StyledText(content, SWT.NONE);

		GridData textData = new GridData();
		textData.grabExcessHorizontalSpace = true;
		textData.horizontalAlignment = SWT.FILL;
		headerText.setLayoutData(textData);

		headerText.setFont(headerFont);
		headerText.setText(HEADER_TEXT);
		headerText.setBackground(parent.getBackground());
		headerText.setForeground(_ui.getColor("396699"));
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
		
		// Earlier wizard steps store these values as wizard data; a program's nodes are added only
		// when flag and program are both present and the program is installed, and the flag
		// decides whether they start checked.
		Boolean musicSelected = (Boolean) getParent().getData("musicSelected"); 
		MediaProgram musicProgram = (MediaProgram) getParent().getData("musicProgram");
		
		if (musicSelected != null && musicProgram != null && musicProgram.isInstalled())
			setupMediaNodes(musicProgram, musicSelected);
		
		Boolean photoSelected = (Boolean) getParent().getData("photoSelected");
		PhotoProgram photoProgram = (PhotoProgram) getParent().getData("photoProgram");

		if (photoSelected != null && photoProgram != null && photoProgram.isInstalled())
			setupMediaNodes(photoProgram, photoSelected);
		
		_mediaSelector.construct(content, SWT.BORDER);
		
		// Accounts that still need a subscription get the plan-recommendation footer; all others
		// get the storage bar against their current quota.
		_footer = (UserSettings.needsToSubscribe()) ? 
				      new RecommendFooterBox() : new QuotaFooterBox();
				      
		_footer.construct(content, SWT.NONE);	
		
		// First fill: the quota footer shows the selection at once, while the recommendation
		// footer stays empty until the plan data has loaded.
		_footer.updateBox();
		
		Composite buttonRow = new Composite(content, SWT.NONE);
		
		GridLayout buttonLayout = new GridLayout();
		// Four columns hold, in creation order, Add Folder, the spinner, Previous and Next.
		buttonLayout.numColumns = 4;
		buttonLayout.marginWidth = 0;
		buttonLayout.marginHeight = 0;
		buttonLayout.horizontalSpacing = 30;
		
		buttonRow.setLayout(buttonLayout);
		
		GridData buttonRowData = new GridData();
		buttonRowData.grabExcessHorizontalSpace = true;
		buttonRowData.horizontalAlignment = SWT.FILL;
		buttonRowData.verticalIndent = 10;
		
		buttonRow.setLayoutData(buttonRowData);
		
		add = new Button(buttonRow, SWT.PUSH);

		GridData addData = new GridData();
		addData.widthHint = 140;
		if (Platform.isWindows())
			addData.heightHint = 25;
		addData.grabExcessHorizontalSpace = true;
		addData.horizontalAlignment = SWT.FILL;
		
		add.setLayoutData(addData);
		
		add.setImage(_ui.getImage("wizard/media/add_folder.png"));
		add.setText(i18n.tr("Add Folder"));
		
		add.addListener(SWT.Selection, new SafeListener() {

			@Override
			public void safeHandleEvent(Event event)
			{
				_mediaSelector.browseAndAddFile();
			}
			
	    });
		
		// Hidden until Previous or Next is pressed, then shown while the wizard moves on.
		final Label spinner = new Label(buttonRow, SWT.NONE);
		
		GridData spinnerData = new GridData();
		spinnerData.widthHint = 20;
		spinnerData.verticalIndent = 5;
		spinnerData.verticalAlignment = SWT.BEGINNING;
		spinner.setLayoutData(spinnerData);
		spinner.setVisible(false);
		
		// The loader keeps every frame of the spinner image in loader.data; only frame 0 becomes
		// an Image here, the other frames are converted one at a time by the animation runnable.
		final ImageLoader loader = new ImageLoader();
		loader.load(ResourceHelper.findResource(WizardConfig.getSpinnerImage()).getPath());

		Image image = new Image(_ui.getDisplay(), loader.data[0]);
		_ui.registerResource(image);	
		
		spinner.setImage(image);
		
		// Registered with RunnableManager together with 83 and true; each run swaps in the next
		// frame and stops doing anything once the spinner label is disposed.
		RunnableManager.getInstance().registerRunnable(new SafeRunnable()
	    {
	    	// Frame index held by the runnable itself, starting at the frame shown first.
	    	int imageNumber = 0;
	    	
			@Override
			public void safeRun()
			{
				if (spinner == null || spinner.isDisposed())
					return;
				
				// Wraps after the last frame, e.g. with 12 frames index 11 goes back to 0 and
				// index 4 moves to 5.
				imageNumber = (imageNumber == loader.data.length-1) ? 0 : imageNumber + 1;
				ImageData imageData = loader.data[imageNumber];
				
				Image newImage = new Image(_ui.getDisplay(), imageData);

				// Dispose the previous frame before showing the next one
				Image currentImage = spinner.getImage();
				if (currentImage != null && !currentImage.isDisposed())
					currentImage.dispose();
								
				spinner.setImage(newImage);
				spinner.redraw();
			}
			
		}, 83L, true);
		
    	// Previous is visible only when the page parameter show_back is exactly the string "true";
    	// a missing or different value hides it, though the hidden button still occupies its grid
    	// column.
    	boolean showBack = (_params.get("show_back") != null) && (_params.get("show_back").equals("true")); 
    	
		back = new Button(buttonRow, SWT.PUSH);

		GridData backData = new GridData();
		backData.horizontalAlignment = GridData.END;
		backData.widthHint = 100;
		
		back.setLayoutData(backData);
		
		back.setText(i18n.tr("Previous"));
		back.setVisible(showBack);
		
		back.addListener(SWT.Selection, new SafeListener() {

			@Override
			public void safeHandleEvent(Event event)
			{
				// Both buttons are disabled and the spinner shown before navigating, so a second
				// click cannot start another transition while this one runs.
				back.setEnabled(false);
				next.setEnabled(false);
				
				spinner.setVisible(true);
				previous();
			}
			
	    });
		
		next = new Button(buttonRow, SWT.PUSH);
		GridData nextData = new GridData();
		nextData.horizontalAlignment = GridData.END;
		nextData.widthHint = 100;
		
		next.setLayoutData(nextData);		
		next.setText(i18n.tr("Next"));

		next.addListener(SWT.Selection, new SafeListener() {

			@Override
			public void safeHandleEvent(Event event)
			{
				// Same guard as Previous: buttons off and spinner on before moving forward.
				back.setEnabled(false);
				next.setEnabled(false);
				
				spinner.setVisible(true);
				next();
			}
			
	    });
		
	    return content;
	}

	@Override
	public void onNext() throws SetupClientException
	{
		try
		{
			_mediaSelector.canApply();
		}
		catch (MediaNoSpaceException e)
		{
			// being over quota does not stop the wizard
		}
		catch (MediaException e)
		{
			// Any other selection problem is rethrown as SetupClientException with the same
			// message, which ends onNext before space_needed is set or anything is applied.
			throw new SetupClientException(e.getMessage());
		}
		
		// Recorded before apply, from the same selection that canApply just checked.
		getParent().setParam("space_needed", _mediaSelector.spaceUsed());
		
		try
		{
			// A MediaException from apply is caught here, so onNext still returns normally.
			_mediaSelector.apply(true);
		}
		catch (MediaException e)
		{
		}
	}
	
	/**
	 * @param program The MediaProgram to check for
	 * @param selected Whether this program is to be selected or not
	 */
	private void setupMediaNodes(final MediaProgram program, final boolean selected)
	{
		// Check if we can add the root and if it hasn't been added yet
		if (program.getRoot() != null && !_mediaSelector.isWatched(program.getRoot()))
			_mediaSelector.setNodeChecked(program.getRoot(), selected);
		
		// Only run a library scan if the program asks for it
		if (program.doScan())
		{
			try
			{
				// Only scan roots whose drive root, as given by FileUtility.getRoot, appears in
				// this list are kept; a library folder on any other drive is left out of the scan.
				List<File> localRoots = NativeHelper.getLocalRoots();
				// Final so the anonymous MediaScannerInfo below can return it from scanRoots.
				final Set<File> toScan = new HashSet<File>();
				
				// Only scan the library roots given by the MediaProgram that are on local drives
				for (File rawFile : program.getScanRoots())
				{
					if (localRoots.contains(FileUtility.getRoot(rawFile)))
						toScan.add(rawFile);
				}
				
				// The info object tells the scan where to look and which media type to favour, and
				// resultsValid pushes the results into the tree; any exception while preparing or
				// starting this scan is caught below, leaving only the root-node step done.
				_mediaSelector.startScan(new MediaScannerInfo() 
				{
					@Override
					public boolean prioritizeMediaType(MediaType type)
					{
						// Favours the media type of the program that requested the scan.
						return (type == program.getMediaType());
					}

					@Override
					public Set<File> scanRoots()
					{
						return toScan;
					}
					
					@Override
					public boolean resultsValid(MediaScanner scanner)
					{
						// Picks the scanner's root set that matches the program's media type.
						Set<File> roots = null;
						
						switch (program.getMediaType())
						{
							case Music: roots = scanner.getMusicRoots(); 		break;
							case Photo: roots = scanner.getPhotoRoots(); 		break;
							case Other: roots = scanner.getOtherRoots();	 	break;
							default:
						}
						
						// If we have too many nodes, keep only MAX_NODES of them, sorted by size
						if (roots.size() > MAX_NODES)
						{
							// Copied into a list because the set has no order that can be sorted.
							List<File> sortedRoots = new ArrayList<File>();
							
							for (File root : roots)
								sortedRoots.add(root);
							
							// Orders ascending by the size the scanner reports for each root;
							// Long.valueOf boxes the first size so compareTo can compare it with
							// the second.
							Collections.sort(sortedRoots, new Comparator<File>() {
								public int compare(File root1, File root2)
								{
									return Long.valueOf(scanner.getSize(root1)).compareTo(scanner.getSize(root2));
								}
							});
							
							// The same set object is cleared and refilled, then handed back to the
							// scanner through the setter for the same media type.
							roots.clear();
								
							// Takes the first MAX_NODES entries of the ascending order, e.g. 8
							// scanned roots shrink to the 5 that sort first.
							for (int i = 0; i < MAX_NODES; i++)
								roots.add(sortedRoots.get(i));
							
							switch (program.getMediaType())
							{
								case Music: scanner.setMusicRoots(roots); break;
								case Photo: scanner.setPhotoRoots(roots); break;
								case Other: scanner.setOtherRoots(roots); break;
								default:
							}
						}
						
						// Check each remaining node
						for (File node : roots)
							_mediaSelector.setNodeChecked(node, selected);
						
						// Every path that reaches this point reports the results as valid after
						// checking the nodes.
						return true;							
					}

				});		
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * construct creates a footer's widgets and updateBox refreshes them from the current
	 * selection; both subclasses make updateBox do nothing until construct has created their
	 * widgets.
	 */
	private abstract class FooterBox
	{
		protected abstract void construct(Composite parent, int style);

		protected abstract void updateBox();
	}
	
	/**
	 * Shows the selected total, the smallest plan that fits it with bonus and monthly price, and a
	 * trial notice when allowed; plan data comes from the server on a background thread.
	 */
	private class RecommendFooterBox extends FooterBox
	{
		/**
		 * Set true only after every plan field below is filled, so updateBox reads them only once
		 * they are complete; if the server call throws RemoteServerException it stays false and
		 * the footer lines stay empty.
		 */
		protected boolean _planDataSet;
		/**
		 * Bonus, trial limit and plan sizes are in megabytes: updateBox compares them with
		 * spaceUsed divided by 1024 * 1024 and multiplies back for display.
		 */
		protected Long _userBonus;
		protected Long _trialSize;
		protected Long _maxTrialSize;
		/**
		 * Monthly price keyed by plan size; _planSizes holds the same keys in ascending order.
		 */
		protected Map<Long, Double> _plans;
		protected List<Long> _planSizes;
		
		protected Composite _footerComposite;
		protected StyledText _selected;
		protected StyledText _recommended;
		protected StyledText _trial;
				
		public RecommendFooterBox()
		{
			_planDataSet = false;
			
			// Load data we need to perform calculation
			if (!_planDataSet)
			{
				// Loads the plans off the UI thread; the widgets are refreshed afterwards through
				// ZumoUI.asyncExec.
				Thread thread = new Thread(new SafeRunnable() {

					@Override
					public void safeRun()
					{
						try
						{
							_planDataSet = false;
							Map<String, Object> plans = ServerAPI.getInstance().getPlans();
							
							// Bonus and trial limits from the server
							_userBonus = APIHelper.getLongValue(plans, "user_bonus", 0L);
							_trialSize = APIHelper.getLongValue(plans, "trial", 0L);
							_maxTrialSize = APIHelper.getLongValue(plans, "max_trial_size", 0L);	
							_plans = new HashMap<Long, Double>();
							_planSizes = new ArrayList<Long>();

							// The "plans" entry maps size strings to prices; each key is parsed
							// once for the price map and once for the size list, e.g. "2048"
							// becomes 2048.
							Map<String, Double> planList = (Map<String, Double>) plans.get("plans");
							
							for (String sizeString : planList.keySet())
							{
								_plans.put(Long.parseLong(sizeString), planList.get(sizeString));
								_planSizes.add(Long.parseLong(sizeString));
							}

							// Ascending order lets updateBox stop at the first, smallest, plan
							// that fits.
							Collections.sort(_planSizes);
							
							_planDataSet = true;
							
							// Refresh is requested only after _planDataSet is true, so it cannot
							// be skipped for missing data.
							ZumoUI.asyncExec(new SafeRunnable() {

								@Override
								public void safeRun()
								{
									if (_footer != null)
										_footer.updateBox();
								}
								
							});
						}
						
						catch (RemoteServerException e)
						{
						}
					}
					
				});
				
				thread.setName("Plan Data");
				// Daemon, so a slow or hanging plan request does not keep the JVM running at exit.
				thread.setDaemon(true);
				thread.start();				
			}	
		}
	
		@Override
		protected void updateBox()
		{
			// Plan data and widgets are ready in either order, since the loader thread and
			// construct run independently; whichever finishes second gets a full fill.
			if (_planDataSet && _selected != null &&
				_recommended != null && _trial != null)
			{
				String selectedText = SELECTED + " " + UIHelper.readableBytes(_mediaSelector.spaceUsed(), 0);
				_selected.setText(selectedText);
				// The first range makes the label bold black; the second colors the value that
				// follows, both on the plan background.
				_selected.setStyleRange(new StyleRange(0, SELECTED.length(), _ui.getColor("000000"), _ui.getColor(PLAN_BACKGROUND_COLOR), SWT.BOLD));
				_selected.setStyleRange(new StyleRange(SELECTED.length(), selectedText.length() - SELECTED.length(), 
				                                              _ui.getColor(PLAN_INFO_COLOR), _ui.getColor(PLAN_BACKGROUND_COLOR), SWT.NONE));
				
				// Selection size in whole megabytes by integer division, e.g. 1,572,864,000 bytes
				// gives 1500.
				long used = (_mediaSelector.spaceUsed() / (1024 * 1024)); 

				long bestPlan = 0;
				
				for (long planSize : _planSizes)
				{
					// The bonus counts toward each plan, e.g. sizes [2048, 51200], bonus 1024 and
					// 2500 used: 2048 + 1024 = 3072 > 2500, so 2048 is picked; with 4000 used,
					// 51200 is picked.
					if (planSize + _userBonus > used)
					{
						bestPlan = planSize;
						break;
					}
				}

				// Plan size and bonus are turned back into bytes for readableBytes; the bonus is
				// appended in parentheses only when positive.
				String recommendText = RECOMMENDED + " " + UIHelper.readableBytes(bestPlan * 1024 * 1024, 0) + " ";
				
				if (_userBonus > 0)
					recommendText += "(+" + UIHelper.readableBytes(_userBonus * 1024 * 1024, 0) + ") ";
				
				// Price of the chosen size; a positive price is shown as a monthly fee, zero or
				// less as Free.
				double paidAmount = (double) _plans.get(bestPlan);
				String fee = "";
				
				if (paidAmount > 0)
				{
					// Default-locale format with exactly two fraction digits, e.g. 4.5 becomes
					// 4.50 where the locale uses a period.
					NumberFormat moneyFormat = NumberFormat.getInstance();
					moneyFormat.setMinimumFractionDigits(2);
					moneyFormat.setMaximumFractionDigits(2);				
					fee = "$" + moneyFormat.format(paidAmount) + "/" + i18n.tr("month");
				}
				
				else
					fee = i18n.tr("Free");
				
				recommendText += fee;
				_recommended.setText(recommendText);
				_recommended.setStyleRange(new StyleRange(0, RECOMMENDED.length(), _ui.getColor("000000"), _ui.getColor(PLAN_BACKGROUND_COLOR), SWT.BOLD));
				_recommended.setStyleRange(new StyleRange(RECOMMENDED.length(), recommendText.length() - RECOMMENDED.length(), 
		                                                          _ui.getColor(PLAN_INFO_COLOR), _ui.getColor(PLAN_BACKGROUND_COLOR), SWT.NONE));
				
				// If valid criteria for trial, add trial text
				if (_trialSize > 0 && bestPlan <= _maxTrialSize)
				{
					// The trial size is shown as a number of days, e.g. trial 30 with max trial
					// size 51200 shows the notice for a 2048 plan but clears it for 102400.
					String trialText = i18n.tr("Free {0} day trial", _trialSize);
					_trial.setText(trialText);
					_trial.setStyleRange(new StyleRange(0, trialText.length(), _ui.getColor(TRIAL_COLOR), _ui.getColor(PLAN_BACKGROUND_COLOR), SWT.BOLD));
				}
				
				else
					_trial.setText("");
				
				// Relayout necessary for changes to take effect
				_footerComposite.layout(true, true);
			}
		}

		@Override
		protected void construct(Composite parent, int style)
		{
			// Two columns: the selected line spans both, the recommended and trial lines share the
			// second row.
			_footerComposite = new Composite(parent, style);
			
			GridLayout footerLayout = new GridLayout();
			footerLayout.numColumns = 2;
			footerLayout.marginWidth = 20;
			footerLayout.marginHeight = 12;
			footerLayout.horizontalSpacing = 8;
			
			_footerComposite.setLayout(footerLayout);
			
			GridData footerData = new GridData();
			footerData.grabExcessHorizontalSpace = true;
			footerData.horizontalAlignment = SWT.FILL;
			footerData.heightHint = 60;
			
			_footerComposite.setLayoutData(footerData);
			_footerComposite.setBackground(_ui.getColor(PLAN_BACKGROUND_COLOR));
			// Draws a rounded border inset by one pixel so the right and bottom edges stay inside
			// the client area.
			_footerComposite.addListener(SWT.Paint, new SafeListener() {

				@Override
				public void safeHandleEvent(Event event)
				{
					Rectangle clientArea = _footerComposite.getClientArea();
										
					event.gc.setForeground(_ui.getColor(PLAN_BORDER_COLOR));
					event.gc.drawRoundRectangle(0, 0, clientArea.width - 1, clientArea.height - 1, 2, 2);
				}
				
			});
					
			_selected = new StyledText(_footerComposite, SWT.NONE);
			_selected.setFont(defaultFont);
			_selected.setSelectionBackground(_ui.getColor(PLAN_BACKGROUND_COLOR));
			_selected.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			_selected.getCaret().setVisible(false);
			_selected.setEditable(false);
			
			GridData selectedData = new GridData();
			selectedData.grabExcessHorizontalSpace = true;
			selectedData.horizontalAlignment = SWT.FILL;
			selectedData.horizontalSpan = 2;
			
			_selected.setLayoutData(selectedData);
			_selected.setText("");
					
			_recommended = new StyledText(_footerComposite, SWT.NONE);
			_recommended.setFont(defaultFont);
			_recommended.setSelectionBackground(_ui.getColor(PLAN_BACKGROUND_COLOR));
			_recommended.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			_recommended.getCaret().setVisible(false);
			_recommended.setEditable(false);
		
			GridData recommendedData = new GridData();
			recommendedData.grabExcessHorizontalSpace = true;
			recommendedData.horizontalAlignment = SWT.FILL;
			
			_recommended.setLayoutData(recommendedData);
			_recommended.setText("");
					
			_trial = new StyledText(_footerComposite, SWT.NONE);
			_trial.setFont(defaultFont);
			_trial.setSelectionBackground(_ui.getColor(PLAN_BACKGROUND_COLOR));
			_trial.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			_trial.getCaret().setVisible(false);
			_trial.setEditable(false);
			
			GridData trialData = new GridData();
			trialData.grabExcessHorizontalSpace = true;
			trialData.horizontalAlignment = SWT.FILL;
			
			_trial.setLayoutData(trialData);
			_trial.setText("");
		}
	}
	
	/**
	 * Shows a Storage label, a usage bar and used/free or used/over text, plus an upgrade row that
	 * appears only when the selection exceeds the limit.
	 */
	private class QuotaFooterBox extends FooterBox
	{
		private static final String SEPARATOR		= " | ";
		
		/**
		 * Each state has a lighter top and darker bottom shade; the bar paints its upper and lower
		 * halves separately with them.
		 */
		private static final String GREEN_TOP		= "B1E55B";
		private static final String GREEN_BOTTOM	= "93DC1C";
		
		private static final String RED_TOP			= "FF7878";
		private static final String RED_BOTTOM		= "FF3030";
		
		private static final String BORDER_COLOR	= "656364";
		
		private static final String OVER_TEXT_COLOR	= "FF0000";
		
		protected Font boldFont;
				
		/**
		 * Byte counts; _storageUsed starts as the account usage from Quota and is replaced by the
		 * selection size on every updateBox.
		 */
		protected long _storageUsed;
		protected long _storageTotal;
		
		protected Composite _footerComposite;
		protected Label _storageLabel;
		protected Composite _storageBar;
		protected StyledText _storageQuota;
		protected Label _spacer;
		protected Label _upgrade;
		
		public QuotaFooterBox()
		{
			boldFont = _ui.getSystemFontOfSize(9, SWT.BOLD);
			_storageUsed = Quota.getQuota().getStorageUsed(true);
			_storageTotal = Quota.getQuota().getStorageLimit();
		}
		
		@Override
		protected void construct(final Composite parent, int style)
		{
			_footerComposite = new Composite(parent, style);
			
			GridLayout footerLayout = new GridLayout();
			// Three columns: label, bar and quota text on the first row, then the spacer under the
			// label and the upgrade text spanning the other two.
			footerLayout.numColumns = 3;
			footerLayout.marginWidth = 20;
			footerLayout.marginHeight = 12;
			footerLayout.horizontalSpacing = 8;
			
			_footerComposite.setLayout(footerLayout);
			
			GridData footerData = new GridData();
			footerData.grabExcessHorizontalSpace = true;
			footerData.horizontalAlignment = SWT.FILL;
			footerData.heightHint = 60;
			footerData.verticalAlignment = GridData.CENTER;
			
			_footerComposite.setLayoutData(footerData);
			_footerComposite.setBackground(_ui.getColor(PLAN_BACKGROUND_COLOR));
			_footerComposite.addListener(SWT.Paint, new SafeListener() {

				@Override
				public void safeHandleEvent(Event event)
				{
					Rectangle clientArea = _footerComposite.getClientArea();
										
					event.gc.setForeground(_ui.getColor(BORDER_COLOR));
					event.gc.drawRoundRectangle(0, 0, clientArea.width - 1, clientArea.height - 1, 2, 2);
				}
				
			});
			
			_storageLabel = new Label(_footerComposite, SWT.NONE);

			GridData labelData = new GridData();
			labelData.verticalAlignment = GridData.CENTER;
			
			_storageLabel.setLayoutData(labelData);
			_storageLabel.setText(i18n.tr("Storage"));	
			_storageLabel.setFont(boldFont);
			
			_storageBar = new Composite(_footerComposite, SWT.NONE);

			GridData barData = new GridData();
			barData.verticalAlignment = GridData.CENTER;
			barData.widthHint = 140;
			barData.heightHint = 12;
			
			_storageBar.setLayoutData(barData);
			_storageBar.addListener(SWT.Paint, new SafeListener() {

				@Override
				public void safeHandleEvent(Event event)
				{
					Rectangle clientArea = _storageBar.getClientArea();
					Rectangle clipping = event.gc.getClipping();
					
					// Usage percent clamped to 0..100, e.g. 3 GiB used of 5 GiB gives 60 and 7 GiB
					// of 5 GiB gives 100.
					long storageUsedPercent = Math.max(0, Math.min(100, (_storageUsed * 100)/_storageTotal));
					
					// Red shades once usage exceeds the limit, green otherwise.
					String topColor = (_storageUsed > _storageTotal) ? RED_TOP : GREEN_TOP;
					
					event.gc.setBackground(_ui.getColor(topColor));
					// Clipping to the top half means the filled rectangle below only paints its
					// upper half in this shade.
					event.gc.setClipping(0, 0, clientArea.width, clientArea.height/2);
					// Fill width is evaluated left to right as width times percent, then divided
					// by 100, e.g. 140 * 60 / 100 = 84 pixels.
					event.gc.fillRoundRectangle(0, 1, clientArea.width * (int) storageUsedPercent/100, clientArea.height - 2, 2, 2);
					
					String bottomColor = (_storageUsed > _storageTotal) ? RED_BOTTOM : GREEN_BOTTOM;					

					event.gc.setBackground(_ui.getColor(bottomColor));					
					event.gc.setClipping(0, clientArea.height/2, clientArea.width, clientArea.height/2);						
					event.gc.fillRoundRectangle(0, 1, clientArea.width * (int) storageUsedPercent/100, clientArea.height - 2, 2, 2);

					// The original clip is restored so the border below is drawn over the whole
					// bar.
					event.gc.setClipping(clipping);	
					
					event.gc.setForeground(_ui.getColor(PLAN_BORDER_COLOR));
					event.gc.drawRoundRectangle(0, 0, clientArea.width - 1, clientArea.height - 1, 4, 4);
				}
				
			});
			
			_storageQuota = new StyledText(_footerComposite, SWT.NONE);
			_storageQuota.setFont(defaultFont);
			_storageQuota.setSelectionBackground(_ui.getColor(PLAN_BACKGROUND_COLOR));
			_storageQuota.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			_storageQuota.getCaret().setVisible(false);
			_storageQuota.setEditable(false);
			
			GridData quotaData = new GridData();
			quotaData.grabExcessHorizontalSpace = true;
			quotaData.horizontalAlignment = SWT.FILL;
			quotaData.horizontalIndent = 8;
			quotaData.verticalAlignment = GridData.CENTER;
			
			_storageQuota.setLayoutData(quotaData);
			_storageQuota.setText("");
			
			_spacer = new Label(_footerComposite, SWT.NONE);
			
			GridData spacerData = new GridData();
			
			_spacer.setLayoutData(spacerData);
			
			_upgrade = new Label(_footerComposite, SWT.NONE);
			
			GridData upgradeData = new GridData();
			upgradeData.grabExcessHorizontalSpace = true;
			upgradeData.horizontalAlignment = SWT.FILL;
			upgradeData.horizontalSpan = 2;
			
			_upgrade.setLayoutData(upgradeData);
			_upgrade.setForeground(_ui.getColor(TRIAL_COLOR));
			_upgrade.setFont(boldFont);
			_upgrade.setText(i18n.tr("Don't worry, you can upgrade your account"));	
			
			// Over Quota, show
			showUpgrade(_storageUsed > _storageTotal);		
		}
		
		@Override
		protected void updateBox()
		{
			if (_storageBar != null && _storageQuota != null && _upgrade != null)
			{
				// The bar and text now reflect the selected folders rather than the account usage
				// read in the constructor.
				_storageUsed = _mediaSelector.spaceUsed();
				_storageBar.redraw();
				
				// Amounts above 1 GiB are shown with one decimal, smaller ones with none; 1024 *
				// 1024 * 1024 is 1,073,741,824 and still fits in an int.
				boolean inGigs = (_storageUsed > (1024 * 1024 * 1024));	
				
				String leftQuota = UIHelper.readableBytes(_storageUsed, (inGigs ? 1 : 0)) + " " + i18n.tr("used") + SEPARATOR;
				
				// Showing text if under quota
				if (!(_storageUsed > _storageTotal))
				{
					// Free space is the limit minus the selection; equal values count as under
					// quota and show zero free.
					long storageUnused = _storageTotal - _storageUsed;					
					inGigs = (storageUnused > (1024 * 1024 * 1024));
										
					String rightQuota = UIHelper.readableBytes(storageUnused, (inGigs ? 1 : 0)) + " " + i18n.tr("free");
					String quotaText = leftQuota + rightQuota;
					
					_storageQuota.setText(quotaText);

					showUpgrade(false);
				}
				
				// Showing text if over quota
				else
				{
					// Excess over the limit, formatted with its own GiB rule independent of the
					// used amount.
					long storageOver = _storageUsed - _storageTotal;
					inGigs = (storageOver > (1024 * 1024 * 1024));
					
					String rightQuota = UIHelper.readableBytes(storageOver, (inGigs ? 1 : 0)) + " " + i18n.tr("over");
					String quotaText = leftQuota + rightQuota;
					
					_storageQuota.setText(quotaText);
			    	// rightQuota ends the text, so this range starts at its first character and
			    	// colors only the over part red.
			    	_storageQuota.setStyleRange(new StyleRange(quotaText.length() - rightQuota.length(), rightQuota.length(), _ui.getColor(OVER_TEXT_COLOR), _ui.getColor(PLAN_BACKGROUND_COLOR)));

					showUpgrade(true);
				}
				
				// Layout changes
				_footerComposite.layout(true, true);			
			}
		}
			
		/**
		 * With the upgrade row shown the footer holds two rows, so indents drop to near zero;
		 * hidden, exclude removes the spacer and upgrade text from the grid and larger indents
		 * push the single row down, with the bar two pixels lower than the texts.
		 */
		private void showUpgrade(boolean show)
		{
			if (show)
			{
				((GridData) _storageLabel.getLayoutData()).verticalIndent = 0;				
				((GridData) _storageBar.getLayoutData()).verticalIndent = 2;						  
				((GridData) _storageQuota.getLayoutData()).verticalIndent = 0;		
				
				((GridData) _spacer.getLayoutData()).exclude = false;
				_spacer.setVisible(true);
				
				((GridData) _upgrade.getLayoutData()).exclude = false;				
				_upgrade.setVisible(true);
				
				// next can still be null when construct first calls this, because getPageContent
				// builds the button row after the footer.
				if (next != null && !next.isDisposed())
					next.setText(i18n.tr("Upgrade"));
			}
			
			else
			{
				((GridData) _storageLabel.getLayoutData()).verticalIndent = 10;				
				((GridData) _storageBar.getLayoutData()).verticalIndent = 12;						  
				((GridData) _storageQuota.getLayoutData()).verticalIndent = 10;
				
				((GridData) _spacer.getLayoutData()).exclude = true;
				_spacer.setVisible(false);
				
				((GridData) _upgrade.getLayoutData()).exclude = true;	
				_upgrade.setVisible(false);
				
				if (next != null && !next.isDisposed())
					next.setText(i18n.tr("Next"));
			}
			
			// Relayout is needed for the exclude and indent changes to take effect.
			_footerComposite.layout(true, true);
		}
	}
}
