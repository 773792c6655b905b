/*
 * Reads a whole text file into one string and turns read failures into unchecked exceptions.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Lines are appended without separators, so a file holding "a" and "b" on two lines yields
     * "ab". FileReader uses the platform default charset. An IOException is logged, then rethrown
     * wrapped in a RuntimeException.
     */
    public static String readFile(String fileName) {
        File file = new File(fileName);
        StringBuilder builder = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            LOG.error("Read file {} error!", file, e);
            throw new RuntimeException("Read file " + file + " error!", e);
        }
        return builder.toString();
    }
}
