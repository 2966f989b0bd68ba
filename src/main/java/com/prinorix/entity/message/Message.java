/*
 * Wraps a message content object whose stored fields are mostly raw strings or boxed values, with
 * getters that turn null into defaults and parse numbers on demand. Progress, Media and the
 * counter and option types carry the message's parts. MessageConfiguration pairs a frequency
 * string with the time the message last fired. Frequency.shouldFire reads such a configuration and
 * decides whether the message may fire again.
 */
package com.prinorix.entity.message;

import android.text.TextUtils;
import android.widget.ImageView;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.network.content.CueSetContent;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.utils.Predicate;
import com.prinorix.utils.Utils;

import java.io.Serializable;
import java.util.List;

import java8.util.stream.RefStreams;

import timber.log.Timber;

public class Message extends CODESContentObject
{
   private MessageCounter counter;
   private String context;
   private String duration;
   private String link;
   private String height;
   private String width;
   private Integer durationOverMedia;
   private Integer showDuration;
   private Integer descriptionOverMedia;
   private Boolean canBeDismissed;
   private Boolean showLogo;
   private Progress progress;
   private Media media;
   private String scaleType;
   private String objectRotation;
   private CueSetContent.CueRolls[] cues;
   private Integer defaultOption; 
   private List<MessageOption> options;
   private String frequency;

   /**
    * These boxed flags read true only when present and exactly 1, so null, 0 or any other number
    * reads as false.
    */
   public boolean isDurationOverMedia()
   {
      return durationOverMedia != null && durationOverMedia == 1;
   }

   public boolean isShowDuration()
   {
      return showDuration != null && showDuration == 1;
   }

   public boolean isDescriptionOverMedia()
   {
      return descriptionOverMedia != null && descriptionOverMedia == 1;
   }

   /**
    * A missing scale type falls back to FIT. getImageScaleType therefore maps only an explicit
    * FILL to CENTER_CROP, and every other string to CENTER_INSIDE.
    */
   public String getScaleType()
   {
      return scaleType == null ? Type.FIT : scaleType;
   }

   public ImageView.ScaleType getImageScaleType()
   {
      return Type.FILL.equals(getScaleType()) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE;
   }

   /**
    * Returns -1 when no default option is stored.
    */
   public int getDefaultOption() {
	return defaultOption != null ? defaultOption : -1;
   }
   
   /**
    * Returns the option at the defaultOption index only when both are present and the list is
    * longer than the index. For example, index 2 with three options returns the third, and with
    * two options returns null.
    */
   public MessageOption getDefaultMessageOption() {
	   if(defaultOption != null && options != null && options.size() > defaultOption)
	   {
		   return options.get(defaultOption);
	   }
	   
	   return null;
   }
public MessageCounter getCounter() {
	return counter;
}

/**
 * Only the first cue roll is exposed, and a null array gives null.
 */
public CueSetContent.CueRolls getCues() {
	return cues != null ? cues[0] : null;
}

@Override
   public ObjectType getType()
   {
      return ObjectType.MESSAGE;
   }

   @Override
   public void accept(CodesObjectVisitor visitor)
   {
      visitor.visit(this);
   }

   public String getContext()
   {
      return context;
   }

   /**
    * A missing flag means the message can't be dismissed.
    */
   public boolean canBeDismissed()
   {
      return canBeDismissed != null ? canBeDismissed : false;
   }

   /**
    * The parsed float is cast to long, which drops the fraction, so a duration of "2.9" yields 2.
    */
   public long getDuration()
   {
      return (long) Utils.parseFloatValue(duration, 0);
   }

   public String getLink()
   {
      return link;
   }

   public void setLink(String link)
   {
      this.link = link;
   }

   public boolean showLogo()
   {
      return showLogo != null ? showLogo : false;
   }

   public Progress getProgress()
   {
      return progress;
   }

   /**
    * Creates an empty Media on first access and stores it, so callers never get null and later
    * calls return the same instance.
    */
   public Media getMedia()
   {
      if (media == null)
         media = new Media();
      return media;
   }

   /**
    * Divides width by height only when both strings are non-empty and otherwise falls back to a
    * square ratio of 1.0. For example, "1920" and "1080" give about 1.78.
    */
   public float getAspectRatio()
   {
      return !TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)
            ? Float.parseFloat(width) / Float.parseFloat(height)
            : 1.0f;
   }

   public int getWidth()
   {
      return Utils.parseIntValue(width, -1);
   }

   public int getHeight()
   {
      return Utils.parseIntValue(height, -1);
   }

   public String getFrequency()
   {
      return frequency;
   }
   
   public List<MessageOption> getOptions() {
	return options;
}

/**
 * String constants compared against scaleType. The private constructor keeps this holder from
 * being instantiated.
 */
