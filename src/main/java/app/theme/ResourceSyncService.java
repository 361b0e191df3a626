package app.theme;

import app.defect.AppLogger;
import app.defect.Subsystem;

import app.messages.CusGraphicMsg;
import app.messages.CusGraphicRspMsg;

import app.store.Filter2;

import acorn.core.SessionUtils;

import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

import files.FirmwareFile;

import platform.OsVersionHelper;

import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 * Synchronizing resources. This class handles messages between the
 * OTA task and {@link ResourceManager}.
 */
public class ResourceSyncService extends ManagedTask {
  // Application logger.
  private final AppLogger log10 = new AppLogger(Subsystem.RES);
  
  // Resource manager instance.
  private final ResourceManager resourceManager = ResourceManager.getInstance();

  /**
   * The name of the directory in which resources are stored. All resources are
   * stored in this directory, grouped in directories by resource type.
   */
  public static String resourcesDir;

  // The download transactions that may be in progress.
  private Hashtable pendingTransactions = new Hashtable();
  
  static {
	  int osVersion = OsVersionHelper.getOsVersion();
		
		if ((osVersion == 3 || osVersion == 4)) {
			resourcesDir = SessionUtils.getFile("resources");
		} else {
			resourcesDir = SessionUtils.getFile("resources");
		}
  }

  /**
   * Constructs the resource synchroniser task, which will notify any existing
   * resource manager of any resources that are installed locally.
   */
  public ResourceSyncService() {
    super(TaskId.RES);
    if (resourcesDir != null) {
      // Create the resource directory if it does not exist.
      FirmwareFile f = new FirmwareFile(resourcesDir);
      if (!f.exists()) {
        f.createDirectories();
      }

      // Add all existing resource directories to resource manager.
      FirmwareFile imagesDir = new FirmwareFile(resourcesDir + "/images");

      FirmwareFile[] resources = imagesDir.listChildren();

      if (resources != null) {
        for (int ii = 0; ii < resources.length; ii++) {
          String resourceName = "images";
          if (resources[ii].exists()) {
        	log10.info(this, "setting resource: " + resourceName + " to directory: "
                    + resources[ii].getFullPath());
            resourceManager.setResource(resourceName, resources[ii]);
          }
        }
      }
    }
  }

  /**
   * Called on receipt of a new resource list. Compares the resource list to
   * what is locally available, and either deletes resources that are no longer
   * needed, or sends a download request to the OTA task for download of
   * resources that are not available.
   *
   * @param resourceListMsg
   *            The resource list message received from the OTA service.
   */
  private void syncResources(ResourceListMessage resourceListMsg) {
    if (resourcesDir != null) {
      for (int ii = 0; ii < resourceListMsg.size(); ii++) {
        String md5Val = resourceListMsg.getMd5(ii);

        if (!isPathSegment(resourceListMsg.getName(ii)) || !isPathSegment(md5Val)) {
          log10.warn(this, "ignoring resource with invalid name: "
              + resourceListMsg.getName(ii) + " / " + md5Val);
          continue;
        }

        FirmwareFile resDir = new FirmwareFile(resourcesDir + "/"
            + resourceListMsg.getName(ii) + "/" + md5Val);
        if (resDir.exists() && resDir.isDirectory()) {
          if (resourceListMsg.getUrl(ii) == null) {
            SessionUtils.deleteRecursively(resDir);
          }
        } else {
          CusGraphicMsg msg = new CusGraphicMsg();
          msg.setPath(resourceListMsg.getUrl(ii));
          msg.setSendTime(now());

          if (sendMsg(TaskId.OTA, msg)) {
            pendingTransactions.put(msg.getTransactionId(), new PendingDownload(
                resourceListMsg.getName(ii), md5Val));
          }

          // Tracking the current active Md5.
          if (md5Val != null && md5Val.length() > 0)
            resourceManager.setCurrentMd5(md5Val);
        }
      }
    }
  }

  /**
   * Deletes a resource.
   *
   * @param msg
   *            The resource delete message.
   */
  private void deleteResource(ResourceDeleteMessage msg) {
    if ((resourcesDir != null)) {
      if (!isPathSegment(msg.getName())) {
        log10.warn(this, "ignoring delete request with invalid name: " + msg.getName());
        return;
      }
      FirmwareFile resDir = new FirmwareFile(resourcesDir
          + "/" + msg.getName());
      if (resDir.exists() && resDir.isDirectory()) {
        log10.info(this, "deleting resource: " + msg.getName());
        SessionUtils.deleteRecursively(resDir);
      }
    }
  }

