package io.valnevo.filedownloader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads "setup.csv" from the working directory and downloads each listed URL to its destination
 * path, skipping any record it cannot handle.
 */
public final class FileDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileDownloader.class);

    private static final String CSV_FILE = "setup.csv";
    private static final String FROM_VALUE = "from";
    private static final String DEST_VALUE = "dest";

    public static void main(String[] arguments) {
        LOGGER.info("------------------------------------------------------------");
        LOGGER.info("                  Example File Downloader                   ");
        LOGGER.info("------------------------------------------------------------");

        CSVParser parser;
        try {
            // Because the column names are passed in explicitly, the first row is read as data,
            // not as a header. Every row in the file must be a from,dest pair.
            parser = CSVParser.parse(
                    Paths.get(CSV_FILE),
                    StandardCharsets.UTF_8,
                    CSVFormat.DEFAULT.withHeader(FROM_VALUE, DEST_VALUE)
            );
        } catch (Exception exception) {
            LOGGER.error("Could not load \"" + CSV_FILE + "\"", exception);
            return;
        }

        for (CSVRecord record : parser) {
            String raw = String.join(", ", record);

            // Rows with any other column count are rejected here, before get() by name is called
            // on them.
            if (record.size() != 2) {
                LOGGER.warn("Record [" + raw + "] has an incorrect amount of values (only 2 are allowed), skipping.");
                continue;
            }

            String rawDestination = record.get(DEST_VALUE);
            if (Utilities.isNullOrEmpty(rawDestination)) {
                LOGGER.warn("Record [" + raw + "] has no destination value (second value).");
                continue;
            }

            // Making the path absolute means a bare file name like "a.txt" still has a parent
            // folder.
            File destination = new File(rawDestination).getAbsoluteFile();
            // Existing paths are never overwritten, so a rerun fetches only what is missing.
            if (destination.exists()) {
                LOGGER.info("File [" + destination + "] already exists, skipping.");
                continue;
            }

            File parentFolder = destination.getParentFile();

            if (parentFolder == null) {
                LOGGER.warn("Destination [" + destination + "] is invalid.. no parent folder can be determined.");
                continue;
            }

            String rawFrom = record.get(FROM_VALUE);
            if (Utilities.isNullOrEmpty(rawFrom)) {
                LOGGER.warn("Record [" + raw + "] has no download url (first value).");
                continue;
            }
            URL downloadFrom;
            try {
                downloadFrom = new URL(rawFrom);
            } catch (MalformedURLException exception) {
                LOGGER.warn("Download url [" + rawFrom + "] is malformed, skipping.");
                continue;
            }

            if (!parentFolder.isDirectory()) {
                try {
                    if (!parentFolder.mkdirs()) {
                        LOGGER.warn(" Container folder [" + parentFolder + "] could not be created. This may cause issues, skipping.");
                        continue;
                    }
                    LOGGER.info(" Container folder [" + parentFolder + "] was created.");
                } catch (final SecurityException exception) {
                    LOGGER.error(" Creating container folder [" + parentFolder + "] caused an error. This may cause issues, skipping.", exception);
                    continue;
                }
            }

            LOGGER.info("Downloading " + rawDestination + "...");
            try {
                FileUtils.copyURLToFile(downloadFrom, destination);
            } catch (IOException exception) {
                LOGGER.warn("Could not download [" + rawFrom + "], skipping.", exception);
                continue;
            }
            LOGGER.info("Download complete.");
        }
        IOUtils.closeQuietly(parser);

        LOGGER.info("Done.");
    }

}
