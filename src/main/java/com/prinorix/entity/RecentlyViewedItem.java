package com.prinorix.entity;

/**
 * Interface for creating collection of recently viewed items.
 */
public interface RecentlyViewedItem extends CODESObject {
}
