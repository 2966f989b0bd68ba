/*
 * Mutable holder for one parsed VAST ad: title, creative URL, duration, delivery, click URL, video
 * size, seek offset, wrapper URL and ad position, plus lists of tracking URLs for each playback
 * event. All fields are public and pre-initialized, so a fresh instance has empty lists and map
 * rather than nulls and can be filled field by field. It also carries the parsed Ad model.
 */
package com.prinorix.entity;

import com.prinorix.entity.cues.ad.Ad;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class VAST implements Serializable {
	public String mAdTitle = null;
	public String mCreativeURL = null;
	/**
	 * Numeric values are kept as strings; duration defaults to "0" and delivery to "progressive".
	 */
	public String mDuration = "0";
	public String mDelivery = "progressive";
	public String mService = null;
	public String mPingbackKey = null;
	public String mClickUrl = null;
	public String mVideoWidth = "1280";
	public String mVideoHeight = "720";
	/**
	 * Boxed Integer starting at 0, so it is non-null unless explicitly set to null.
	 */
	public Integer mSeek = 0;
	public String mWrapperURL = null;
	/**
	 * Maps a progress key to one tracking URL; a second put for the same key replaces the first.
	 */
	public HashMap<String, String> mProgressEvents = new HashMap<String, String>();
	/**
	 * Each event keeps a list because it can carry several tracking URLs; lists start empty, so
	 * callers can add without null checks.
	 */
	public ArrayList<String> mImpressionURLs = new ArrayList<String>();
	public ArrayList<String> mCreativeViewURLs = new ArrayList<String>();
	public ArrayList<String> mStartURLs = new ArrayList<String>();
	public ArrayList<String> mPauseURLs = new ArrayList<String>();
	public ArrayList<String> mResumeURLs = new ArrayList<String>();
	public ArrayList<String> mRewindURLs = new ArrayList<String>();
	public ArrayList<String> mSkipURLs = new ArrayList<String>();
	public ArrayList<String> mMuteURLs = new ArrayList<String>();
	public ArrayList<String> mUnmuteURLs = new ArrayList<String>();
	public ArrayList<String> mExpandURLs = new ArrayList<String>();
	public ArrayList<String> mFullscreenURLs = new ArrayList<String>();
	public ArrayList<String> mCollapseURLs = new ArrayList<String>();
	public ArrayList<String> mAcceptInvitationURLs = new ArrayList<String>();
	public ArrayList<String> mFirstQuartileURLs = new ArrayList<String>();
	public ArrayList<String> mMidpointURLs = new ArrayList<String>();
	public ArrayList<String> mThirdQuartileURLs = new ArrayList<String>();
	public ArrayList<String> mCompleteURLs = new ArrayList<String>();
	public ArrayList<String> mCloseURLs = new ArrayList<String>();
	public ArrayList<String> mClickThroughURLs = new ArrayList<String>();
	public String mExtensions = null;
	/**
	 * Null until an Ad model is attached.
	 */
	public Ad mParsedAd = null;
	/**
	 * Placement defaults to "pre_roll".
	 */
	public String mPosition = "pre_roll";

	public VAST() {
	}
}
