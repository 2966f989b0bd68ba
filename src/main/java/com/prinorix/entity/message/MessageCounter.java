/*
 * Holds a message counter's boxed value, which may be null, along with its format and color
 * strings, all read-only.
 */
package com.prinorix.entity.message;

import java.io.Serializable;

public class MessageCounter implements Serializable
{
   private Integer value;
   private String format;
   private String color;

   public Integer getValue()
   {
      return value;
   }

   public String getFormat()
   {
      return format;
   }

   public String getColor()
   {
      return color;
   }
}
