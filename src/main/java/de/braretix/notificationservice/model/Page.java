package de.braretix.notificationservice.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Defines a paged content of elements.
 *
 */
@ParametersAreNonnullByDefault
public class Page<T> {
	/**
	 * All values are stored as given and none are derived or cross-checked. Consistent callers
	 * pass totalPages as the ceiling of totalElements / maxElementsPerPage, for example 45
	 * elements at 20 per page give 3 pages.
	 */
	private final ImmutableList<T> _content;
	private final int _currentPage;
	private final int _maxElementsPerPage;
	private final long _totalElements;
	private final int _totalPages;

	/**
	 * Constructor.
	 *
	 * @param content content of the page
	 * @param currentPage index of the current page
	 * @param maxElementsPerPage max elements per page
	 * @param totalElements total number of elements
	 * @param totalPages total number of pages
	 */
	@JsonCreator
	public Page(@JsonProperty("content") final ImmutableList<T> content,
			@JsonProperty("currentPage") final int currentPage,
			@JsonProperty("maxElementsPerPage") final int maxElementsPerPage,
			@JsonProperty("totalElements") final long totalElements,
			@JsonProperty("totalPages") final int totalPages) {
		this._content = content;
		this._currentPage = currentPage;
		this._maxElementsPerPage = maxElementsPerPage;
		this._totalElements = totalElements;
		this._totalPages = totalPages;
	}

	/**
	 * An ImmutableList, so callers cannot change the page content.
	 */
	@Nonnull
	public ImmutableList<T> getContent() {
		return _content;
	}

	public int getCurrentPage() {
		return _currentPage;
	}

	public int getMaxElementsPerPage() {
		return _maxElementsPerPage;
	}

	public long getTotalElements() {
		return _totalElements;
	}

	public int getTotalPages() {
		return _totalPages;
	}

}
