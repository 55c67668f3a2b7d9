package com.tf.io;

/**
 * The stream a document was loaded from, as an import filter hands it back;
 * each filter supplies its own kind.
 */
public interface DocumentStream {
}
