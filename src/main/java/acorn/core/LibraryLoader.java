package acorn.core;

import app.store.Platform;
import app.store.PlatformFactory;

/**
 * Responsible for defining library factories and providing mechanisms for
 * loading them. Use {@link #getLibrary()} to obtain the {@link Platform}.
 */
public abstract class LibraryLoader {

	/**
	 * The library.
	 */
	private static Platform library;

	/**
	 * List of class names that are candidates to load.
	 */
	private static final String[] factoryClassNames =
			{"com.cogo.libjava.common.AcoLibraryFactoryJava",
					"com.drarotec.lib233.common.AgsLibraryFactoryAn233"};

	/**
	 * Searches through the list of given platform names attempting to load
	 * factory classes that implement the {@link PlatformFactory} interface.
	 * 
	 * @param factoryClassNames
	 *            is a list of factory names to search for.
	 * @return an instance of {@link PlatformFactory}. If none could be loaded a
	 *         <code>RuntimeException</code> is thrown.
	 */
	private static PlatformFactory loadFactory(String[] factoryClassNames) {

		Class factoryClass;

		// Attempt to load the given library factories in order, stopping at the first found
		// @formatter:off
		factoryClass = null;
		// Names are tried in array order, so earlier entries take priority. A class that is not
		// found leaves factoryClass null and the loop moves on.
		for (int i = 0; i < factoryClassNames.length; i++)
			try { factoryClass = Class.forName(factoryClassNames[i]);
			} catch (ClassNotFoundException ignore) {}
			finally { if (factoryClass != null) break; }
		// @formatter:on

		// If no library could be found the library cannot be loaded
		if (factoryClass == null) throw new RuntimeException("Unable to instantiate factory");

		// Create and return the instance
		try {
			// The loaded class needs an accessible no-argument constructor.
			return (PlatformFactory) factoryClass.newInstance();
		}
		catch (InstantiationException e) {}
		catch (IllegalAccessException e) {}
		// Reached only when a class was found but could not be instantiated.
		throw new RuntimeException("Unable to instantiate " + factoryClass.getName());
	}

	/**
	 * Returns the library platform.
	 * 
	 * @return {@link Platform}.
	 */
	public static synchronized Platform getLibrary() {
		// Synchronized so that only one library is created. If loading throws, library stays null
		// and the next call tries again.
		if (library == null) library = loadFactory(factoryClassNames).newLibrary();
		return library;
	}
}
