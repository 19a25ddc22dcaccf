/*
 * Runs PutObjectWithMetadata with a trailing bucket-folder argument against the local S3 endpoint.
 * Matching files go under folder/name, and the metadata line keeps the bare file name but gives a
 * URL with the folder. A folder of "NaN" or blank text puts keys at the root of the bucket, which
 * is reused if it already exists.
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
    void mainUploadsTheMatchingFilesUnderTheBucketFolder() throws Exception {
        String s3 = TestSupport.s3();
        String in = sourceFolder(dir);
        int before = PutObjectWithMetadata.counter;

        PutObjectWithMetadata.main(new String[] {in, ".jpg", dir + "/", "meta", s3, KEY, SECRET, "job3", "scans"});

        assertEquals("one", read("job3", "scans/1.jpg"));
        assertNull(read("job3", "scans/2.png"));
        // The static counter keeps its value from earlier tests, so only its growth is checked;
        // 2.png and the folder 3.jpg must not count.
        assertEquals(1, PutObjectWithMetadata.counter - before);
        assertEquals(List.of("1|1.jpg|" + s3 + "/job3/scans/1.jpg"), metadata(dir, "meta"));
    }

    @Test
    void aBlankOrNaNFolderPutsKeysAtTheRootOfTheBucketWhichIsReused() throws Exception {
        String s3 = TestSupport.s3();
        String in = sourceFolder(dir);
        existingBucket("kept");

        PutObjectWithMetadata.writeObjects(s3, KEY, SECRET, "kept", in, dir + "/", "meta", ".jpg", "NaN");
        // A single space counts as blank here, not as a folder name, and the bucket "blank" does
        // not exist beforehand.
        PutObjectWithMetadata.writeObjects(s3, KEY, SECRET, "blank", in, dir + "/", "meta", ".jpg", " ");

        assertEquals("old", read("kept", "old.txt"));
        assertEquals("one", read("kept", "1.jpg"));
        assertEquals("one", read("blank", "1.jpg"));
    }
}
