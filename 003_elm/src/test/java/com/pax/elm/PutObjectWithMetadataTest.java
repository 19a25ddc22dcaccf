/*
 * Drives PutObjectWithMetadata through the shared local S3 endpoint. From a folder holding 1.jpg,
 * 2.png and a subfolder 3.jpg, only 1.jpg should be uploaded with extension .jpg, producing one
 * id|name|url metadata line. Writing objects into an existing bucket keeps what was already there.
 */
package com.pax.elm;

import static com.pax.elm.TestSupport.KEY;
import static com.pax.elm.TestSupport.SECRET;
import static com.pax.elm.TestSupport.existingBucket;
import static com.pax.elm.TestSupport.metadata;
import static com.pax.elm.TestSupport.read;
import static com.pax.elm.TestSupport.sourceFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PutObjectWithMetadataTest {

    @TempDir
    Path dir;

    @Test
    void mainUploadsTheMatchingFilesAndWritesOneMetadataLineEach() throws Exception {
        String s3 = TestSupport.s3();
        String in = sourceFolder(dir);
        // The counter is read before the run because other tests in this JVM may already have
        // raised it.
        int before = PutObjectWithMetadata.counter;

        PutObjectWithMetadata.main(new String[] {in, ".jpg", dir + "/", "meta", s3, KEY, SECRET, "job5"});

        assertEquals("one", read("job5", "1.jpg"));
        assertNull(read("job5", "2.png"));
        assertEquals(1, PutObjectWithMetadata.counter - before);
        assertEquals(List.of("1|1.jpg|" + s3 + "/job5/1.jpg"), metadata(dir, "meta"));
    }

    @Test
    void anExistingBucketIsReused() throws Exception {
        existingBucket("kept");

        PutObjectWithMetadata.writeObjects(TestSupport.s3(), KEY, SECRET, "kept", sourceFolder(dir), dir + "/", "meta", ".jpg");

        assertEquals("old", read("kept", "old.txt"));
        assertEquals("one", read("kept", "1.jpg"));
    }
}
