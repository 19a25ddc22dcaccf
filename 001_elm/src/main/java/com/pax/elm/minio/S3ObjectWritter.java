/*
 * Copies binary rows from an Oracle query into a MinIO bucket and appends one pipe-separated
 * metadata line per uploaded object to a CSV file that changes every hour. main needs exactly
 * eleven arguments, and both initOracle and initMinio must succeed before PutObject runs, because
 * PutObject uses the connection and client those two calls store in fields. PutObject reads each
 * row's bytes and numeric id, uploads the bytes under id plus extension, then calls writeMetaData.
 * The static counter counts rows whose upload and metadata line both succeeded, and main prints it
 * with the elapsed time.
 */
package com.pax.elm.minio;

import io.minio.MinioClient;
import io.minio.PutObjectOptions;
import io.minio.errors.MinioException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

public class S3ObjectWritter {

    String driverClass = "oracle.jdbc.driver.OracleDriver";
    /**
     * Set by initOracle and closed by PutObject's try-with-resources, so a second PutObject call
     * needs a fresh initOracle first.
     */
    Connection con;
    /**
     * Stays null until initMinio runs; PutObject uploads through it.
     */
    MinioClient minioClient;
    /**
     * Static, so it is shared by all instances and sums across every PutObject call in the
     * process.
     */
    static int counter=0;

    public void initOracle(String connection, String user, String pass) throws ClassNotFoundException, SQLException, FileNotFoundException, IOException {
        // Loads the driver class so DriverManager can find it; if the driver jar is not on the
        // classpath, this throws ClassNotFoundException before any connection is tried.
        Class.forName(driverClass);
        con = DriverManager.getConnection(connection,user, pass);
    }
    
    /**
     * A MinioException from the client, the bucket check or the bucket's creation is thrown on as an
     * IOException, so no upload runs against a missing bucket.
     */
    public void initMinio(String endpoint, String accesskey, String secretkey, String bucketname) throws NoSuchAlgorithmException, IOException, InvalidKeyException, XmlPullParserException {

        try {
            minioClient = new MinioClient(endpoint, accesskey, secretkey);
            boolean isExist = minioClient.bucketExists(bucketname);
            if (isExist) {
                System.out.println("Bucket already exists. Bucket Name : "+bucketname);
            } else {
                minioClient.makeBucket(bucketname);
                System.out.println("New Bucket created with name : "+bucketname);
            }
        } catch (MinioException e) {
            throw new IOException(e);
        }
    }

    // Creating method to write metadata
    public void writeMetaData(String path, String fileName, String fileId, String objectName, String s3Path) throws IOException {        
        
        // Creating unique key for the record and date to append in metadata filename
        UUID uniqueKey = UUID.randomUUID();
        // With an hour-level stamp, every line written in the same hour goes to one file. For
        // example, path "/data/" and fileName "meta" at 14:xx give "/data/meta_<day>-14.csv". Path
        // is joined with no separator, so it must end with one.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd-HH");
        Date date = new Date();
        String data = formatter.format(date);   
        
        // Creating metafile name
        String filePath = path + fileName +"_"+data+".csv"; 
        
        // Constructing Content string
        String content = uniqueKey+"|"+fileId+"|"+objectName+"|"+s3Path;
        String columnNamesList = "Unique_ID|File_ID|File_Name|S3_path";
        
        // Appending to the metadata file, which is created if missing
        PrintWriter out = null;
        try {
          
            out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
            out.println(content);            
        } catch (IOException e) {
           // The upload has already happened, so the caller is told that this metadata line is lost.
           System.err.println(e);
           throw e;
        } finally{
            if (out != null) {
              // Closing flushes the BufferedWriter; without it the line could stay in memory and
              // never reach the file.
              out.close();
          }
        }
    }    
    
