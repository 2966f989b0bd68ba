/*
 * Models a screen section loaded from plist keys: title, icons and link, navigation, a colour
 * scheme, nested child sections and the rows it shows. Rows may come under three keys, and
 * getItems picks one list by fixed precedence. Headers are mapped by a Gson name rather than a
 * plist key. fromRow wraps a single Row in a section so that row can be shown on its own.
 */
package com.prinorix.manager.configuration;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.plist.PListField;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess, unused")
public class Section extends BaseConfigEntity implements Serializable, Cloneable {

	/**
	 * Item style values; they are equal to the plist keys for the columns and rows lists.
	 */
	public static final String COLUMNS = "columns";
	public static final String ROWS = "rows";

	@SerializedName("header")
	private List<CODESContentObject> headers;
	@PListField("section")
	private String section;

	@PListField("title")
	private String title;

	@PListField("icon")
	private String icon;

	@PListField("color")
	private String color;

	@PListField("logo")
	private String logo;

	@PListField("link")
	private String link;

	@PListField("nav")
	private Nav nav;

	@PListField(listOf = Row.class, value = "items")
	private List<Row> items;

	@PListField("scheme")
	private Scheme scheme;

	@PListField(listOf = Row.class, value = "columns")
	private List<Row> columns;

	@PListField(listOf = Row.class, value = "rows")
	private List<Row> rows;

	@PListField(listOf = Section.class, value = "children")
	private List<Section> children;


	@PListField("service")
	private String service;

	@PListField("layout_only")
	private Boolean layoutOnly;

	@PListField("icon_back")
	private String iconBack;

	@PListField("icon_selected")
	private String iconSelected;

	@PListField("animate_icon")
	private Boolean animateIcon;

	@PListField("items_style")
	@ItemStyle
	private String itemsStyle;

	/**
	 * Not loaded from the plist; stays true unless fromRow or setEnableTitle turns it off.
	 */
	private boolean enableTitle = true;


	public List<CODESContentObject> getHeaders() {
		// Absent headers give an immutable empty list instead of null.
		if (headers == null) {
			return Collections.emptyList();
		}
		return headers;
	}

	public String getSection() {
		return section;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public String getIconBack() {
		return iconBack;
	}

	public String getService() {
		return service;
	}

	public String getColor() {
		return color;
	}

	public String getLogo() {
		return logo;
	}

	public String getLink() {
		return link;
	}

	public Nav getNav() {
		return nav;
	}

	public Scheme getScheme() {
		return scheme;
	}

	public List<Section> getChildren() {
		return children;
	}

	/* Setters */

	void setIcon(String icon) {
		this.icon = icon;
	}

	void setSection(String section) {
		this.section = section;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setNav(Nav nav) {
		this.nav = nav;
	}

	void setItems(List<Row> items) {
		this.items = items;
	}


	void setLink(String link) {
		this.link = link;
	}

	void setLogo(String logo) {
		this.logo = logo;
	}

	@Override
	protected Section clone() throws CloneNotSupportedException {
		return (Section) super.clone();
	}

	public String getIconSelected() {
		return iconSelected;
	}

	public boolean isLayoutOnly() {
		return layoutOnly != null ? layoutOnly : false;
	}

	public boolean isAnimateIcon() {
		// Unlike layoutOnly, a missing animate_icon defaults to true.
		return animateIcon != null ? animateIcon : true;
	}

	public List<Row> getItems() {
		// Precedence is columns, then rows, then items; a non-null but empty columns list still
		// wins over rows.
		if (columns != null) {
			return columns;
		}
		if (rows != null) {
			return rows;
		}
		return items;
	}

	public String getItemsStyle() {
		return itemsStyle;
	}

	void setItemsStyle(@ItemStyle String itemsStyle) {
		this.itemsStyle = itemsStyle;
	}

	public boolean isEnableTitle() {
		return enableTitle;
	}

	void setEnableTitle(boolean enableTitle) {
		this.enableTitle = enableTitle;
	}

	public static Section fromRow(Row row) {
		// Example: a Row titled "News" of type "feed" yields a section with that title, section
		// "feed", titles disabled, a new Nav, items set to an immutable one-element list, and item
		// style columns. getItems returns that list because columns and rows stay null on a new
		// Section.
		Section section = new Section();
		section.setTitle(row.getTitle());
		section.setSection(row.getType());
		section.setEnableTitle(false);
		section.setNav(new Nav());
		section.setItems(Collections.singletonList(row));
		section.setItemsStyle(COLUMNS);
		return section;
	}

	/**
	 * Marks item style strings; with source retention it is dropped at compile time, and it
	 * defines no members.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ItemStyle {

	}
}
