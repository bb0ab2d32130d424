/*
 * Downloads a newer client build that server data announces, checks its MD5 digest, and installs
 * it on a later start. downloadIfNeeded copies the announced metadata into fields and starts one
 * daemon thread. That thread's run calls downloadAndProcess, which saves the version and flags,
 * streams the file, verifies it, calls the platform hook postDownload and records the file path in
 * AppSettings. At startup, performUpdate reads those saved settings through getUpdateType to
 * choose what to do, and clearLastUpdate resets them all.
 */
package com.elrador.update;

import com.twmacinta.util.MD5;
import com.twmacinta.util.MD5InputStream;
import com.elrador.app.Application;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.app.component.StartupComponent;
import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.UpdateDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public abstract class AutoUpdater implements Runnable, StartupComponent {
	protected Log log = LogFactory.getLog(AutoUpdater.class);
	
	/**
	 * Announced update metadata, set by downloadIfNeeded and read by downloadAndProcess and the
	 * subclasses' getUpdateFileName; postDownload may replace updateFile.
	 */
	protected float updateVersion;
	protected File updateFile;
	protected String updateDigest;
	protected String updateExeDigest;
	protected boolean updateRebootNeeded;
	protected boolean updateFromZip;
	
	/**
	 * Created at most once per instance under the lock in downloadIfNeeded; while it is set, later
	 * calls start nothing.
	 */
	private Thread downloadThread;
	
	protected UpdateDialog dialog;
	
	/**
	 * Cached by getForPlatform and set back to null when a download ends, so the next call builds
	 * a fresh instance that rereads the zip setting.
	 */
	protected static AutoUpdater updater = null;
	
	protected static I18n i18n = I18nFactory.getI18n(AutoUpdater.class, "com.elrador.i18n.Messages");
	
	/**
	 * macOS and Linux get their own subclass; every other platform gets the Windows one.
	 */
	public static AutoUpdater getForPlatform() {
		if (updater != null) return updater;
		
		/* should be specific to each platform */
		if (Platform.isMacOS()) {
			updater = new MacUpdater();
		} else if (Platform.isLinux()) {
			updater = new LinuxUpdater();
		} else {
			updater = new WindowsUpdater();
		}
		return updater;
	}
	
	public AutoUpdater() {
		updateFromZip = AppSettings.getInstallFromZip();
	}
	
	/**
	 * A true result means the installer was launched, so the ShutdownRequest stops the rest of
	 * startup.
	 */
	public void startup() throws ShutdownRequest {
		if (performUpdate()) {
			throw new ShutdownRequest("Installing auto update");
		}
	}
	
	/**
	 * Float.parseFloat throws on a version string that is not a number. Example: running 1.5 with
	 * 1.6 already downloaded, an offer of 1.6 is skipped and an offer of 1.7 goes ahead.
	 */
	public void downloadIfNeeded(Map<String, Object> data) {
		if (data == null || !data.containsKey("update_version")) return;
		
		float version = Float.parseFloat((String) data.get("update_version")); 
		float currentVersion = Application.getVersion();
		
		float downloadedVersion = AppSettings.getDownloadedClientVersion();
		if (version <= currentVersion || version <= downloadedVersion) return;
		
		if (!NativeHelper.canAutoUpdate(version)) return;
		
		boolean updateFromZip = APIHelper.getBooleanValue(data, "update_from_zip", false);
		boolean updateWithReboot = APIHelper.getBooleanValue(data, "update_with_reboot", false);
		String updateDigest = (String) data.get("update_digest");
		this.updateVersion = version;
		this.updateDigest = updateDigest;
		this.updateRebootNeeded = updateWithReboot;
		this.updateFromZip = updateFromZip;
		this.updateExeDigest = (String) data.get("update_exe_digest");
		
		// The lock makes the create-or-return check atomic, so two callers cannot both start a
		// download.
		synchronized(this) {
			if (this.downloadThread == null) {
				this.downloadThread = new Thread(this, "AutoUpdate");
				this.downloadThread.setDaemon(true);
			} else {
				return;
			}
		}
		
		this.downloadThread.start();
	}
	
	public enum UpdateType {
		NONE,
		SILENT,
		UI,
		MANUAL
	}
	
	/**
	 * Uses only saved settings. No newer downloaded build gives NONE. An earlier attempt gives
	 * MANUAL when signed in and NONE otherwise. Otherwise macOS and zip installs are SILENT and
	 * the rest need the UI.
	 */
	public UpdateType getUpdateType() {
		float version = AppSettings.getDownloadedClientVersion();
		float currentVersion = Application.getVersion();
		
		if (version <= currentVersion) return UpdateType.NONE;
		
		if (AppSettings.hasTriedUpdate()) {
			if (Authentication.getInstance().isAuthenticated()) {
				return UpdateType.MANUAL;
			} else {
				return UpdateType.NONE;
			}
		}
		
		if (Platform.isMacOS()) {
			return UpdateType.SILENT;
		}
		if (AppSettings.getInstallFromZip()) {
			return UpdateType.SILENT;
		} else {
			return UpdateType.UI;
		}
	}
	
	/**
	 * Marks the attempt before installing, so a later start with the same build gets MANUAL or
	 * NONE and does not retry.
	 */
	public boolean performSilentUpdate() {
		if (getUpdateType() != UpdateType.SILENT) return false;
		
		File updateFile = new File(AppSettings.getUpdateFile());
		if (updateFile == null || !updateFile.exists()) {
			clearLastUpdate();
			return false;
		}
		
		AppSettings.setTriedUpdate(true);
		AppSettings.save();
		NativeHelper.installSilently();
		try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
		
		return true;
	}
	
	/**
	 * Returns true only when the UI path ran install without an exception, which callers treat as
	 * the signal to shut down; SILENT returns false here because performSilentUpdate handles it.
	 */
	public boolean performUpdate() {
		UpdateType updateType = getUpdateType();
		
		if (updateType == UpdateType.NONE) {
			clearLastUpdate();
			return false;
		}
		
		if (updateType == UpdateType.MANUAL) {
			OpenWebPageCallback callback = new OpenWebPageCallback();
	        callback.setLaunchUrl(URLHelper.constructURL("/download/zumodrive", false));
	        
	        String title = i18n.tr("A new update is available");
	        String message = i18n.tr("Please click here to install the update.");
	        NotificationManager.notifyUser(title, message, callback);
	        
			clearLastUpdate();
			MiscSettings.setSkipUpdateVersion(AppSettings.getDownloadedClientVersion());
			MiscSettings.save();
			return false;
		}
		
		if (updateType == UpdateType.SILENT) return false;
		
		File updateFile = null;
		if (AppSettings.getUpdateFile() != null) {
			updateFile = new File(AppSettings.getUpdateFile());
		}
		
		if (updateFile == null || !updateFile.exists()) {
			clearLastUpdate();
			return false;
		}
		
		// The dialog task runs through asyncExec; the null check in the dispose task covers the
		// case where no dialog exists.
		ZumoUI.asyncExec(new SafeRunnable() {
	        @Override
	        public void safeRun() {
	        	dialog = new UpdateDialog();
	            dialog.open();
	        }
	    });
		
		// Set before install, so a failed install leads to MANUAL or NONE on the next start.
		AppSettings.setTriedUpdate(true);
		AppSettings.save();
		
		try {
			install();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			ZumoUI.asyncExec(new SafeRunnable() {
		        @Override
		        public void safeRun() {
		        	if (dialog != null) {
		        		dialog.dispose();
		        	}
		        }
		    });
		}
	}
	
	/**
	 * Acts only on the OK result, and shuts down only if performUpdate reports that the installer
	 * was launched.
	 */
	public void askInstallUpdate() {
		String details = i18n.tr("{0} will be shut down while it's being updated. It will automatically start after the installation is complete.\n\nClick OK to install the update now.", GeneralConfig.getBrandName());
		String summary = i18n.tr("Install {0} update now?", GeneralConfig.getBrandName());
		// 290: OK/Cancel buttons with an information icon; 32: OK was pressed
		int result = ZumoUI.getInstance().showMessage(details, summary, 290);
		if (result == 32) {
			if(performUpdate()) {
				Application.getInstance().shutdown();
			}
		}
	}
	
	/**
	 * With true the name carries the download's extension; with false it is the bare name, which
	 * the Windows subclass uses as its extraction folder.
	 */
	protected abstract String getUpdateFileName(boolean currentPlatformExtension);
	/**
	 * Runs after the digest check; it may replace updateFile, and any exception discards the
	 * download.
	 */
	protected abstract void postDownload() throws Exception;
	
	/**
	 * Resetting the downloaded version to 0 makes getUpdateType return NONE for any non-negative
	 * running version.
	 */
	public void clearLastUpdate() {
		if (AppSettings.getUpdateFile() != null) {
			FileUtility.delete(new File(AppSettings.getUpdateFile()));
		}
		AppSettings.setDownloadedClientVersion(0f);
		AppSettings.setUpdateFile(null);
		AppSettings.setInstallFromZip(false);
		AppSettings.setTriedUpdate(false);
		AppSettings.setInstallUpdateWithReboot(false);
		AppSettings.save();
	}
	
	public void install() throws Exception {
		NativeHelper.installUpdate(AppSettings.getUpdateFile());
	}
		
	/**
	 * A flagged zip download is tried first; if it fails, the full installer is fetched, but only
	 * for a signed-in user.
	 */
	public void run() {
		if (updateFromZip) {
			if(downloadAndProcess(true)) return; //Finished downloading the zip
		}
		if(Authentication.getInstance().isAuthenticated()) {
			downloadAndProcess(false);
		}
	}

	public boolean downloadAndProcess(boolean updateFromZip) {
		HttpResponse response = null;
		
		try {
			// Cleared first, so no earlier path still marks a file as ready while this one is
			// being written.
			AppSettings.setUpdateFile(null);
			// Zip is used only when this call asks for it and the announcement allows it; the
			// matching digest is picked next.
			this.updateFromZip = updateFromZip && this.updateFromZip;
			this.updateDigest = updateFromZip?this.updateDigest:this.updateExeDigest;
			log.info("Downloading update: " + this.updateVersion + ", digest: " + this.updateDigest);
			// Version and flags are saved before the download; the catch undoes them, and any
			// status other than 200 also goes there.
			AppSettings.setDownloadedClientVersion(updateVersion);
			AppSettings.setInstallUpdateWithReboot(updateRebootNeeded);
			AppSettings.setInstallFromZip(this.updateFromZip);
			updateFile = new File(AppSettings.getUpdateDirectory(), getUpdateFileName(true));
			
			response = ServerAPI.getInstance().getClientUpdate(Float.toString(updateVersion), updateFromZip);
			if(response.getStatusLine().getStatusCode() != 200) {
				throw new RemoteServerException();
			}
			
			InputStream in = response.getEntity().getContent();
			OutputStream out = new FileOutputStream(updateFile);
	
			byte buf[] = new byte[1024 * 10];
			int length = 0;
			while ((length = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, length);
			}
	
			out.flush();
			out.close();
			
			log.info("Finished downloading update to: " + updateFile);
		} catch (Exception e) {
			AppSettings.setDownloadedClientVersion(0f);
			AppSettings.setInstallUpdateWithReboot(false);
			AppSettings.setInstallFromZip(false);
			log.error("Error downloading update", e);
			updater = null;
			return false;
		} finally {
			// Runs on success and failure, releasing the response and saving the settings written
			// above.
			ServerAPI.getInstance().finishResponse(response);
			AppSettings.save();
		}
		
		boolean ret = true;
	
		/* Check the hash */
		String hash = "";
		try {
			MD5InputStream in = new MD5InputStream(new FileInputStream(updateFile));
			byte[] digest = new byte[100 * 1024];
			while (in.read(digest) != -1) ;
			MD5 temp = in.getMD5();
			hash = temp.asHex();
			in.close();
		} catch (IOException e) {
			ret = false;
		}
		
		// A null or empty expected digest skips the check; otherwise the hex string must equal it
		// exactly.
		if (updateDigest != null && updateDigest.length() > 0) {
			if (!hash.equals(updateDigest)) {
				log.error("Update digest mismatch, expected: " + updateDigest + ", actual: " + hash);
				updater = null;
				AppSettings.setDownloadedClientVersion(0f);
				AppSettings.setInstallUpdateWithReboot(false);
				AppSettings.setInstallFromZip(false);
				AppSettings.save();
				FileUtility.delete(updateFile);
				return false;
			}
		}
		
		try {
			log.info("Executing postDownload");
			// postDownload may swap updateFile, so the path is stored after it; clearing the tried
			// flag gives the new build one install attempt.
			postDownload();
			
			AppSettings.setUpdateFile(updateFile.getAbsolutePath());
			AppSettings.setTriedUpdate(false);
			
			log.info("Ready to install update");
		} catch (Exception e) {
			log.error("Error doing post download ops", e);
			// A zero version makes getUpdateType return NONE, so this download is never installed.
			AppSettings.setDownloadedClientVersion(0f);
			updateFile.delete();
			ret = false;
		}

		updater = null;
		AppSettings.save();
		
		// Tests the parameter, not the field, so on any platform other than macOS a full-installer
		// download whose version is still recorded gets the tray item.
		if(!Platform.isMacOS() && !updateFromZip && AppSettings.getDownloadedClientVersion() > 0f) {
		    log.info("Adding install menu item");
			ZumoUI.getInstance().getTray().addInstallItem();
		}
		
		return ret;
	}
}
