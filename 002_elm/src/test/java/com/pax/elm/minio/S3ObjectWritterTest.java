/*
 * Runs S3ObjectWritter with a trailing bucket-folder argument against an H2 database in Oracle
 * mode and the local S3 endpoint. Each row of the query becomes an object at folder/ID plus the
 * extension, holding its CONTENT, and its metadata line carries that same prefixed key and a URL
 * that includes it. A folder of "NaN" puts keys at the bucket root, and a row that fails is
 * skipped without a metadata line. writeMetaData appends to one hourly file and throws instead of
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
    void mainUploadsEachRowUnderTheBucketFolder() throws Exception {
        String s3 = TestSupport.s3();
        String url = database("job4", 101, "first");
        int before = S3ObjectWritter.counter;

        // The last argument, xml, is the folder inside bucket job4 that the keys go under.
        S3ObjectWritter.main(new String[] {url, "sa", "", dir + "/", "meta", ".xml", QUERY, s3, KEY, SECRET, "job4", "xml"});

        assertEquals("first", read("job4", "xml/101.xml"));
        assertEquals(1, S3ObjectWritter.counter - before);
        assertEquals(List.of("101|xml/101.xml|" + s3 + "/job4/xml/101.xml"), metadata(dir, "meta"));
    }

    @Test
    void aFailedRowDoesNotStopTheRowsAfterItAndNaNPutsKeysAtTheRoot() throws Exception {
        String s3 = TestSupport.s3();
        S3ObjectWritter run = new S3ObjectWritter();
        // Row 1 holds a null CONTENT, so its upload fails, yet row 2 after it must still be
        // uploaded and recorded.
        run.initOracle(database("failed", 1, null, 2, "two"), "sa", "");
        run.initMinio(s3, KEY, SECRET, "failed");

        run.PutObject(QUERY, ".bin", s3, "failed", dir + "/", "meta", "NaN");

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
