/*
 * Factory keyed by the identifier "lance" that builds a new LanceFileFormat from the given format
 * context on each create call.
 */
package org.apache.paimon.format.lance;

import org.apache.paimon.format.FileFormatFactory;

public class LanceFileFormatFactory implements FileFormatFactory {

    public static final String IDENTIFIER = "lance";

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    @Override
    public LanceFileFormat create(FormatContext formatContext) {
        return new LanceFileFormat(formatContext);
    }
}
