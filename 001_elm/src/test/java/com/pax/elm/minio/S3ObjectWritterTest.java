/*
 * Runs S3ObjectWritter against an H2 database in Oracle mode and the local S3 endpoint. Each row
 * of the query becomes an object named by its ID plus the extension, holding its CONTENT, and adds
 * one id|name|url line to the hourly metadata file. A row that cannot be uploaded is skipped
 * without a metadata line. writeMetaData appends to the same file, and it throws rather than
 * creating a missing folder.
 */
package com.pax.elm.minio;

import static com.pax.elm.TestSupport.KEY;
import static com.pax.elm.TestSupport.SECRET;
import static com.pax.elm.TestSupport.database;
import static com.pax.elm.TestSupport.metadata;
import static com.pax.elm.TestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pax.elm.TestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class S3ObjectWritterTest {

    static final String QUERY = "SELECT CONTENT, ID FROM T ORDER BY ID";

    @TempDir
    Path dir;

    @Test
    void mainUploadsEachRowAndWritesOneMetadataLineEach() throws Exception {
        String s3 = TestSupport.s3();
        String url = database("job2", 101, "first", 102, "second");
        int before = S3ObjectWritter.counter;

        // The arguments in order are the JDBC URL, user, password, output folder, metadata name,
        // extension, query, endpoint, key, secret and bucket.
        S3ObjectWritter.main(new String[] {url, "sa", "", dir + "/", "meta", ".bin", QUERY, s3, KEY, SECRET, "job2"});

        assertEquals("first", read("job2", "101.bin"));
        assertEquals("second", read("job2", "102.bin"));
        assertEquals(2, S3ObjectWritter.counter - before);
        assertEquals(List.of("101|101.bin|" + s3 + "/job2/101.bin", "102|102.bin|" + s3 + "/job2/102.bin"),
                metadata(dir, "meta"));
    }

    @Test
    void aFailedRowDoesNotStopTheRowsAfterIt() throws Exception {
        String s3 = TestSupport.s3();
        S3ObjectWritter run = new S3ObjectWritter();
        // Row 1 holds a null CONTENT, so its upload fails while row 2 must still be written; the
        // database and the bucket are set up through the two init calls before PutObject runs.
        run.initOracle(database("failed", 1, null, 2, "two"), "sa", "");
        run.initMinio(s3, KEY, SECRET, "failed");

        run.PutObject(QUERY, ".bin", s3, "failed", dir + "/", "meta");

        assertNull(read("failed", "1.bin"));
        assertEquals("two", read("failed", "2.bin"));
        assertEquals(List.of("2|2.bin|" + s3 + "/failed/2.bin"), metadata(dir, "meta"));
    }

    @Test
    void writeMetaDataAppendsToTheHoursFileAndThrowsWhenItCannotWrite() throws Exception {
        S3ObjectWritter writer = new S3ObjectWritter();

        writer.writeMetaData(dir + "/", "meta", "1", "a", "s3/a");
        writer.writeMetaData(dir + "/", "meta", "2", "b", "s3/b");
        assertThrows(IOException.class, () -> writer.writeMetaData(dir + "/missing/", "meta", "3", "c", "s3/c"));

        assertEquals(List.of("1|a|s3/a", "2|b|s3/b"), metadata(dir, "meta"));
        assertFalse(Files.exists(dir.resolve("missing")));
    }
}
