package com.zalsano.emerceupdate2voice.adapters.sectionadapter;

/**
 * Names the section an item of a sectioned list belongs to; neighbouring items with equal titles
 * share one section header.
 */
public interface Sectionizer<T> {

    String getSectionTitleForItem(T item);
}
