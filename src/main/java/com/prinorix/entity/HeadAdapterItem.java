/*
 * Mutable title and image resource id paired with a tag that is fixed once constructed.
 */
package com.prinorix.entity;

public class HeadAdapterItem {

    private String mTitle;
    private String mTag;
    private int mImageRes;

    /**
     * The id argument is stored as the image resource, not as an identifier.
     */
    public HeadAdapterItem(String title, int id, String tag) {
        mTitle = title;
        mImageRes = id;
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getImageRes() {
        return mImageRes;
    }

    public void setImageRes(int imageRes) {
        mImageRes = imageRes;
    }

}
