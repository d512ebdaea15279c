/*
 * Generates a random secret key with the algorithm named by the "algorithm" property in KeyUtil's
 * config. Its encoded bytes are either written to a file or returned in memory. CreateKeyFile
 * stores the path, and getKeyByte and getKeyFilePath read that stored path, so it must run first.
 */
package net.taltevan.isone.modules.cardsystem.cardmake.key;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CreateKey {
	public CreateKey() {
		
	}

	String filename = "";

	
	/**
	 * Before any CreateKeyFile call the path is "", so KeyUtil.readFile throws
	 * NullPointerException.
	 */
	public byte[] getKeyByte() throws IOException{
		return KeyUtil.readFile(filename);
	}

	public void CreateKeyFile(String filename) throws IOException,
			NoSuchAlgorithmException {
		// The path is stored before it is checked, so an empty path stays stored after the
		// exception.
		this.filename = filename;

		if (filename != null && !filename.equals(""))
			createKey();
		else {
			throw new NullPointerException("无效的文件路径");
		}
	}

	private void createKey() throws NoSuchAlgorithmException, IOException {

			SecureRandom secureRandom = new SecureRandom();

			KeyGenerator kg = KeyGenerator
					.getInstance(KeyUtil.getValue("algorithm"));

			kg.init(secureRandom);

			SecretKey key = kg.generateKey();

			KeyUtil.writeFile(key.getEncoded(), filename);
			

	}
	public ByteArrayOutputStream createKeyStream() throws NoSuchAlgorithmException, IOException {
		    ByteArrayOutputStream bout= null;

			SecureRandom secureRandom = new SecureRandom();

			KeyGenerator kg = KeyGenerator
					.getInstance(KeyUtil.getValue("algorithm"));

			kg.init(secureRandom);

			SecretKey key = kg.generateKey();
			//KEY保存
			final ByteArrayInputStream input = new ByteArrayInputStream(key.getEncoded());  
		    // Copies the encoded key one byte at a time into the returned stream.
		    bout = new ByteArrayOutputStream();  
		    int ch = 48;  
		    try
		    {  
		        while ((ch = input.read()) != -1)  
		        {  
		        	bout.write(ch);  
		        }  
		    }  
		    catch (Exception e)
		    {  
		    }  
		    
		    return bout;
			

	}
	public String getKeyFilePath() {
		return filename;
	}
	
    public static void main(String[] args) throws Exception {
    	CreateKey obj = new CreateKey();
    	// The path is relative and resolves against the working directory; writeFile creates the
    	// key folder if needed.
    	String filePath = "key/savekey.txt";
    	obj.CreateKeyFile(filePath);
    	obj.getKeyFilePath();
    }
}
