/*
 * Reads and writes raw key bytes on disk or from the classpath, and looks up settings in two
 * makecard properties resources. The static block runs the constructor once, so the shared
 * properties object exists before any static lookup uses it. Each lookup loads its resource into
 * that same object.
 */
package net.taltevan.isone.modules.cardsystem.cardmake.key;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class KeyUtil {

	/**
	 * Shared by all lookups; each new KeyUtil replaces it.
	 */
	private static Properties properties = null;

	static {
		new KeyUtil();
	}

	public KeyUtil() {
		properties = new Properties();
	}

	/**
	 * 
	 * @param filename
	 *            文件路径
	 * @throws IOException
	 *             io错误，文件找不到等等
	 * @throws NullPointerException
	 *             空指针问题，无效的文件路径
	 */
	public static byte[] readFile(String filename) throws IOException {

		File file = new File(filename);

		if (filename != null && !filename.equals("")) {
			// The whole file goes into one array sized from its length cast to int. A single read
			// call must return exactly that many bytes, or an IOException is raised.
			long len = file.length();
			byte[] bytes = new byte[(int) len];
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					new FileInputStream(file));
			int bytesRead;
			try {
				bytesRead = bufferedInputStream.read(bytes);
			} finally {
				bufferedInputStream.close();
			}
			if (bytesRead != len) {
				throw new IOException("读取文件不正确");
			}

			return bytes;
		} else {
			throw new NullPointerException("无效的文件路径");
		}

	}

	/**
	 * Creates any missing parent directories, then writes all of data, replacing an existing file.
	 */
	public static void writeFile(byte[] data, String filename)
			throws IOException {
		File file = new File(filename);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
				new FileOutputStream(file));
		bufferedOutputStream.write(data);
		bufferedOutputStream.close();

	}

	public byte[] readFileJar(String filename) throws IOException {

		int bytesRead;
		int len;
		byte[] bytes = null;

		BufferedInputStream bufferedInputStream = new BufferedInputStream(
				this.getClass().getResource(filename).openStream());
		len = bufferedInputStream.available();
		bytes = new byte[len];

		bytesRead = bufferedInputStream.read(bytes);
		if (len != bytesRead) {
			bytes = null;
			throw new IOException("读取文件不正确");
		}
		bufferedInputStream.close();

		return bytes;

	}
	/**
	 * 制卡配置文件路径
	 */
	public final static String CONFIG_FILE = "net/taltevan/isone/modules/cardsystem/config/makecard.properties";
	public final static String CONFIG_FILE2 = "net/taltevan/isone/modules/cardsystem/config/makecard2.properties";
	public static String getAlgorithm() throws IOException {
		return getValueByKey("algorithm", CONFIG_FILE);
	}

	public static String getValue(String skey) throws IOException {
		return getValueByKey(skey,CONFIG_FILE);
	}
	public static String getValue2(String skey) throws IOException {
		return getValueByKey(skey,CONFIG_FILE2);
	}
	public static String getValueByKey(String key, String configFile) throws IOException {

		String rv = "";
		try {
			// The class loader resolves the path from the classpath root; a missing resource
			// yields "".
			URL confURL = KeyUtil.class.getClassLoader().getResource(configFile);
			//配置文件不存在
			if(confURL == null){
				return "";
			}
			InputStream in = confURL.openStream();
			try {
				// Loading adds to the keys already held, so entries from both config files collect
				// in one object and a later load overrides equal keys.
				properties.load(in);
			} finally {
				in.close();
			}
			
			// Null when the key appears in neither loaded file.
			rv = properties.getProperty(key);
			
		} catch (IOException e) {
			throw e;
		}

		return rv;
	}


	public static void main(String[] args) throws Exception {
		String algorithm = KeyUtil.getAlgorithm();
		System.out.println(algorithm);
	}
}
