/*
 * Keeps a user's social stats as strings and converts them to numbers only when a count changes.
 * Each increment or decrement parses the current value, changes it by one, writes the result back
 * as a string and returns it. Decrements stop at zero. The follow state is also a string, written
 * as "true" or "false" by setFollowing and read case-insensitively.
 */
package com.prinorix.entity.profile;

import android.text.TextUtils;

import com.prinorix.utils.Utils;

import java.io.Serializable;

public final class UserSocial implements Serializable
{
   private String biography;
   private String numFollowers;
   private String numFollowing;
   private String numPosts;
   private String isFollowing;

   public String getBiography()
   {
      return biography;
   }

   public String getNumFollowers()
   {
      return numFollowers;
   }

   public String getNumFollowing()
   {
      return numFollowing;
   }

   public String getNumPosts()
   {
      return numPosts;
   }
   
   /**
    * Counts posts only when the string is non-empty and all digits, and returns 0 otherwise. "12"
    * gives 12, while "-3" or "1,2" give 0.
    */
   public int getPostsInt() {
	   if(!TextUtils.isEmpty(numPosts) && TextUtils.isDigitsOnly(numPosts)) {
		   return Integer.parseInt(numPosts);
	   }
	return 0;
   }

   public boolean isFollowing()
   {
      return "true".equalsIgnoreCase(isFollowing);
   }

   public void setBiography(final String biography)
   {
      this.biography = biography;
   }

   public void setNumFollowers(final String numFollowers)
   {
      this.numFollowers = numFollowers;
   }

   public void setNumFollowing(final String numFollowing)
   {
      this.numFollowing = numFollowing;
   }

   public void setNumPosts(final String numPosts)
   {
      this.numPosts = numPosts;
   }

   public void setFollowing(final boolean following)
   {
      this.isFollowing = following ? "true" : "false";
   }
   
   /**
    * At zero, or on text getPostsInt can't read, numPosts is left as it was and returned
    * unchanged, so "abc" stays "abc".
    */
   public String decrementNumPosts() {
	   int numUnbox = getPostsInt();
	   if(numUnbox > 0) {
		   numPosts = String.valueOf(--numUnbox);
	   }
	   return numPosts;
   }
   
   /**
    * Text that getPostsInt can't read counts as 0, so "abc" becomes "1".
    */
   public String incrementNumPosts() {
	   int numUnbox = getPostsInt() + 1;
	   numPosts = String.valueOf(numUnbox);
	   return numPosts;
   }
   
   public String decrementNumFollowers() {
	   int numUnbox = Utils.parseIntValue(getNumFollowers(), 0);
	   if(numUnbox > 0) {
		   numFollowers = String.valueOf(--numUnbox);
	   }
	   return numFollowers;
   }
   
   /**
    * Increments always overwrite the stored string, unlike decrements, which leave it untouched
    * once the count is zero.
    */
   public String incrementNumFollowers() {
	   int numUnbox = Utils.parseIntValue(getNumFollowers(), 0) + 1;
	   numFollowers = String.valueOf(numUnbox);;
	   return numFollowers;
   }
   
   public String decrementNumFollowing() {
	   int numUnbox = Utils.parseIntValue(getNumFollowing(), 0);
	   if(numUnbox > 0) {
		   numFollowing = String.valueOf(--numUnbox);
	   }
	   return numFollowing;
   }
   
   public String incrementNumFollowing() {
	   int numUnbox = Utils.parseIntValue(getNumFollowing(), 0) + 1;
	   numFollowing = String.valueOf(numUnbox);;
	   return numFollowing;
   }
}
