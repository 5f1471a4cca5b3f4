/*
 * An empty marker interface with no members.
 */
package com.velbetra.reader.model

interface SearchResult
