/*
 * Checks a requested computer name and, if a name was already set, renames the watched root folder
 * to it. It then stores the name locally and sends it to the server on a background thread. The
 * name lives in the inherited property table under the "computerName" key, not in a column, so it
 * is saved with the operation record. The one-argument constructor puts the name there, and
 * doOperation reads it back through getComputerName.
 */
package com.elrador.transactions;

import com.elrador.configuration.AppSettings;
import com.elrador.db.DBOps;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;
import com.elrador.ui.settings.ComputerNameSettingsPage;
import com.elrador.util.SafeRunnable;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.sf.persist.annotations.NoColumn;
import net.sf.persist.annotations.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

@Table(name = "TransactionalOperation")
public class ComputerNamingOperation extends TransactionalOperation
{
    protected static I18n   i18n          = I18nFactory.getI18n(ComputerNamingOperation.class, "com.elrador.i18n.Messages");
    protected static Log       logger     = LogFactory.getLog(ComputerNamingOperation.class);
    /**
     * Key for the name in the inherited property table.
     */
    protected static String COMPUTER_NAME = "computerName";

    public ComputerNamingOperation()
    {
    }
    
    public ComputerNamingOperation(String pComputerName)
    {
        // Marks the record as new so that saving inserts it instead of updating it.
        dbStatus = DBOps.DB_STATUS.DB_INSERT;
        setComputerName(pComputerName);
    }

    public void doOperation() throws Exception
    {
        String newName = getComputerName();
        // Rejects an empty name, a name that the getInvalidCharsRegex(false) pattern matches in
        // full (String.matches needs a whole-string match), and the settings page's placeholder
        // text.
        if (newName.length()==0 || newName.matches(RemoteFile.getInvalidCharsRegex(false)) || newName.equals(ComputerNameSettingsPage.NAME_INPUT_INITIAL_TEXT))
        {
            throw new Exception(i18n.tr("The computer name you entered is invalid.\n\n" +
                    "The name must not be empty and must not contain any of the following characters: {0}",
                    RemoteFile.getInvalidCharsString()));
        }
        
        String oldComputerName = AppSettings.getComputerName(false);
        // On a first naming there is no folder to rename, so only the local setting and the server
        // are updated.
        if (oldComputerName != null && oldComputerName.length() > 0)
        {
            RemoteFile watchedRoot = RemoteFile.getWatchedRoot();
            if (watchedRoot != null)
            {
                // If a sibling already has the new name, the rename is skipped, but the new name
                // is still stored below.
                if (watchedRoot.getParentFile().getChildByName(newName, true) == null)
                {
                    String newPath = RemoteFile.getRemotePath(watchedRoot.getParentFile().getRemotePath(), newName);
                    // The folder is saved and an upload forced only when the rename succeeds.
                    if (watchedRoot.renameToTransaction(watchedRoot, newPath, false, false))
                    {
                        watchedRoot.save();
                        SyncManager.getInstance().forceUpload();
                    }
                }
            }
        }
        
        // The name is stored locally before the server call, so a server failure leaves the local
        // name changed and is only logged.
        AppSettings.setActualComputerName(newName);
        setComputerNameOnServer();
    }
    
    protected void setComputerName(String pComputerName)
    {
        // Reuses the existing table so other stored properties are kept, and creates one only when
        // there is none.
        Hashtable<String, Object> props = getOtherProperties();
        if (props == null)
        {
            props = new Hashtable<String, Object>();
        }
        props.put(COMPUTER_NAME, pComputerName);
        setOtherProperties(props);
    }
    
    @NoColumn
    protected String getComputerName()
    {
        // Returns "" when there is no table or key, and doOperation rejects "" as invalid.
        String result = "";
        Hashtable<String, Object> props = getOtherProperties();
        if (props != null && props.containsKey(COMPUTER_NAME))
        {
            result = (String) props.get(COMPUTER_NAME);
        }
        
        return result;
    }
    
    protected void setComputerNameOnServer()
    {
        // A daemon thread named "UpdateComputer" does the server update, so doOperation does not
        // wait for the network and the thread never keeps the JVM running; a RemoteServerException
        // is logged, not rethrown.
        Thread thread = new Thread(new SafeRunnable(){
            @Override
            public void safeRun() {
                try {
                    Map<String, Object> info = new HashMap<String, Object>();
                    info.put("name", getComputerName());
                    ServerAPI.getInstance().updateMachineInfo(info);
                } catch (RemoteServerException e) {
                    ComputerNamingOperation.this.log.error("Could not update computer name on the server", e);
                }
            }    
      }, "UpdateComputer");
      
      thread.setDaemon(true);
      thread.start();

    }
}
