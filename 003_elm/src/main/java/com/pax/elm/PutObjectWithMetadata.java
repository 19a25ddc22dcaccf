/*
 * Uploads each regular file in a source folder whose name ends with a given extension to a MinIO
 * bucket, creating the bucket first if it is absent, and records metadata for each upload through
 * S3ObjectWritter. main reads eight positional arguments, calls writeObjects once, then prints a
 * timing summary that includes the static counter writeObjects fills.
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
	 * Counts successful uploads across writeObjects calls; it is never reset, so main reports the
	 * running total.
	 */
	static int counter = 0;

	public static void writeObjects(String endpoint, String accesskey, String secretkey, String bucketname,
			String sourcePath, String metaPath, String metadataFileName, String extension)
			throws NoSuchAlgorithmException, IOException, InvalidKeyException, XmlPullParserException {
		try {
			// Create a client instance with the provided inputs.
			MinioClient minioClient = new MinioClient(endpoint, accesskey, secretkey);
			boolean isExist = minioClient.bucketExists(bucketname);
			if (isExist) {
				System.out.println("Bucket already exists.");
			} else {
				// Create a new bucket.
				minioClient.makeBucket(bucketname);
			}

			File folder = new File(sourcePath);
			File[] listOfFiles = folder.listFiles();
			// listFiles gives null when the path is not a directory or cannot be read, so that
			// case stops the run before anything is uploaded.
			if (listOfFiles == null) {
				throw new IOException(sourcePath + " is not a readable folder");
			}

			for (int i = 0; i < listOfFiles.length; i++) {
				File file = listOfFiles[i];
				// Subfolders are skipped, not walked, and an empty extension matches every file,
				// since endsWith("") is true.
				if (file.isFile() && file.getName().endsWith(extension)) {
					String filePath = file.toString();
					String fileName = file.getName();
					minioClient.putObject(bucketname, fileName, filePath, null);
					// The path is plain concatenation, so endpoint E, bucket b and file x.jpg give
					// "E/b/x.jpg".
					String s3Path = endpoint + "/" + bucketname + "/" + fileName;
					// The id is the name up to the first dot, so "123.scan.jpg" gives "123"; a name
					// with no dot is its own id.
					String id = fileName.contains(".") ? fileName.substring(0, fileName.indexOf(".")) : fileName;
					new S3ObjectWritter().writeMetaData(metaPath, metadataFileName, id, fileName, s3Path);

					// Reached only after both the upload and the metadata write return normally.
					counter++;
					System.out.println("Successfully uploaded " + filePath + " to S3 Bucket :" + bucketname);
				}
			}

		} catch (MinioException e) {
			// A MinioException ends the loop, but files already uploaded stay counted and main
			// still prints its summary.
			System.out.println("Error occurred: " + e);
		}
	}

	public static void main(String[] args) throws IOException, NoSuchAlgorithmException, InvalidKeyException, XmlPullParserException {

		if (args.length != 8) {
			System.out.println(
					"Proper Usage is: java -jar ObjectUploader.jar <oracle_connection> <user_name> <password> <metadata_path>  <metadata_filename> <object_extention> <sql_query> <s3_endpoint> <accessKey> <secretKey> <bucket_name>");
			System.exit(0);
		} else {
			System.out.println("Running Command ::::::");
			System.out.println(
					"java -jar ObjectUploader.jar <oracle_connection> <user_name> <password> <metadata_path> <metadata_filename> <object_extention> <sql_query> <s3_endpoint> <accessKey> <secretKey> <bucket_name>");
		}

		// Getting user input as args
		String sourcePath = args[0];
		// Arguments are taken by position in the order source folder, extension, metadata path,
		// metadata file name, endpoint, access key, secret key, bucket.
		String extension = args[1];
		String metadataPath = args[2];
		String metadataFileName = args[3];
		String endPoint = args[4];
		String accessKey = args[5];
		String secretKey = args[6];
		String bucketName = args[7];

		long startTime = System.currentTimeMillis();

		// call write to S3 method to write objects
		try {
			writeObjects(endPoint, accessKey, secretKey, bucketName, sourcePath, metadataPath, metadataFileName, extension);
		} catch (Exception e) {
			// A failure is printed and thrown out of main, so the summary below does not print.
			String err = e.toString();
			System.out.println("Error while Uploading Files");
			System.out.println(err);
			throw e;
		}

		long stopTime = System.currentTimeMillis();
		long elapsedTime = stopTime - startTime;
		// Dividing by 1000f keeps the fraction, so 90500 ms gives 90.5 seconds and about 1.508
		// minutes.
		float sec = elapsedTime / 1000f;
		float minutes = sec / 60;
		System.out.println("::: Images Downloaded Successfully ::: ");
		System.out.println("::: Metadata Path                            ::: " + metadataPath);
		System.out.println("::: Number of Objects uploaded               ::: " + counter);
		System.out.println("::: Execution elapsed Time  in Seconds       ::: " + sec);
		System.out.println("::: Execution elapsed Time  in minutes       ::: " + minutes);
	}
}
