/*
 * An empty package-private class with no members.
 */
package com.tf.cvcalc.doc;

class Placeholder {}
