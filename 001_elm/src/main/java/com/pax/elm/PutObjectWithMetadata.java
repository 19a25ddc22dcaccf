package com.pax.elm;

import com.pax.elm.minio.S3ObjectWritter;

import io.minio.MinioClient;
import io.minio.errors.MinioException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Uploads every matching file in one directory to a bucket and appends one metadata line per
 * uploaded file.
 */
public class PutObjectWithMetadata {
    
    /**
     * Static, so it counts across every call in this JVM; main prints it in the summary.
     */
    static int counter = 0;
    
    /**
     * Creates the bucket if it is absent. A MinioException stops the remaining files and is only
     * printed; other exceptions go to the caller.
     */
    public static void writeObjects(String endpoint, String accesskey, String secretkey, String bucketname,
                        String sourcePath, String metaPath, String metadataFileName, String extension) throws NoSuchAlgorithmException, IOException, InvalidKeyException, XmlPullParserException {

        try {
            // Creating instance of Minio
            MinioClient minioClient = new MinioClient(endpoint, accesskey, secretkey);

            boolean isExist = minioClient.bucketExists(bucketname);
            if (isExist) {
                System.out.println("Bucket already exists.");
            } else {
                minioClient.makeBucket(bucketname);
            }
            
            File folder = new File(sourcePath);
            File[] listOfFiles = folder.listFiles(); 
            if (listOfFiles == null) {
                throw new IOException(sourcePath + " is not a readable folder");
            }
            
            for (int i = 0; i < listOfFiles.length; i++) {                
                 File file = listOfFiles[i];
                 
                 // Only regular files directly in the folder are taken, with no descent into
                 // subfolders. The suffix match is case-sensitive, so ".jpg" skips "A.JPG".
                 if (file.isFile() && file.getName().endsWith(extension)) {
                    
                    // Creating file path and file name
                    String filePath = file.toString();
                    // The object key is the bare file name, so uploading a file with the same name
                    // replaces the earlier object. The id is the text before the first dot:
                    // "123.tar.gz" gives "123", and a name with no dot is its own id.
                    String fileName = file.getName();
                    
                    // Uploading file to S3 Bucket
                    minioClient.putObject(bucketname, fileName, filePath, null);
                    
                    // Creating S3 path  
                    String s3Path = endpoint+"/"+bucketname+"/"+fileName;
                    
                    // Creating file id to write metadata
                    String id = fileName.contains(".") ? fileName.substring(0,fileName.indexOf(".")) : fileName;
                    
                    // Writting metadata to a file
                    new S3ObjectWritter().writeMetaData(metaPath, metadataFileName, id, fileName, s3Path);
                    // Counts a file only after both its upload and its metadata write have run.
                    counter++;
                }                
            }
        } catch (MinioException e) {
            // Files uploaded before the failure stay in the bucket and remain counted.
            System.out.println("Error occurred: " + e);
        }
    }

	public static void main(String[] args) throws IOException, NoSuchAlgorithmException, InvalidKeyException, XmlPullParserException
	{
        if(args.length != 8)
		{
            System.out.println("Proper Usage is: java -jar ObjectUploader.jar <oracle_connection> <user_name> <password> <metadata_path>  <metadata_filename> <object_extention> <sql_query> <s3_endpoint> <accessKey> <secretKey> <bucket_name>");
            System.exit(0);
		}
        else
		{
            System.out.println("Running Command ::::::");
            System.out.println("java -jar ObjectUploader.jar <oracle_connection> <user_name> <password> <metadata_path> <metadata_filename> <object_extention> <sql_query> <s3_endpoint> <accessKey> <secretKey> <bucket_name>");
		}

        // Arguments are read by position: source folder, extension, metadata folder, metadata file
        // name, endpoint, access key, secret key, bucket.
        final String sourcePath = args[0];
        final String extension = args[1];
        final String metadataPath = args[2];
        final String metadataFileName = args[3];
        final String endPoint = args[4];
        final String accessKey = args[5];
        final String secretKey = args[6];
        final String bucketName = args[7];

        // Recording start time
        long startTime = System.currentTimeMillis();  
       
        // Any exception is printed and thrown out of main, so a failed run shows no summary.
        try {
            
            // Invoking method to upload complete files in a directory
            writeObjects(endPoint, accessKey, secretKey, bucketName, sourcePath, metadataPath, metadataFileName, extension);
            } catch (Exception e) {
            String err = e.toString();
            System.out.println("Error while Uploading Files");
            System.out.println(err);
            throw e;

        }
        // Metrics Calculation
        long stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - startTime;
        // Milliseconds to seconds and minutes, for example 90500 ms gives 90.5 s and about 1.51
        // min.
        float sec = elapsedTime / 1000F;
        float minutes = sec/60;
        System.out.println("::: Images Downloaded Successfully ::: "); 
        System.out.println("::: Metadata Path                            ::: " + metadataPath);
        System.out.println("::: Number of Objects uploaded               ::: " + counter);
        System.out.println("::: Execution elapsed Time  in Seconds       ::: " + sec);
        System.out.println("::: Execution elapsed Time  in minutes       ::: " + minutes);
    }
}
