package app.messages;

import acorn.core.LibraryLoader;

/**
 * Key of this application's entry in a message's "stl" record: the loaded library's component
 * suffix, the same key applyConfigId writes to.
 */
final class ApplicationKey
   {
   private ApplicationKey()
      {
      }

   static String getKey()
      {
      return LibraryLoader.getLibrary().getNetworkInfo().getSuffix();
      }
   }
