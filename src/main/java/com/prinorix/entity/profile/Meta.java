/*
 * Carries profile categories. The getter never returns null but hands back a new empty list when
 * none are set, so anything added to that list is not kept.
 */
package com.prinorix.entity.profile;

import com.prinorix.entity.social.CODESCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Meta implements Serializable
{
   private List<CODESCategory> categories;

   public List<CODESCategory> getCategories()
   {
      return categories == null ? new ArrayList<>() : categories;
   }

   public void setCategories(final List<CODESCategory> categories)
   {
      this.categories = categories;
   }
}
