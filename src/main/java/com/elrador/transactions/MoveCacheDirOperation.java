/*
 * Moves the cache directory from the stored source path to the stored destination, with a
 * disk-space check, a progress dialog and a final update to the cache settings. doOperation keeps
 * checking while the user answers Yes to retrying after a space shortfall, and a No answer raises
 * ShutdownRequest. It then counts files to set the progress total, copies and deletes recursively
 * through move, hides the destination and records it as the real cache directory.
 * performStartupOps passes each stored operation of this action to start and turns failures into
 * ShutdownRequest.
 */
package com.elrador.transactions;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.DBOps;
import com.elrador.link.MoveProgressDispatcher;
import com.elrador.os.NativeHelper;
import com.elrador.ui.MiniProgressManager;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.TreeWalker;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sf.persist.annotations.Table;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * A record for the time consuming task of moving cache dir from one location
 * to another.
 */
@Table(name="TransactionalOperation")
public class MoveCacheDirOperation extends TransactionalOperation
{
	protected static I18n i18n = I18nFactory.getI18n(MoveCacheDirOperation.class, "com.elrador.i18n.Messages");
	
	public MoveCacheDirOperation()
	{
	}
	
	public MoveCacheDirOperation(File src, File dst)
	{
		super();
		// Both paths are stored absolute, so reading the record back does not depend on the
		// working directory.
		dbStatus = DBOps.DB_STATUS.DB_INSERT;
		setAction(TransactionalOperation.Action.MOVE_CACHE_DIR.getValue());
		setSourcePath(src.getAbsolutePath());
		setDestPath(dst.getAbsolutePath());
	}

	public void doOperation() throws Exception
	{
		File src = new File(getSourcePath());
		File dst = new File(getDestPath());
		try
		{
			int yesNoCancel;
			do
			{
				// Reset on each pass: when space is enough no dialog is shown, and -1 matches
				// neither YES nor NO, so the loop ends and the move goes ahead.
				yesNoCancel = -1;
				long neededSpace = FileUtility.folderSize(src);

				// The destination is created first because its path is what the disk-space query
				// is given.
				if (!dst.exists())
					dst.mkdirs();
				
				long availableSpace = NativeHelper.getDiskSpace(dst.getAbsolutePath());
			
				if (neededSpace > availableSpace)
				{
					// The message reports the shortfall: needing 5 GB with 3 GB free shows 2 GB.
					yesNoCancel = ZumoUI.getInstance().showMessage(
							i18n.tr("You need {0} of free space on {1} in order to move your {2} cache directory.  " +
							"Please free up some space and try again.  Would you like to try again now?",
							UIHelper.readableBytes(neededSpace-availableSpace,0),
							dst.getAbsolutePath(),
							GeneralConfig.getBrandName()),
							i18n.tr("Not enough space"),
							SWT.YES | SWT.NO | SWT.ICON_ERROR);
				}
			
				if (yesNoCancel == SWT.NO)
					// user decided to give up, so we throw a shutdown request
					throw new ShutdownRequest("User chose not to try again");
			} while (yesNoCancel == SWT.YES);
			
			MoveProgressDispatcher dispatcher = new MoveProgressDispatcher();
			MiniProgressManager.openProgress(dispatcher, i18n.tr("Moving Cache Directory"), i18n.tr("Moving Cache Directory..."));
			
			// The total lets the dispatcher report progress as move calls fileFinished.
			long filesToMove = countFilesToMove(src);
			
			dispatcher.setTotal(filesToMove);
	      
			// now do move
      
			move(src, dst, dispatcher);
			// The settings change only after the whole move has succeeded; an exception leaves
			// them pointing at the old directory.
			NativeHelper.hideFile(dst.getAbsolutePath());
			
			CacheSettings.setUserCacheDirReal(dst);
			dispatcher.dispatchComplete();
		}
		catch (IOException e)
		{
		    // Any IOException from move, including a stalled folder or an undeletable file, ends
		    // in this message and a ShutdownRequest.
		    ZumoUI.getInstance().showMessage(
		            i18n.tr("An error occurred while moving your cache directory.  " +
                            "Please free up some more space on {0} and run {1} again to complete the move.",
							dst.getAbsolutePath(),
							GeneralConfig.getBrandName()),
			        i18n.tr("Not enough space"),
			        SWT.OK | SWT.ICON_ERROR);
			throw new ShutdownRequest("User chose not to try again");
		}
		catch (SWTException e)
		{
			// showMessage fails when the display has been disposed
			
			throw new TransactionException();
		}
	}
	
    public static void performStartupOps() throws ComponentException
    { 
    	// A null list means there are no recorded moves to run.
    	List<MoveCacheDirOperation> moveOperations = getByAction(MoveCacheDirOperation.class, Action.MOVE_CACHE_DIR);
    	if (moveOperations != null)
    	{
    		for (MoveCacheDirOperation mode : moveOperations)
			{
    			try
    			{
    				mode.start();
    			}
    			catch (ComponentException e)
    			{
    				// ComponentException passes through unchanged, while any other exception is
    				// wrapped in a ShutdownRequest carrying its text.
    				throw e;
    			}
    			catch (Exception e)
    			{
    				throw new ShutdownRequest("Exception encountered in during move operation" + e);
    			}
    		}
        }
    }

	private static long countFilesToMove(File directory)
	{
		// A one-element array, because the anonymous walker cannot assign to a captured local
		// variable.
		final long[] filesToMove = new long[1];
		filesToMove[0] = 0;
		
		TreeWalker walker = new TreeWalker()
		{
			@Override
		    public void processFile(File file)
            {
				filesToMove[0] = filesToMove[0] + 1;
			}
		};
		
		walker.walk(directory, true);
		return filesToMove[0];
	}

    private static void move(File current, File dst, MoveProgressDispatcher dispatcher) throws IOException
    {
    	// A file is copied and then deleted at the end, while a directory is created at the
    	// destination and its children are moved into it.
    	if (!current.isDirectory())
		{
			FileUtility.copy(current, dst);
			dispatcher.fileFinished();
		}
    	else
    	{
    		dst.mkdirs();
            File[] files = current.listFiles();

            if (files == null)
                files = new File[0];

            // After each pass the directory is listed again. If the count is unchanged, for
            // example 4 entries before and 4 after, no progress was made and the move stops with
            // an IOException.
            while (files.length != 0)
            {
                int            fileCount = files.length;

                for (File file : files)
                {
                    move(file, new File(dst, file.getName()), dispatcher);
                }

                // make sure that we are making some progress.
                // if we keep trying to delete the same number of files, the move is going nowhere.
                // Note: we could walk - add up all the frozen files and tell the user exactly
                // what files to close, but all we are going to tell the user is to close all apps.
                
                files = current.listFiles();
                
                if (files == null)
                	files = new File[0];
                else if (fileCount == files.length)
                {
                    throw new IOException(i18n.tr("Cannot complete move.  Please close all programs."));
                }
            }
            
            // A finished directory also counts as one finished item.
            dispatcher.fileFinished();
    	}
        
        // The source is removed once it has been copied, and a failed delete is reported as an
        // open file.
        if (!FileUtility.delete(current))
        {
            throw new IOException(i18n.tr("Cannot complete move because {0} is currently open.  Please close all programs.", current.getName()));
        }
    }
}
