package com.music.bitchord.ui.screens

import com.music.bitchord.data.model.SearchResult

/** A group of search result rows with an optional title. */
internal data class SearchSection(val title: String?, val rows: List<SearchResult>)
