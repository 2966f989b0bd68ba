/*
 * Describes one choice in a message: a title, a link and the content objects it carries.
 * getFirstObject returns the first object, or null when the list is null or empty.
 */
package com.prinorix.entity.message;

import com.prinorix.entity.CODESContentObject;

import java.io.Serializable;
import java.util.List;

public class MessageOption implements Serializable
{
	private String title;
	   private String link;
	   private List<CODESContentObject> objects;

	   public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}
	
	public List<CODESContentObject> getObjects() {
		return objects;
	}
	
	public CODESContentObject getFirstObject() {
		  return objects != null && objects.size() > 0 ? objects.get(0) : null;
	}
}
