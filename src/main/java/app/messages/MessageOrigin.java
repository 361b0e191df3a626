package app.messages;

import acorn.core.NamedValue;

/**
 * Where a message comes from; INTERNAL marks the program's own state messages.
 */
class MessageOrigin extends NamedValue
   {
   MessageOrigin(String name)
      {
      super(name);
      }

   static final MessageOrigin INTERNAL = new MessageOrigin("INTERNAL");
   }
