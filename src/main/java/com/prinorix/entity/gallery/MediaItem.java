/*
 * Holds one gallery entry, image or video, as a serializable bean. The video flag is fixed by the
 * constructor and can't change, while every other field starts at a default and is filled in
 * through setters afterwards.
 */
package com.prinorix.entity.gallery;

import java.io.Serializable;

public class MediaItem implements Serializable
{
   private final boolean isVideo;
   private String fileUri;
   private String thumbnailUri;
   private int width;
   private int height;

   /**
    * Until their setters are called, orientation and duration read as 0 and the content provider
    * id reads as -1.
    */
   private int orientation = 0;
   private int durationMillis = 0;
   private long contentProviderId = -1;

   public MediaItem(boolean isVideo)
   {
      this.isVideo = isVideo;
   }

   public String getThumbnailUri()
   {
      return thumbnailUri;
   }

   public void setThumbnailUri(String thumbnailUri)
   {
      this.thumbnailUri = thumbnailUri;
   }

   public boolean isVideo()
   {
      return isVideo;
   }

   public String getFileUri()
   {
      return fileUri;
   }

   public void setFileUri(String fileUri)
   {
      this.fileUri = fileUri;
   }

   public long getContentProviderId()
   {
      return contentProviderId;
   }

   public void setContentProviderId(long contentProviderId)
   {
      this.contentProviderId = contentProviderId;
   }

   public int getWidth()
   {
      return width;
   }

   public void setWidth(int width)
   {
      this.width = width;
   }

   public int getHeight()
   {
      return height;
   }

   public void setHeight(int height)
   {
      this.height = height;
   }

   public int getOrientation()
   {
      return orientation;
   }

   public void setOrientation(int orientation)
   {
      this.orientation = orientation;
   }

   public int getDurationMillis()
   {
      return durationMillis;
   }

   public void setDurationMillis(int durationMillis)
   {
      this.durationMillis = durationMillis;
   }
}
