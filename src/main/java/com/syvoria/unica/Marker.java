/*
 * Declares an empty interface with no methods, used only as a type tag.
 */
package com.syvoria.unica;

public interface Marker {
}
