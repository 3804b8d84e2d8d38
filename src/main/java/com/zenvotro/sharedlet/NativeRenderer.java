package com.zenvotro.sharedlet;

/**
 * The renderer of the "application/native" format.
 */
public interface NativeRenderer extends SharedletViewRenderer {
}