  /**
   * Called when a new resource becomes available after downloading. Upon
   * receipt of a new resource: delete all other versions of that resource; and
   * notifies the manager of the location of the new resource.
   *
   * @param cusGraphic
   *            The server response containing the resource file.
   */
  private void handleDownloadResponse(CusGraphicRspMsg cusGraphic) {
    PendingDownload transaction = (PendingDownload) pendingTransactions.remove(Long.valueOf(
        cusGraphic.getTransactionId()));

    if (transaction == null) {
      log10.error(this, "unexpected server response: no transaction id: "
          + cusGraphic.getTransactionId());
      return;
    }

    if (!isPathSegment(transaction.name) || !isPathSegment(transaction.md5)) {
      log10.error(this, "invalid resource name in transaction: "
          + cusGraphic.getTransactionId());
      return;
    }

    if (cusGraphic.getStatus() != HttpURLConnection.HTTP_NO_CONTENT) {

      FirmwareFile baseResDir;
      FirmwareFile resDir;
      FirmwareFile[] resDirs;
      FirmwareFile resFile = cusGraphic.getComponentFile();

      if (resFile != null && !resFile.exists()) {
        log10.error(this, "downloaded resource file does not exist: "
            + resFile.getFullPath());
        return;
      }

      if (resFile != null) {
        Filter2 filter = ResourceTools.getFilter();

        String resFileName = resFile.getFullPath();
        
        if (!filter.isAllowed(resFileName)) {
          log10.error(this, "unable to unpack downloaded resource file: " + resFileName);
          return;
        }

        resDir = new FirmwareFile(resourcesDir + "/"
            + transaction.name + "/" + transaction.md5);

        if (!resDir.exists()) {
          resDir.createDirectory();
        }
        int ext = resFileName.indexOf(".gz");
        int lastSlash = ext;
        resFile = new FirmwareFile(resFileName.substring(0,
            lastSlash));
        filter.matches(resFile.getFullPath(),
            resDir.getFullPath());

        resFile.delete(); // Removing the source file.

        if (!resDir.exists() || !resDir.isDirectory()) {
          SessionUtils.deleteRecursively(resDir);

          return;
        } else {
          log10.info(this, "adding new resource: " + resDir.getFullPath());
          resourceManager.setResource(transaction.name, resDir);
        }

        baseResDir = new FirmwareFile(resourcesDir + "/"
            + transaction.name);
        resDirs = baseResDir.listChildren();

        // Remove resource that is not most recent.
        if (resDirs != null) {
          for (int ii = 0; ii < resDirs.length; ii++) {
            if (!resDirs[ii].getName().equals(transaction.md5)) {
              log10.info(this, "deleting old resource: " + resDirs[ii].getFullPath());

              SessionUtils.deleteRecursively(resDirs[ii]);
            }
          }
        }
      }
    }
  }

  /**
   * Handles server messages: resource lists, resource delete requests, and
   * resource downloads.
   *
   * @param message
   *            The server message.
   */
  @Override
  protected void handleUnknownMessage(TaskId sourceTask, Message2 message) {
    if (message instanceof ResourceListMessage) {
      syncResources((ResourceListMessage) message);
    } else if (message instanceof ResourceDeleteMessage) {
      deleteResource((ResourceDeleteMessage) message);
    } else if (message instanceof CusGraphicRspMsg) {
      handleDownloadResponse((CusGraphicRspMsg) message);
    } else {
      log10.warn(this, "Unrecognized message: source task = "
          + sourceTask.getName() + " message type = " + message.getClass().getName());
    }
  }

  /**
   * Closes the service task.
   *
   * @see app.task.ManagedTask#close(boolean)
   */
  @Override
  public boolean close(boolean forceClose) {
    if (!super.close(forceClose)) {
      return false;
    }

    return true;
  }

  /**
   * @return True if the value can be used as a single directory name below
   *         the resources directory; otherwise, false.
   */
  private static boolean isPathSegment(String s) {
    return s != null && (!s.equals("..") && !s.equals(".")
        && s.indexOf('/') < 0 && s.indexOf('\\') < 0);
  }

  /**
   * Inner class encapsulating a file download in progress.
   */
  private class PendingDownload {
    String name;
    String md5;

    PendingDownload(String name, String md5) {
      this.name = name;
      this.md5 = md5;
    }
  }
}