public static final class Type
   {
      private Type() {}

      public final static String FIT = "fit";
      public final static String FILL = "fill";
   }

   /**
    * The colors stay strings and are converted through Utils.parseColor on every call, while the
    * start and end values are returned as plain strings.
    */
   public static class Progress implements Serializable
   {
      private String color;
      private String fillColor;
      private String startValue;
      private String endValue;

      public String getStartValue()
      {
         return this.startValue;
      }

      public String getEndValue()
      {
         return endValue;
      }

      public int getColor()
      {
         return Utils.parseColor(this.color);
      }

      public int getFillColor()
      {
         return Utils.parseColor(this.fillColor);
      }
   }

   public static class Media implements Serializable
   {
      private String videoUrl;
      private String audioUrl;
      private String imageUrl;
      private Boolean autoplay;

      public String getVideoUrl()
      {
         return videoUrl;
      }

      public String getAudioUrl()
      {
         return audioUrl;
      }

      public String getImageUrl()
      {
         return imageUrl;
      }
   }

   /**
    * lastExecuted is in milliseconds, since Frequency compares it against
    * System.currentTimeMillis.
    */
   public static class MessageConfiguration implements Serializable
   {
      private String frequency;
      private long lastExecuted;
      /**
       * Sentinel for a configuration that has never fired; MessageManager relies on it.
       */
      static long NEVER_EXECUTED = -1;

      /**
       * Package-private, so outside code can only use the public constructor, which starts at
       * NEVER_EXECUTED.
       */
      MessageConfiguration(String frequency, long lastExecuted) 
      {
         this.frequency = frequency;
         this.lastExecuted = lastExecuted;
      }

      public MessageConfiguration(String frequency)
      {
         this(frequency, NEVER_EXECUTED);
      }

      public String getFrequency()
      {
         return this.frequency;
      }

      public long getLastExecuted()
      {
         return this.lastExecuted;
      }

      public void setFrequency(String frequency)
      {
         this.frequency = frequency;
      }

      public void setLastExecuted(long lastExecuted)
      {
         this.lastExecuted = lastExecuted;
      }
   }

   /**
    * Each constant carries a predicate over the last execution time. UNKNOWN, NONE and ONCE never
    * fire through it, and ALL always fires.
    */
   public enum Frequency
   {
      UNKNOWN(last_executed -> false),
      NONE(last_executed -> false),
      /**
       * Only asked after a first showing: a context at NEVER_EXECUTED passes before it is asked,
       * and a new message is shown without asking and keeps NEVER_EXECUTED.
       */
      ONCE(last_executed -> false),
      ALL(last_executed -> true),
      /**
       * A NEVER_EXECUTED value of -1 is below any session start of zero or more, so it fires.
       */
      SESSION(last_executed -> last_executed < MessageManager.getInstance().getSessionStartTimestamp()),
      /**
       * These thresholds are given in seconds and scaled to milliseconds before being compared
       * against the millisecond difference.
       */
      DAILY(last_executed -> System.currentTimeMillis() - last_executed > 86400 * 1000L),
      /**
       * 604800 s is seven days and 2592000 s is thirty days, not a calendar month. A lastExecuted
       * of -1 puts the difference above every threshold, so a message that never fired passes.
       */
      WEEKLY(last_executed -> System.currentTimeMillis() - last_executed > 604800 * 1000L),
      MONTHLY(last_executed -> System.currentTimeMillis() - last_executed > 2592000 * 1000L);

      private final Predicate<Long> shouldFireFunc;

      Frequency(Predicate<Long> shouldFireFunc)
      {
         this.shouldFireFunc = shouldFireFunc;
      }

      private boolean shouldFire(long last_executed)
      {
         return this.shouldFireFunc.test(last_executed);
      }

      /**
       * Named frequencies delegate to their predicate. Anything fromName can't match is tried as a
       * number of seconds, so "3600" fires once more than 3,600,000 ms have passed. A null or
       * non-numeric string makes Long.parseLong throw NumberFormatException, which is logged and
       * gives false.
       */
      public static boolean shouldFire(MessageConfiguration message_config)
      {
         String frequency_string = message_config.getFrequency();
         long last_executed = message_config.getLastExecuted();
         Frequency frequency = Frequency.fromName(frequency_string);

         if(frequency != UNKNOWN)
            return frequency.shouldFire(last_executed);

         // Stays false unless the numeric branch succeeds, so unparseable frequencies never fire.
         boolean shouldFire = false;

         try
         {
            long seconds = Long.parseLong(frequency_string);
            // Milliseconds since the last run, compared against the parsed seconds scaled to
            // milliseconds, as the named thresholds are.
            long millisSinceLastExecuted = (System.currentTimeMillis() - last_executed);
            shouldFire = millisSinceLastExecuted > seconds * 1000L;
         }
         catch (NumberFormatException e)
         {
            Timber.e("encountered unknown message frequency: %s", frequency_string);
         }

         return shouldFire;
      }

      /**
       * Only the constant's lower-cased name is compared, so "daily" matches but "DAILY" falls to
       * UNKNOWN. "unknown" matches UNKNOWN, which shouldFire then tries as a number and rejects.
       */
      public static Frequency fromName(String name)
      {
         return RefStreams.of(Frequency.values())
                .filter(frequency -> frequency.name().toLowerCase().equals(name))
                .findAny()
                .orElse(Frequency.UNKNOWN);
      }
   }
}
