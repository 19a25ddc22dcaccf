/*
 * Uploads each regular file in one local folder whose name ends with a given extension to a MinIO
 * bucket, creating the bucket when it is absent, and appends one metadata row per upload. main
 * takes nine positional arguments, times the run and prints a summary. writeObjects does the work:
 * each matching file is put under an optional bucket folder, a path string is built from endpoint,
 * bucket and key, and S3ObjectWritter.writeMetaData records it. The static counter carries the
 * upload count to the summary.
 */
package com.pax.elm;

import com.pax.elm.minio.S3ObjectWritter;

import io.minio.MinioClient;
import io.minio.errors.MinioException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParserException;

public class PutObjectWithMetadata {
	
	/**
	 * Counts files whose upload and metadata row both completed, across every writeObjects call in
	 * this JVM; main prints it at the end.
	 */
	static int counter = 0;
	
	public static void writeObjects(String endpoint,String accesskey,String secretkey, String bucketname,String sourcePath, 
			String metaPath,String metadataFileName, String extension,String bucketFolderName)
			throws NoSuchAlgorithmException, IOException, InvalidKeyException, XmlPullParserException {

		// The try covers the whole loop, so a MinioException from any upload ends the run after
		// printing, while files already uploaded keep their objects and rows; other exceptions
		// reach the caller.
		try {
			MinioClient minioClient = new MinioClient(endpoint, accesskey, secretkey);
			
			boolean isExist = minioClient.bucketExists(bucketname);

			if (isExist) {
				System.out.println("Bucket already exists.");
			} else {
				minioClient.makeBucket(bucketname);
			}
			File folder = new File(sourcePath);
			// listFiles returns null when sourcePath is not a readable directory, which is thrown
			// as an IOException.
			File[] listOfFiles = folder.listFiles();
			if (listOfFiles == null) {
				throw new IOException(sourcePath + " is not a readable folder");
			}

			// Only the top level of the folder is scanned; subfolders fail the isFile test and are
			// skipped.
			for (int i = 0; i < listOfFiles.length; i++) {
				File file = listOfFiles[i];
				String s3Path =""; 
				if (file.isFile() && file.getName().endsWith(extension)) {
					String filePath = file.toString();
					String file_name = file.getName();
					String fileName ="";
					// A null, blank or "NaN" folder name puts the object at the bucket root;
					// otherwise folder "imgs" and file "7.jpg" give key "imgs/7.jpg".
					if(bucketFolderName != null &&  !bucketFolderName.trim().isEmpty() && !"NaN".equals(bucketFolderName)) {	
					  fileName = bucketFolderName + "/" + file_name;
					}else {
						fileName = file_name;
					}
					minioClient.putObject(bucketname, fileName, filePath, null);
					// Endpoint, bucket and key joined by slashes; this string is only passed on to
					// the metadata row.
					s3Path = endpoint + "/" + bucketname +"/"+ fileName;					
					// The id is the name up to the first dot, e.g. "42.v2.jpg" gives "42"; a name
					// without a dot is its own id.
					String id = file_name.contains(".") ? file_name.substring(0, file_name.indexOf(".")) : file_name;
					S3ObjectWritter s = new S3ObjectWritter();
					s.writeMetaData(metaPath, metadataFileName, id, file_name, s3Path);
					// Incremented only after both the upload and the metadata write have returned.
					counter++;
					System.out.println("::: Uploaded successfully to S3 bucket [ " +bucketname+" ] File Name :::  "+filePath);
				}
			}

		} catch (MinioException e) {
			System.out.println("Error occurred: " + e);
		}
	}

	public static void main(String[] args) throws IOException, NoSuchAlgorithmException, InvalidKeyException, XmlPullParserException {
		
		// Any other count prints usage and exits with status 0 before anything is uploaded.
		if (args.length != 9) {
			System.out.println("Proper Usage is: java -jar ObjectUploader.jar "
					+ "<oracle_connection> <user_name> <password> <metadata_path>  <metadata_filename> <object_extention> <sql_query> "
					+ "<s3_endpoint> <accessKey> <secretKey> <bucket_name> <S3_folder_name>");
			System.exit(0);
		}else {
			System.out.println("Running Command ::::::");
			System.out.println("java -jar ObjectUploader.jar <oracle_connection> <user_name> <password> <metadata_path> <metadata_filename> <object_extention> <sql_query> "
					+ "<s3_endpoint> <accessKey> <secretKey> <bucket_name> <S3_folder_name>");
		}
		// Positions are source folder, extension, metadata folder, metadata file name, endpoint,
		// access key, secret key, bucket and bucket folder.
		String sourcePath = args[0];
		String extension = args[1];
		String metadataPath = args[2];
		String metadataFileName = args[3];
		String endPoint = args[4];
		String accessKey = args[5];
		String secretKey = args[6];
		String bucketName = args[7];
		String bucketFolderName = args[8];

		long startTime = System.currentTimeMillis();

		// Failures are printed and rethrown, so the summary below appears only when no exception
		// escapes.
		try {
			writeObjects(endPoint,accessKey,secretKey,bucketName,sourcePath,metadataPath,metadataFileName,extension,bucketFolderName);
		} catch (Exception e) {
			String err = e.toString();
			System.out.println("Error while Uploading Files");
			System.out.println(err);
			throw e;
		}
	
	    long stopTime = System.currentTimeMillis();
	    long elapsedTime = stopTime - startTime;
	    // For example 90500 ms gives 90.5 seconds and about 1.51 minutes.
	    float sec = elapsedTime / 1000.00f;
	    float minutes = sec / 60.00f;
 	    System.out.println("::: Images Downloaded Successfully ::: ");
	    System.out.println("::: Metadata Path                            ::: "+metadataPath);
	    System.out.println("::: Number of Objects uploaded               ::: "+counter);
	    System.out.println("::: Execution elapsed Time  in Seconds       ::: "+sec);
	    System.out.println("::: Execution elapsed Time  in minutes       ::: "+minutes);

	}

}
