package com.tf.common.debug;

/**
 * Whether diagnostic output (stack traces, dumps) is printed. It is on when
 * the JVM runs with -Dcom.tf.debug=true. The code reads it under three names.
 */
public class DebugFlags {

	public static final boolean DEBUG = Boolean.getBoolean("com.tf.debug");

	public static final boolean ENABLED = DEBUG;

	public static final boolean enabled = DEBUG;
}
