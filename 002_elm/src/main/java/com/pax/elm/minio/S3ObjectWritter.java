/*
 * Copies binary rows from an Oracle query into a MinIO bucket and appends one metadata row per
 * object to an hourly CSV file. The instance holds the JDBC connection and the MinIO client as
 * shared state, so initOracle and initMinio must both run before PutObject. PutObject reads each
 * row's first column into memory, names the object from the numeric second column plus an
 * extension, uploads it and then calls writeMetaData; a failure within one row is printed and that
 * row is skipped. writeMetaData is also called by the folder uploader. main passes twelve
 * positional arguments through these steps and prints a timing summary.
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
	 * Set by initOracle; PutObject closes it through its try-with-resources, so each PutObject
	 * call needs a fresh initOracle first.
	 */
	Connection con;
	/**
	 * Set by initMinio and used for every upload in PutObject.
	 */
	MinioClient minioClient;
	/**
	 * Counts rows uploaded and recorded by PutObject; it is separate from the counter in
	 * PutObjectWithMetadata.
	 */
	static int counter =0;
	
	public void initOracle(String connection, String user, String pass) throws ClassNotFoundException, SQLException, FileNotFoundException, IOException 
	 {
		// Loads the Oracle JDBC driver class so DriverManager can open the connection URL; a
		// missing driver gives ClassNotFoundException.
		Class.forName(driverClass);
		con = DriverManager.getConnection(connection, user, pass);
	}
	
	public void initMinio(String endpoint,String accesskey,String secretkey, String bucketname) throws NoSuchAlgorithmException, IOException, InvalidKeyException, XmlPullParserException {
		// A MinioException from the client, the bucket check or its creation is thrown on as an
		// IOException, so no upload runs against a missing bucket.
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
	
	/**
	 * Appends one row "uuid|fileId|objectName|s3Path"; if the file cannot be opened the error is
	 * printed and thrown to the caller.
	 */
	public void writeMetaData(String path,String fileName,String fileId,String objectName,String s3Path) throws IOException {
		
		// A new random UUID per row keeps rows for the same file id distinct.
		UUID uniqueKey = UUID.randomUUID(); 
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH"); 
		Date date = new Date();  
		String data = formatter.format(date);
		
		// path is joined with no separator, so it must end with one: path "/out/" and name "meta"
		// give "/out/meta_<yyyy-MM-dd-HH>.csv". The stamp comes from local time, so a new file
		// starts each hour and every row written within one hour goes to the same file.
		String filePath = path + fileName +"_"+data +".csv";

		String content = uniqueKey+"|"+ fileId +"|"+ objectName +"|"+ s3Path ;
		String columnNamesList = "Unique_ID|File_ID|File_Name|S3_path";
		PrintWriter out = null;
		    try
		    {
		        // Append mode creates the file when absent and adds each row after the existing
		        // ones.
		        out = new PrintWriter(new BufferedWriter(new FileWriter(filePath,true)));
		        out.println(content);  // this will add the contents into the csv.
		        
		    }catch (IOException e)
		    {
		        System.err.println(e);
		        throw e;
		    }
		    finally
		    {
		        // out stays null when opening failed, so only an opened writer is closed; closing
		        // flushes the buffered row to disk.
		        if(out != null){
		            out.close();
		            }
		    }
		}

	
	public void PutObject(String sql,String extention,String endpoint,String bucketname,String metadataPath,String metadataFileName,String bucketFolderName) throws SQLException, IOException
	 {
		
		// The connection, the statement and its result set are closed when the loop ends or throws.
		try (Connection con = this.con; PreparedStatement ps = con.prepareStatement(sql); ResultSet rset = ps.executeQuery()) {
	    while (rset.next()) 
	    {
	        InputStream obj = rset.getBinaryStream(1);
	        // Read before the per-row try, so a failure here, such as a SQL NULL giving a null
	        // BigDecimal, ends the whole loop instead of skipping the row; a value of 1024 gives
	        // "1024".
	        String id = rset.getBigDecimal(2).toString();
	        String fileName ="";
	        // Same folder rule as the file uploader: id "1024", extension ".png" and folder "imgs"
	        // give key "imgs/1024.png", while a null, blank or "NaN" folder gives "1024.png".
	        if(bucketFolderName != null &&  !bucketFolderName.trim().isEmpty() && !"NaN".equals(bucketFolderName)) {	
			  fileName = bucketFolderName + "/" + id + extention;
			}else {
				fileName = id + extention;
			}
	        String s3Path = endpoint + "/" + bucketname +"/"+fileName;
	        try 
	      { 
	        	 
	        	// The whole value is buffered in memory so its exact size is known before upload;
	        	// it is read in 60000-byte chunks until read returns -1.
	        	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	        	byte[] data = new byte[60000]; 
	        	int chunk;
	          	while ((chunk = obj.read(data, 0, data.length)) != -1) {
	                buffer.write(data, 0, chunk);
	            }
	            data = buffer.toByteArray();          
	              
	            ByteArrayInputStream stream = new ByteArrayInputStream(data);
	            Map<String, String> headerMap = new HashMap<>();
	            // Both headers are the same for every object, whatever its extension.
	            headerMap.put("Oracle", "Images-or-Xml");
	            headerMap.put("Content-Type", "application/elm-object-loader");
	            // available() on this fresh byte-array stream equals the full length; part size -1
	            // leaves the part size to the client.
	            PutObjectOptions options = new PutObjectOptions(stream.available(), -1L);
				options.setHeaders(headerMap);
				minioClient.putObject(bucketname, fileName, stream,options);
	            stream.close();
	            // The row is written only after putObject returns, so a failed upload leaves no
	            // metadata row and no count.
	            writeMetaData(metadataPath,metadataFileName,id,fileName,s3Path);
	            counter++;
	            System.out.println("::: Uploaded successfully to S3 bucket [ " +bucketname+" ] File Name :::  "+ fileName);
	    	
	    }catch (Exception e) 
	    {
	    	// Any failure inside the row's try, including a null blob stream, is printed and the
	    	// loop moves on to the next row.
	    	String err = e.toString();
        	System.out.println(err);
	    }
	}
		}
	}

	 
	
	public static void main(String[] args) throws SQLException, IOException, ClassNotFoundException, NoSuchAlgorithmException, IOException, InvalidKeyException, XmlPullParserException {
		
		// Exactly twelve arguments are required; any other count prints usage and exits with
		// status 1.
		if (args.length != 12) {
			System.out.println("Proper Usage is: java -jar <jar_path> <oracle_connection> <user_name> <password> <metadata_path>  <metadata_filename> <object_extention> <sql_query> "
					+ "<s3_endpoint> <accessKey> <secretKey> <bucket_name>");
			System.exit(1);
		}else {
			System.out.println("Running Command ::::::");
	        System.out.println("java -jar <jar_path> <oracle_connection> <user_name> <password> <metadata_path> <metadata_filename> <object_extention> <sql_query> "
					+ "<s3_endpoint> <accessKey> <secretKey> <bucket_name>");
		}
		// Positions are connection URL, user, password, metadata folder, metadata file name,
		// extension, query, endpoint, access key, secret key, bucket and bucket folder.
		String connection = args[0];
		String user =  args[1];
		String pass =  args[2];
		String metadataPath = args[3];
		String metadataFileName = args[4];
		String extension =  args[5];
		String sql =  args[6];
		String endPoint =  args[7];
		String accessKey = args[8];
		String secretKey = args[9];
		String bucketName =  args[10];
		String bucketFolderName =  args[11];
		
		long startTime = System.currentTimeMillis();
		
		S3ObjectWritter run = new S3ObjectWritter();
		// Connection errors are printed and thrown out of main, so PutObject does not run.
		try {
			run.initOracle(connection,user,pass);
			run.initMinio(endPoint,accessKey,secretKey,bucketName);
		} catch (Exception e) {
			String err = e.toString();
        	System.out.println("Error while creating connections");
        	System.out.println(err);
        	throw e;
		}
		// Runs only after both connections succeeded; an error from preparing or running the query
		// escapes main before the summary.
		run.PutObject(sql,extension,endPoint,bucketName,metadataPath,metadataFileName,bucketFolderName);

	    
	    long stopTime = System.currentTimeMillis();
	    long elapsedTime = stopTime - startTime;
	    // For example 150000 ms gives 150.0 seconds and 2.5 minutes.
	    float sec = elapsedTime / 1000.00f;
	    float minutes = sec / 60.00f;
 	    System.out.println("::: Images Downloaded Successfully ::: ");
	    System.out.println("::: Metadata Path                            ::: "+metadataPath);
	    System.out.println("::: Number of Objects uploaded               ::: "+counter);
	    System.out.println("::: Execution elapsed Time  in Seconds       ::: "+sec);
	    System.out.println("::: Execution elapsed Time  in minutes       ::: "+minutes);

	
	}

}
