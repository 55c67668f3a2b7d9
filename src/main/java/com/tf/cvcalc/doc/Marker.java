/*
 * Declares no members, so implementing it only tags a type.
 */
package com.tf.cvcalc.doc;

public interface Marker {
}
