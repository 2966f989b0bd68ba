/*
 * Describes one content row of a section: where to fetch it from through the NetworkRequest
 * methods, how to draw it (style, format, scale, image) and what kind of data it holds. Most
 * fields come from plist keys, but section, the pager flag and the thumbnail format cache are set
 * at run time instead. Type predicates compare the type string with fixed constants and drive
 * caching, swipe-to-refresh and login decisions. Getters for optional booleans and the scale
 * factor substitute defaults for null.
 */
package com.prinorix.manager.configuration;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.row.Gamification;
import com.prinorix.manager.configuration.plist.PListField;
import com.prinorix.manager.thumbnail.ThumbnailFormat;
import com.prinorix.manager.thumbnail.ThumbnailFormatFactory;

import java.io.Serializable;
import java.util.Map;

import java8.util.Optional;

public final class Row extends BaseConfigEntity implements Serializable, NetworkRequest, Cloneable {

	/**
	 * Values compared against the style field; isStyleSlider, isStyleTable and isStyleGrid each
	 * test one of them.
	 */
	public static final String STYLE_TABLE = "table";
	public static final String STYLE_FEED = "feed";
	public static final String STYLE_SLIDER = "slider";
	public static final String STYLE_GRID = "grid";


	/**
	 * Type strings matched exactly and case-sensitively by the contains and support methods below.
	 */
	private static final String TYPE_FAVORITES = "favorites";

	private static final String TYPE_RECENT = "recent";

	private static final String TYPE_COMMENTS = "comments";

	private static final String TYPE_PLAYLISTS = "playlists";

	private static final String TYPE_NOTIFICATIONS = "notifications";

	private static final String TYPE_FOLLOWERS = "followers";

	private static final String TYPE_FOLLOWING = "following";

	private static final String TYPE_POLL_OPTIONS = "get_poll_options";

	private static final String TYPE_CHARACTERS = "characters";

	@PListField("title")
	private String title;

	@PListField("type")
	private String type;

	@PListField("endpoint")
	private String endpoint;

	@PListField("method")
	private String method;

	@PListField(mapOf = String.class, value = "parameters")
	private Map<String, String> parameters;

	@PListField("icon")
	private String icon;

	@PListField("auto_advance")
	private Boolean autoAdvance;


	/**
	 * Not bound to a plist key; only setSection fills it.
	 */
	private String section;

	@PListField("style")
	private String style;

	@PListField("detail")
	private Section detail;

	@PListField("reference_object")
	private CODESContentObject referenceObject;

	@PListField(mapOf = String.class, value = "redirect_parameters")
	private Map<String, String> redirectParameters;

	@PListField("filter")
	private String filter;

	@PListField("insert_user_posts")
	private Boolean insertUserPosts;

	@PListField("authenticated")
	private Boolean authenticated;

	@PListField("local_store")
	private Boolean localStore;

	private Gamification gamification;

	@PListField("scale_factor")
	private Float scaleFactor;

	@PListField("format")
	private String format;

	@PListField("allow_sync")
	private Boolean allowSync;

	@PListField("image")
	private RowImage image;

	@PListField("link")
	private String link;

	/**
	 * Built lazily from format by getFormat and kept afterwards.
	 */
	private ThumbnailFormat thumbnailFormatObj;

	/**
	 * Run-time flag, not loaded from the plist, toggled through setIsInPager.
	 */
	private boolean isInPager = false;

	public void setSection(String section) {
		this.section = section;
	}

	public String getSection() {
		return section;
	}


	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	@Override
	public String getEndpoint() {
		return endpoint;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public Map<String, String> getExtendedParameters() {
		// Redirect parameters serve as this row's extended parameters.
		return redirectParameters;
	}

	public String getStyle() {
		// A null style becomes an empty string here, but the isStyle methods test the raw field,
		// so a null style makes them all false.
		return style == null ? "" : style;
	}

	public String getFilter() {
		return filter;
	}

	public Boolean getAutoAdvance() {
		return autoAdvance == null ? false : autoAdvance;
	}

	public Section getDetail() {
		return detail;
	}

	public Map<String, String> getRedirectParameters() {
		return redirectParameters;
	}

	public Boolean getAuthenticated() {
		return authenticated;
	}

	public Boolean getLocalStore() {
		return localStore;
	}

	public ThumbnailFormat getFormat() {
		// Builds the ThumbnailFormat once and reuses it; if the factory returns null, it is asked
		// again on the next call.
		if (thumbnailFormatObj == null) {
			thumbnailFormatObj = ThumbnailFormatFactory.create(format);
		}
		return thumbnailFormatObj;
	}

	public Boolean getAllowSync() {
		return this.allowSync;
	}

	@SuppressWarnings("unused")
	public boolean isStyleSlider() {
		return STYLE_SLIDER.equals(style);
	}

	public boolean isStyleTable() {
		return STYLE_TABLE.equals(style);
	}

	@SuppressWarnings("unused")
	public boolean isStyleGrid() {
		return STYLE_GRID.equals(style);
	}

	@Override
	protected Row clone() throws CloneNotSupportedException {
		return (Row) super.clone();
	}

	public boolean containsFavorites() {
		return TYPE_FAVORITES.equals(type);
	}

	public boolean containsPollOptions() {
		return TYPE_POLL_OPTIONS.equals(type);
	}

	public boolean containsRecents() {
		return TYPE_RECENT.equals(type);
	}

	public boolean containsComments() {
		return TYPE_COMMENTS.equals(type);
	}

	public boolean containsPlaylists() {
		return TYPE_PLAYLISTS.equals(type);
	}

	public boolean containsNotifications() {
		return TYPE_NOTIFICATIONS.equals(type);
	}

	/**
	 * True for followers, following, comments, playlists and favorites. For example, type "recent"
	 * is false here even though forAuthenticatedUser is true for it.
	 */
	public boolean notSaveInCache() {
		return containsFollows() ||
				containsComments() ||
				containsPlaylists() ||
				containsFavorites();
	}

	public boolean isContainCharacters() {
		return TYPE_CHARACTERS.equals(type);
	}

	public boolean containsFollows() {
		return TYPE_FOLLOWERS.equals(type) || TYPE_FOLLOWING.equals(type);
	}

	public boolean supportSwipeToRefresh() {
		// False only for poll options and comments; every other type, including null, allows
		// refresh.
		return !(TYPE_POLL_OPTIONS.equals(type) || TYPE_COMMENTS.equals(type));
	}

	public boolean forAuthenticatedUser() {
		// Playlists, favorites and recent count as user-specific; followers and following do not.
		return TYPE_PLAYLISTS.equals(type) || TYPE_FAVORITES.equals(type) || TYPE_RECENT.equals(type);
	}

	void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isInsertUserPosts() {
		// A missing insert_user_posts means false.
		return this.insertUserPosts != null ? this.insertUserPosts : false;
	}

	public Gamification getGamification() {
		return gamification;
	}

	public float getScaleFactor() {
		// A missing scale_factor gives 1.0f, so multiplying a size by it leaves the size
		// unchanged.
		return scaleFactor != null ? scaleFactor : 1.0f;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	public Optional<RowImage> getImage() {return Optional.ofNullable(image);}

	public String getLink() {return this.link;}

	public CODESContentObject getReferenceObject() {
		return this.referenceObject;
	}

	public void setIsInPager(boolean is) {
		isInPager = is;
	}

	public boolean getIsInPager() {
		return isInPager;
	}
}
