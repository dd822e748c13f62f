package com.dalmeno.rc1.utils;

import com.dalmeno.rc1.models.SearchListObject;

/**
 * A screen that moves to a place picked in the search.
 */
public interface Searchable {
    void onSearch(SearchListObject item);
}
