/*
 * Exposes a written position as a Long; reading it may throw IOException.
 */
package org.apache.paimon.format.lance;

import java.io.IOException;

public interface WrittenPosition {
    Long getPosition() throws IOException;
}
