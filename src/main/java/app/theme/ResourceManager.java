package app.theme;

import app.defect.AppLogger;
import app.defect.Subsystem;

import files.FirmwareFile;

/**
 * Resource manager application class. Manages resources that are downloaded at
 * runtime via the OTA service. Resources can be queried at runtime to
 * dynamically load content.
 * 
 * Now only images resource.
 * 
 * @see app.theme.ScreenLayout
 */
public class ResourceManager {
	private static ResourceManager instance;
	// The resource information: path and MD5 hash string.
	// Used by getImagesDir().
	private FirmwareFile imagesDir;
	// The MD5 hash information.
	private String currentMd5; // The MD5 hash of the images resources.

	// Error logging.
	AppLogger log = new AppLogger(Subsystem.RES);

	/**
	 * Returns the singleton instance of the resource manager.
	 */
	public static synchronized ResourceManager getInstance() {
		if (instance == null)
			instance = new ResourceManager();

		return instance;
	}

	/**
	 * Creates a new resource manager.
	 */
	private ResourceManager() {
	}

	/**
	 * @return The fully-qualified name of the directory from which images
	 *         resources can be read; or <code>null</code> if no such directory
	 *         exists.
	 */
	public FirmwareFile getImagesDir(String resourceType) {
		if (resourceType.equals("images")) {
			return imagesDir;
		}

		log.error(this, "request for unrecognised resource type: "
				+ resourceType);
		return null;
	}

	/**
	 * Sets the current MD5 hash string.
	 * 
	 * @param md5
	 *            The current MD5 hash should be set to this string.
	 */
	void setCurrentMd5(String md5) {
		currentMd5 = md5;
	}

	/**
	 * Sets a resource type (i.e. images resources) that pointing to a folder.
	 * 
	 * @param resourceType
	 *            The resource type.
	 * @param pathName
	 *            The fully qualified path name to the resource.
	 */
	void setResource(String resourceType, FirmwareFile pathName) {
		if (resourceType.equals("images")) {
			imagesDir = pathName;
		} else {
			log.warn(this, "ignoring unrecognised resource type: "
					+ resourceType);
		}
	}
}
