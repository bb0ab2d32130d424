/*
 * Builds a wizard page that shows an icon above an animated spinner with a line of text beside it,
 * for steps where the user waits. getPageContent loads every frame of the configured spinner image
 * and registers a repeating SafeRunnable with RunnableManager that swaps in the next frame on each
 * run. The runnable unregisters itself once the spinner label is disposed, so the animation lives
 * only as long as the page's widgets. Subclasses pass the text through the constructor, and they
 * can reach _centerLabel and _content after the page is built.
 */
package com.elrador.ui.iTunes;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.whitelabel.ITunesImportConfig;
import com.elrador.ui.ZumoUI;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class ITunesSpinnerPage extends ITunesWizardPage {
  /**
   * Hex color string handed to ZumoUI.getColor for the text beside the spinner.
   */
  private static String  CENTER_LABEL_COLOR                  = "2A2A2A";
  protected ZumoUI  _ui;

  protected Label  _centerLabel;
  protected String _text;

  protected Composite  _content;

  protected Font defaultFont;
  
  protected ITunesSpinnerPage(String text) {
    this._text = text;
    _ui = ZumoUI.getInstance();
    defaultFont = _ui.getSystemFontOfSize(12);
  }

  public Image getHeaderImage() { return null; }

  /**
   * While the spinner runs, the page reports that it cannot be cancelled, overriding the base
   * page's true.
   */
  public boolean canCancel() { return false; }

  public Composite getPageContent(Composite parent, int style) {
    _content = new Composite(parent, style);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 50;
    layout.verticalSpacing = 20;
    _content.setLayout(layout);
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;
    data.horizontalAlignment = SWT.FILL;
    data.verticalAlignment = SWT.BEGINNING;
    _content.setLayoutData(data);

    Label label = new Label(_content, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.CENTER;
    label.setLayoutData(data);
    label.setImage(_ui.getImage("wizard/itunes/itunes_icon.png"));
    
    Composite c2 = new Composite(_content, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    c2.setLayout(layout);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.CENTER;
    c2.setLayoutData(data);
    
    final Label spinner = new Label(c2, SWT.NONE);
    final ImageLoader loader = new ImageLoader();
    // ImageLoader keeps all frames in loader.data, and the runnable below cycles through them;
    // only the first frame is shown at first and registered with the UI.
    loader.load(ResourceHelper.findResource(ITunesImportConfig.getSpinnerImage()).getPath());
    Image image = new Image(_ui.getDisplay(), loader.data[0]);
    _ui.registerResource(image);
    spinner.setImage(image);
    
    // A one-element array lets the anonymous runnable read the id that is assigned only after
    // registration returns.
    final long[] runnableID = new long[1];
    SafeRunnable sr = new SafeRunnable() {
      int imageNumber = 0;
      
      public void safeRun() {
        if ((spinner == null) || (spinner.isDisposed())) {
          RunnableManager.getInstance().unregisterRunnable(runnableID[0]);
          return;
        }
        // Advances the frame index and wraps it to 0 after the last frame; with 8 frames, index 7
        // goes back to 0.
        imageNumber = (imageNumber == loader.data.length - 1) ? 0 : imageNumber + 1;
        ImageData data = loader.data[imageNumber];
        Image i = new Image(_ui.getDisplay(), data);
        // Each run builds a new Image for the frame and disposes the one it replaces, so only one
        // frame image is held by the label at a time.
        Image oldImage = spinner.getImage();
        if ((oldImage != null) && (!oldImage.isDisposed())) {
          oldImage.dispose();
        }
        spinner.setImage(i);
        spinner.redraw();
      }
    };
    // The returned id is the one the runnable uses above to unregister itself.
    runnableID[0] = RunnableManager.getInstance().registerRunnable(sr, 83, true);
    
    // SWT.WRAP lets long text break over lines in the second column of the spinner row.
    _centerLabel = new Label(c2, SWT.CENTER | SWT.WRAP);
    _centerLabel.setFont(defaultFont);
    _centerLabel.setText(_text);
    _centerLabel.setForeground(_ui.getColor(CENTER_LABEL_COLOR));
    
    return _content;
  }
}
