/*
 * Media categories; Documents has no extension set and is skipped during extension matching.
 */
package com.elrador.media;

public enum MediaType
{
    Music,
    Photo,
    Other,
    Documents,
    Empty
}
