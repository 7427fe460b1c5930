package com.elrador.media;

/**
 * The kinds of media that are counted by extension.
 */
public enum MediaType {
    Photo
}
