package com.pax.elm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;

/**
 * Test helper shared by the three parts: one S3Proxy per test JVM on 127.0.0.1 (a free port), over
 * jclouds' in-memory "transient" blob store, through which the tests read the objects back; a
 * source folder; an H2 database in Oracle mode for the queries; and the metadata file's lines.
 */
public final class TestSupport {

    public static final String KEY = "access";
    public static final String SECRET = "secret-key";

    public static BlobStore store;
    private static String endpoint;

    public static synchronized String s3() throws Exception {
        if (endpoint == null) {
            store = ContextBuilder.newBuilder("transient").credentials(KEY, SECRET)
                    .build(BlobStoreContext.class).getBlobStore();
            S3Proxy proxy = S3Proxy.builder().blobStore(store)
                    .endpoint(URI.create("http://127.0.0.1:0"))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, KEY, SECRET).build();
            proxy.start();
            while (!"STARTED".equals(proxy.getState())) {
                Thread.sleep(10);
            }
            endpoint = "http://127.0.0.1:" + proxy.getPort();
        }
        return endpoint;
    }

    /** Creates the bucket with the object old.txt ("old") in it. */
    public static void existingBucket(String bucket) throws Exception {
        s3();
        store.createContainerInLocation(null, bucket);
        store.putBlob(bucket, store.blobBuilder("old.txt").payload("old").build());
    }

    /** Creates dir/in with the files 1.jpg ("one") and 2.png, and the folder 3.jpg; returns it. */
    public static String sourceFolder(Path dir) throws Exception {
        Path in = Files.createDirectory(dir.resolve("in"));
        Files.writeString(in.resolve("1.jpg"), "one");
        Files.writeString(in.resolve("2.png"), "two");
        Files.createDirectory(in.resolve("3.jpg"));
        return in.toString();
    }

    /** The object's bytes as text, or null when there is no such object. */
    public static String read(String bucket, String key) throws Exception {
        Blob blob = store.getBlob(bucket, key);
        return blob == null ? null : new String(blob.getPayload().openStream().readAllBytes());
    }

    /**
     * Creates the in-memory H2 database name in Oracle mode, with table T (ID NUMBER, CONTENT BLOB)
     * holding the rows given as id, text (null for none); returns its connection string.
     */
    public static String database(String name, Object... rows) throws Exception {
        String url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        try (Connection con = DriverManager.getConnection(url, "sa", "")) {
            con.createStatement().execute("CREATE TABLE T (ID NUMBER(10), CONTENT BLOB)");
            PreparedStatement insert = con.prepareStatement("INSERT INTO T VALUES (?, ?)");
            for (int i = 0; i < rows.length; i += 2) {
                insert.setInt(1, (Integer) rows[i]);
                insert.setBytes(2, rows[i + 1] == null ? null : ((String) rows[i + 1]).getBytes());
                insert.executeUpdate();
            }
        }
        return url;
    }

    /**
     * The lines of the one file {@code <name>_<yyyy-MM-dd-HH>.csv} in dir, each "uuid|" checked
     * and cut off.
     */
    public static List<String> metadata(Path dir, String name) throws Exception {
        List<Path> files;
        try (Stream<Path> all = Files.list(dir)) {
            files = all.filter(f -> f.getFileName().toString()
                    .matches(Pattern.quote(name) + "_\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.csv")).collect(Collectors.toList());
        }
        assertEquals(1, files.size(), "metadata files " + files);
        return Files.readAllLines(files.get(0)).stream().map(line -> {
            UUID.fromString(line.substring(0, 36));
            assertEquals('|', line.charAt(36));
            return line.substring(37);
        }).collect(Collectors.toList());
    }
}
