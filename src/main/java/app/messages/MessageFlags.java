package app.messages;

/**
 * A wrapper for message flags.
 */
public class MessageFlags
{
   /**
    * Each field holds one flag. Only eventType can change after construction.
    */
   private final MessageOrigin origin;
   private final YesNoPrompt category;
   private final YesNoResponse networkType;
   private YesNoFlag eventType;
   private final YesNoIndicator channel;
   private final YesNoSetting2 quality;
   private final YesNoSetting delivery;


   /**
    * Create a MessageFlags object without the delivery flag.
    * 
    * @param origin the message origin
    * @param category the category flag
    * @param networkType the network flag
    * @param eventType the event type flag
    * @param channel the channel flag
    * @param quality the quality flag
    */
   MessageFlags( MessageOrigin origin, YesNoPrompt category, YesNoResponse networkType, YesNoFlag eventType,
                 YesNoIndicator channel, YesNoSetting2 quality )
   {
      super();
      this.origin = origin;
      this.category = category;
      this.networkType = networkType;
      this.eventType = eventType;
      this.channel = channel;
      this.quality = quality;
      // This constructor always sets delivery to NO.
      this.delivery = YesNoSetting.NO;
   }


   /**
    * Return true if the message contains an eventType flag.
    * 
    * @return true if eventType
    */
   final boolean hasEventTypeC()
   {
      // Each check compares one field by equals against a single constant, so a null flag throws
      // here.
      return eventType.equals( YesNoFlag.YES );
   }


   /**
    * Return true if the message contains an delivery flag.
    * 
    * @return true if delivery
    */
   final boolean hasDeliveryFlag()
   {
      return delivery.equals( YesNoSetting.YES );
   }


   /**
    * Return true if the message contains an network flag.
    * 
    * @return true if network
    */
   final boolean hasNetworkFlag()
   {
      return networkType.equals( YesNoResponse.YES );
   }


   /**
    * Return true if the message contains an qualityFlag.
    * 
    * @return true if quality
    */
   final boolean hasQualityFlag()
   {
      return quality.equals( YesNoSetting2.YES );
   }


   /**
    * Return true if the message contains an origin flag.
    * 
    * @return true if origin
    */
   final boolean hasOriginFlag()
   {
      // Unlike the other checks, this one tests for the INTERNAL origin rather than for a YES
      // value.
      return origin.equals( MessageOrigin.INTERNAL );
   }


   /**
    * Return true if the message contains a channel flag.
    * 
    * @return true if channel
    */
   final boolean hasChannelFlag()
   {
      return channel.equals( YesNoIndicator.YES );
   }


   /**
    * Return true if the message contains a category flag.
    * 
    * @return true if category
    */
   final boolean hasCategoryFlag()
   {
      return category.equals( YesNoPrompt.YES );
   }


   /**
    * Set the event type.
    * 
    * @param eventType the event type
    */
   final void setEventType( YesNoFlag eventType )
   {
      // The only mutator; the other flags stay as constructed.
      this.eventType = eventType;
   }


   /**
    * Create a MessageFlags object with all flags.
    * 
    * @param origin the message origin
    * @param category the category flag
    * @param networkType the network flag
    * @param eventType the event type flag
    * @param channel the channel flag
    * @param quality the quality flag
    * @param delivery the delivery flag
    */
   MessageFlags( MessageOrigin origin, YesNoPrompt category, YesNoResponse networkType, YesNoFlag eventType,
                 YesNoIndicator channel, YesNoSetting2 quality, YesNoSetting delivery )
   {
      super();
      this.origin = origin;
      this.category = category;
      this.networkType = networkType;
      this.eventType = eventType;
      this.channel = channel;
      this.quality = quality;
      // This constructor is the only way to set delivery to anything but NO.
      this.delivery = delivery;
   }
}