    // Uploads each binary column of the query result and records its metadata
    public void PutObject(String sql, String extention, String endpoint, String bucketname, String metadataPath, String metadataFileName) throws SQLException, IOException {
        
        // The connection, the statement and its result set are closed when the loop ends or throws.
        try (Connection con = this.con; PreparedStatement ps = con.prepareStatement(sql); ResultSet rset = ps.executeQuery()) {
        
        while (rset.next()) {
            // Column 1 must hold the object's bytes. A SQL NULL gives a null stream, and the read
            // below then fails inside the per-row try, so only that row is skipped.
            InputStream obj = rset.getBinaryStream(1);
            // Column 2 must be numeric. A NULL here fails outside the per-row try, which ends the
            // whole loop and closes the result set.
            String id = rset.getBigDecimal(2).toString();           
            // The extension is appended as given, so it must include its dot: id 1042 with ".jpg"
            // gives "1042.jpg".
            String fileName = id+extention;
            String s3Path = endpoint+"/"+bucketname+"/"+fileName;
            try {    
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The whole object is gathered in memory in 60000-byte reads, so its exact size is
                // known before the upload.
                byte[] data = new byte[60000];
                int chunk;
                while ((chunk = obj.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, chunk);
                }
                data = buffer.toByteArray();
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Oracle", "Images-or-Xml");
                headerMap.put("Content-Type", "application/elm-object-loader");
                // For a ByteArrayInputStream, available() is the full array length, which is the
                // object size; -1 leaves the part size to the client.
                PutObjectOptions options = new PutObjectOptions(stream.available(), -1L);
                options.setHeaders(headerMap);
                
                minioClient.putObject(bucketname, fileName, stream, options);
                stream.close();
                
                // Metadata is written only after putObject returned, so every line points at an
                // object that was uploaded.
                writeMetaData(metadataPath, metadataFileName, id, fileName, s3Path);
                
                counter++;
            } catch (Exception e) {
                String err =e.toString();
                System.out.println(err);
            }
        }
        }
    }

    public static void main(String[] args) throws SQLException, IOException, ClassNotFoundException, NoSuchAlgorithmException, IOException, InvalidKeyException, XmlPullParserException
	{
        String command =
        "java -jar ObjectUploader.jar" +
            " <oracle_connection> <user_name> <password>" +
            " <metadata_path> <metadata_filename> <object_extention> <sql_query>" +
            " <s3_endpoint> <accessKey> <secretKey> <bucket_name>";

        // Arguments are positional in the order read below; any other count prints usage and exits
        // with status 0.
        if(args.length != 11)
		{
            System.out.println("Proper Usage is: java -jar ObjectUploader.jar <oracle_connection> <user_name> <password> <metadata_path>  <metadata_filename> <object_extention> <sql_query> <s3_endpoint> <accessKey> <secretKey> <bucket_name>");
            System.exit(0);
		}
        else
		{
            System.out.println("Running Command ::::::");
            System.out.println(command);
		}

        final String connection = args[0];
        final String user = args[1];
        final String pass = args[2];
        final String metadataPath = args[3];
        final String metadataFileName = args[4];
        final String extension = args[5];
        final String sql = args[6];
        final String endPoint = args[7];
        final String accessKey = args[8];
        final String secretKey = args[9];
        final String bucketName = args[10];

        // Recording start time
        long startTime = System.currentTimeMillis();
        S3ObjectWritter run = new S3ObjectWritter();
        
        // A failure here is printed and thrown on, so PutObject below does not run.
        try {
            // Oracle is connected first, so a database failure stops the run before any bucket is
            // checked or created.
            run.initOracle(connection, user, pass);
            run.initMinio(endPoint,accessKey, secretKey, bucketName);
        } catch (Exception e) {
            String err =e.toString();
            System.out.println("Error while creating connections");
            System.out.println(err);
            throw e;
        }
        
        // Exceptions thrown out of PutObject leave main, so the summary below is printed only for
        // a loop that finished.
        run.PutObject(sql, extension, endPoint, bucketName, metadataPath, metadataFileName);

        // Metrics Calculation
        long stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - startTime;
        // For example, 90500 ms gives 90.5 seconds and about 1.51 minutes.
        float sec = elapsedTime / 1000F;
        float minutes = sec/60;
        System.out.println("::: Images Downloaded Successfully ::: "); 
        System.out.println("::: Metadata Path                            ::: " + metadataPath);
        System.out.println("::: Number of Objects uploaded               ::: " + counter);
        System.out.println("::: Execution elapsed Time  in Seconds       ::: " + sec);
        System.out.println("::: Execution elapsed Time  in minutes       ::: " + minutes);
    }
}
