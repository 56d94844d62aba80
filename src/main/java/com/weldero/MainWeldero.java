/*
 * Starts the application from a configuration folder that can be kept between runs as an encrypted
 * archive. The constructor picks a path from whether configuration.data exists and from the
 * encrypt and decrypt flags: run the plain configuration, decrypt and run without asking, or open
 * a LoginForm whose result arrives later in callback. Encryption zips the configuration folder
 * without its bundles subfolder, wraps the archive bytes around a SHA-256 hex digest of the
 * password, and AES-encrypts the result with a key hashed from a time-based number. It then
 * appends that number and its length. Decryption undoes these steps working back from the end of
 * the file.
 */
package com.weldero;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MainWeldero extends WelderoBase {
	
	/**
	 * Replaced by the dialog's result in callback; encryptFile hashes whatever value this holds at
	 * the moment it runs.
	 */
	public String PASSWORD = "login";
	private final String ALGO_SHA_256 = "SHA-256";
	private final String ALGO_SHA_1 = "SHA-1";
	private final String ALGO_AES = "AES";
	private final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private final String ZIP_config_tmp = "configuration.temp";
	private final String ZIP_config = "configuration.data";
	private final String CONFIG_DIR = "configuration";
	private final String INI_bundles = "configuration/bundles.ini";
	private final String DIR_bundles = "configuration/bundles";
	/**
	 * Hex digest recovered by decryptFile, which fills it only when decrypt is set; callback
	 * compares the digest of the entered password against it.
	 */
	private String md_password = null;
	
	private final String UTF8 = "UTF-8";
	private final String EMPTY = "";
	private final String COMMA = ",";
	private final String ZERO = "0";
	private final String NINE = "9";
	private final String COMMA_SPACE = ", ";
	private final String BACK_SLASH = "\\";
	private final String KEY_bundles = "bundles=";
	private final String ATTRIB_main = "main";
	private final String ATTRIB_start = "start";
	private final String Ln = "\n";
	private final String Lr = "\r";

	private LoginForm lform = null;
	
	
	public MainWeldero() {
		super();
		readIniFile();
		
// Проверяем наличие файла с зашифрованной конфигурацией
		try {
			File file = new File(ZIP_config);
			if (file.exists()){
				if (decrypt){
	// Запускаем диалог ввода пароля для расшифровки файла если установлен флаг decrypt
					lform = new LoginForm(this, false);
				}else{
					// The order matters here: bundles.ini and the jar list are read from the
					// unpacked files before clearConfiguration deletes everything except the
					// bundles folder, and only then is the framework created.
					decryptFile();
					UnzipConfig(ZIP_config_tmp);
					String[] flist = readBundleList();
					List<BundleItem> bundles = loadBundleList();
					dropFile(ZIP_config_tmp);
					clearConfiguration();
					createFramework();
					startBundles(flist, bundles);
				}
			}else{
				if (encrypt){
	// Запускаем диалог ввода пароля для шифрования файла
					lform = new LoginForm(this, true);
				}else{
// Если нет зашифрованной конфигурации загрузчик переходит в штатный режим 
					runOpenConfigApp();
				}
			}
			
		}catch(Exception e){		
			System.err.println("Exception : " + e);
		}
	}

	/**
	 * Reads the jar paths and bundles.ini from the configuration folder as it currently is on
	 * disk, then creates the framework and installs the bundles.
	 */
	private void runOpenConfigApp(){
		String[] flist = readBundleList();
		List<BundleItem> bundles = loadBundleList();
		createFramework();
		startBundles(flist, bundles);
	}
	
	/**
	 * Removes backslashes and line breaks, turns ", " into ",", skips the first
	 * KEY_bundles.length() characters and splits the rest on commas. For example,
	 * "bundles=a.jar@start, b.jar@main, c.jar" gives a.jar marked to start, b.jar marked main, and
	 * a plain c.jar. Empty content gives an empty list.
	 */
	private List<BundleItem> loadBundleList(){
		List<BundleItem> lst = new ArrayList<BundleItem>();
		String bundles;
		String[] list, temp;
		String content = readFileContent(INI_bundles);
		if (!content.isEmpty()) {
			content = content.replace(BACK_SLASH, EMPTY);
			content = content.replace(Ln, EMPTY);
			content = content.replace(Lr, EMPTY);
			content = content.replace(COMMA_SPACE, COMMA);
			bundles = content.substring(KEY_bundles.length());
			list = bundles.split(COMMA);
			for(int i = 0; i < list.length; i++){
				temp = list[i].split("@");
					// Suffixes are matched ignoring case. Any other shape, such as no @, an
					// unknown suffix or more than one @, keeps only the text before the first @ as
					// a plain item.
					if ((temp.length == 2) && (temp[1].equalsIgnoreCase(ATTRIB_start))){
						lst.add(new BundleItem(temp[0], true));
					}else if ((temp.length == 2) && (temp[1].equalsIgnoreCase(ATTRIB_main))){
						BundleItem bi = new BundleItem(temp[0]);
						bi.setMain(true);
						lst.add(bi);
					}else{
						lst.add(new BundleItem(temp[0]));
					}
			}
		}
		return lst;
	}
	
	/**
	 * Each path is the directory path, File.separatorChar and the entry name. The result is null
	 * when the directory is missing or cannot be listed.
	 */
	private String[] readBundleList(){
		File dir = new File(DIR_bundles);
		String[] flist = null;
		if (dir.exists() && dir.isDirectory()){
			File[] files = dir.listFiles();
			if (files != null){
				flist = new String[files.length];
				for(int i = 0; i < files.length; i++){
					flist[i] = dir.getPath() + File.separatorChar + files[i].getName();
				}
			}
			
		}
		return flist;
	}
	
	private void startBundles(String[] flist, List<BundleItem> bundles){
		installBundles(flist, bundles);
		// If the bundle context is null after installation, this stops the log writer when one
		// exists and ends the process with status 0.
		if (framework.getBundleContext() == null){
			if (log_writer != null){
				log_writer.stop();
			}
			System.exit(0);
		}
	}

	/**
	 * Adds every file under fileSource recursively, naming each entry by its path as built from
	 * the source, for example configuration/sub/a.ini; UnzipConfig recreates these paths relative
	 * to the working directory. Any subdirectory, at any depth, whose name matches the bundles
	 * folder's name ignoring case is skipped.
	 */
	private void addDirectory(ZipOutputStream zout, File fileSource) throws Exception {
        File[] files = fileSource.listFiles();
		File bundles = new File(DIR_bundles);
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
            	if (! files[i].getName().equalsIgnoreCase(bundles.getName())){
            		addDirectory(zout, files[i]);
            	}
                continue;
            }
            FileInputStream fis = new FileInputStream(files[i]);
            zout.putNextEntry(new ZipEntry(files[i].getPath()));
            byte[] buffer = new byte[4048];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zout.write(buffer, 0, length);
            }
            zout.closeEntry();
            fis.close();
        }
    } 
	
	/**
	 * Deletes the contents depth-first so each subdirectory is already empty when its own delete
	 * runs; dir itself is left for the caller to remove.
	 */
	private void clearSubdir(File dir){
		File[] files = dir.listFiles();
		for (int i = files.length-1; i >= 0; i--) {
            if (! files[i].isDirectory()) {
            	files[i].delete();
            }else{
            	clearSubdir(files[i]);
            	files[i].delete();
            }
		}
	}
	
	/**
	 * Removes everything in the configuration folder except entries whose name matches the bundles
	 * folder's name ignoring case, so the jars stay while bundles.ini and the other unpacked files
	 * go.
	 */
	private void clearConfiguration(){
		File dir = new File(CONFIG_DIR);
		File[] files = dir.listFiles();
		File bundles = new File(DIR_bundles);
		for (int i = files.length-1; i >= 0; i--) {
            if (! files[i].getName().equalsIgnoreCase(bundles.getName())){
            	if (! files[i].isDirectory()) {
            		files[i].delete();
            	}else{
            		clearSubdir(files[i]);
            		files[i].delete();
            	}                
            } 
		}
	}
	
	private void dropFile(String path){
		File file = new File(path);
		if (file.exists()){
			file.delete();
		}
	}
	
	/**
	 * The zip stream is closed before encryptFile runs, because encryptFile reads the finished
	 * archive back from ZIP_config, whatever zip_file was passed.
	 */
	private void ZipEncryptConfig(String source_dir, String zip_file) throws Exception {
		FileOutputStream fout = new FileOutputStream(zip_file);
		ZipOutputStream zout = new ZipOutputStream(fout);
	    File fileSource = new File(source_dir);
	    addDirectory(zout, fileSource);
		zout.close();
		encryptFile();
	}
	
	/**
	 * A bare name like configuration.temp has a null parent, so each entry resolves relative to
	 * the working directory. For a file entry its directory part is created first, for example
	 * configuration/sub/ for configuration/sub/a.ini.
	 */
	private void UnzipConfig(String zipDir) throws Exception {
		File file = new File(zipDir);
		ZipFile zipFile = new ZipFile(zipDir);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while(entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if(entry.isDirectory()) {
				new File(file.getParent(), entry.getName()).mkdirs();
			} else {
				File fl = new File(entry.getName());
				String dir = entry.getName().substring(0, entry.getName().indexOf(fl.getName()));
				fl = new File(dir);
				if (! fl.exists()){
					fl.mkdirs();
				}
				
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(file.getParent(), entry.getName())));
				write(in, out);
			}
		}
		zipFile.close();
	}
	
	/**
	 * Copies until read returns -1, then closes both streams, so neither stream can be used
	 * afterwards.
	 */
	private void write(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
		out.close();
		in.close();
	}
	
// Создаем хеш пароля
	private String createMessageDigest(String password){
		// Hashes the password's bytes in the platform default charset and writes each of the 32
		// digest bytes as two lowercase hex digits, giving 64 characters. Each byte is masked to
		// 0..255 and padded, so 0x0a gives "0a" and -1 gives "ff". Returns null if SHA-256 is
		// unavailable.
		StringBuffer sb = null;
		try{
            MessageDigest MD = MessageDigest.getInstance(ALGO_SHA_256);
            byte[] dataBytes = password.getBytes();
            MD.update(dataBytes, 0, dataBytes.length);
            byte[] mdbytes = MD.digest();
            //convert the byte to hex format method 
            sb = new StringBuffer();
            for (int j = 0; j < mdbytes.length; j++) {
                String s = Integer.toHexString(0xFF & mdbytes[j]);
                s = (s.length() == 1)? ZERO + s : s;
                sb.append(s);
            }
        }catch(NoSuchAlgorithmException e){		
		}
		if (sb != null){
			return  sb.toString();
		}
		return null;
	}
 
// Шифруем конфигурационный файл    
	private void encryptFile(){
		// Rewrites ZIP_config in place and returns at once if the file is absent. The plain layout
		// is: two hex digits for rm, the first rm digest characters, the archive, then the
		// remaining 64 - rm digest characters. The file on disk then holds the ciphertext, the
		// secret number's characters, and two hex digits for the secret number's length.
		File file = new File(ZIP_config);
		if (! file.exists()){
			return;
		}
		byte[] bytes, buffer, encrypted;
		String hex, secretNum, md_pwd, sn_length;
		int rm;
		
		try {
			md_pwd = createMessageDigest(PASSWORD);
			// rm is an even split point from 8 to 56: the random part is 0..24, then 4 is added
			// and the sum doubled, so 10 becomes 28, written as "1c". Values below 16 are padded,
			// so 8 becomes "08".
			rm = (int)(Math.random() * 25);
			rm = rm + 4;
			rm = rm*2;
			hex = Integer.toHexString(rm);
			hex = (hex.length() < 2)? ZERO + hex: hex;
			
			FileInputStream fis = new FileInputStream(file);
			bytes = new byte[(int) file.length()];
			fis.read(bytes, 0, (int) file.length());
			fis.close();
			
			// The buffer is the archive length plus 64 digest characters plus the two rm digits.
			// For example, a 100-byte archive with rm 8 sits at indices 10..109, and the last 56
			// digest characters sit at 110..165.
			byte[]	ebytes = new byte[(int) file.length() + md_pwd.length() + 2];
			ebytes[0] = hex.getBytes()[0];
			ebytes[1] = hex.getBytes()[1];
			
			for (int i = 0; i < rm; i++){
				ebytes[i + 2] = md_pwd.getBytes()[i];
			}
			
			for (int i = 0; i < bytes.length; i++){
				ebytes[i + 2 + rm] = bytes[i];
			}

			for (int i=rm; i < md_pwd.length(); i++){
				ebytes[i + 2 + bytes.length] = md_pwd.getBytes()[i];
			}
							
			secretNum = createSecretNum();
			SecretKeySpec secretKey = createSecretKey(secretNum);
			// Two hex digits for the length; for example, a 12-character secret number gives "0c".
			sn_length = Integer.toHexString(secretNum.length());
			sn_length = (sn_length.length() == 1)? ZERO + sn_length: sn_length;
			encrypted = encryptContent2Bytes(secretKey, ebytes);
			
			int size = encrypted.length + secretNum.getBytes().length + sn_length.length();
			ByteBuffer bb = ByteBuffer.allocate(size);
		    bb.put(encrypted);
		    bb.put(secretNum.getBytes());
		    bb.put(sn_length.getBytes());
		    buffer = bb.array();
			
			FileOutputStream fos;
		    try {
		        fos = new FileOutputStream(ZIP_config);
		        fos.write(buffer, 0, buffer.length); 
		        fos.close();
		      } catch (IOException e) {
		        // недописанный файл удаляется, чтобы конфигурация не была очищена
		        file.delete();
		        System.err.println(e.getMessage());
		      }
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

// Создание секретного числа. В нашем случае это число основанное на времени: количество милисекунд которое прошло с 1970-ого года
	private String createSecretNum(){
		// An odd-length hex string gets a leading 9 so the result always has even length, for
		// example 11 digits become 12. This padded string is what gets stored and what decryptFile
		// reads back.
		long tml = System.currentTimeMillis();
		String tms = Long.toHexString(tml);
		if ((tms.length() % 2) == 1){
			tms = NINE + tms;
		}
		return tms;
	}
	
	/**
	 * Hashes the secret number's UTF-8 bytes with SHA-1 and builds an AES key from the hash, so
	 * the same string yields the same key for encryption and decryption. Returns null if SHA-1 or
	 * UTF-8 is unavailable.
	 */
	private SecretKeySpec createSecretKey(String secretNum){
		SecretKeySpec sks = null;
		byte[] key;
	    MessageDigest sha = null;
	    
		try {
			key = secretNum.getBytes(UTF8);
			sha = MessageDigest.getInstance(ALGO_SHA_1);
		    key = sha.digest(key);
		    key = Arrays.copyOf(key, 16); // use only first 128 bit
		    sks = new SecretKeySpec(key, ALGO_AES);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
		}
		return sks;
	}

	// Encryption
	private byte[] encryptContent2Bytes(SecretKeySpec secretKey, byte[] plainText){   
		// Returns null after printing the error on any failure.
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return cipher.doFinal(plainText);
		}catch (Exception e){
			System.err.println("Error while encrypting: " + e.toString());
			return null;
		}
	}

	// Decryption
	private byte[] decryptBytes(SecretKeySpec secretKey, byte[] encryptedText){   
		// Returns null after printing the error on any failure.
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return cipher.doFinal(encryptedText);
		}catch (Exception e){
			System.err.println("Error while decrypting: " + e.toString());
			return null;
		}
	}

	/**
	 * Reads the file from its tail. The last two bytes are hex for the length l, the l bytes
	 * before them are the secret number, and the rest is ciphertext; for example, a tail of "0c"
	 * gives l = 12. The first two decrypted bytes give rm, which locates the digest and the
	 * archive. The archive is then written to ZIP_config_tmp for UnzipConfig.
	 */
	private void decryptFile(){
		String secretNum = null;
		byte[] ebytes = null;
		byte[] fbytes = readFileBytes(ZIP_config);
		byte[] btmp = new byte[2];
		btmp[0] = fbytes[fbytes.length-2];
		btmp[1] = fbytes[fbytes.length-1];
		secretNum = new String(btmp);
		int l = Integer.parseInt(secretNum, 16);

		fbytes = Arrays.copyOf(fbytes, fbytes.length-2);
		btmp = new byte[l];
		for (int i = 0; i < l; i++){
			btmp[i] = fbytes[fbytes.length-l+i];
		}
		secretNum = new String(btmp);
		fbytes = Arrays.copyOf(fbytes, fbytes.length-l);
		
	    SecretKeySpec secretKey = createSecretKey(secretNum);
	    ebytes = decryptBytes(secretKey, fbytes);
	    byte[] bytes = new byte[2];
	    bytes[0] = ebytes[0];
	    bytes[1] = ebytes[1];
	    String hex = new String(bytes);
	    int rm = Integer.valueOf(hex, 16);
	    // The digest is kept only in decrypt mode, since callback is the only reader of
	    // md_password.
	    if (decrypt){
			md_password = getPasswordMD(rm, ebytes); 
	    }
	    bytes = extractContent(rm, ebytes);
	    
		FileOutputStream fos;
	    try {
	        fos = new FileOutputStream(ZIP_config_tmp);
	        fos.write(bytes, 0, bytes.length); 
	        fos.close();
	      } catch (IOException e) {}
	}
	
	private byte[] extractContent(int rm, byte[] bytes){
		// Skips the two rm digits and the 64 digest characters placed around the archive by
		// copying from rm + 2 up to length - (64 - rm). With rm 8 and a 166-byte buffer, that
		// copies indices 10..109, which is 100 bytes.
		int md_length = 64;
		byte[] tmp = new byte[bytes.length-2-md_length];
		for (int i = rm + 2; i < bytes.length-(md_length-rm); i++){
			tmp[i-(rm+2)] = bytes[i];
		}
		return tmp;
	}
	
	/**
	 * Rebuilds the 64-character digest from the rm characters that follow the two rm digits and
	 * the last 64 - rm characters of the buffer.
	 */
	public String getPasswordMD(int rm, byte[] bytes){
		int md_length = 64;		
		byte[] md = new byte[md_length];
		for (int i = 0; i < md_length; i++){
			md[i] = 0;
		}
		for (int i = 0; i < rm; i++){
			md[i] = bytes[i+2];
		}
		for (int i = rm; i < md_length; i++){
			md[i] = bytes[bytes.length-md_length+i];
		}
		return new String(md);
	}
	
	/**
	 * Receives the dialog's result, the password or null, disposes the dialog and then continues
	 * the start-up that the constructor left pending.
	 */
	public void callback(String pwd){
		PASSWORD = pwd;
		lform.dispose();
		lform = null;
		if (encrypt){
			// Startup from the plain folder happens before any archiving; a null or empty password
			// skips ZipEncryptConfig, so no configuration.data is created and the folder stays
			// unencrypted.
			runOpenConfigApp();
// Если установлен режим шифрования и диалог ввода пароля вернул не пустую строку, 
// происходит архивирование, шифрование и очистка папки с конфигурационными файлами
			if ((pwd != null) && (pwd.length() > 0)){
				try {
					ZipEncryptConfig(CONFIG_DIR, ZIP_config);
					File file = new File(ZIP_config);
					if (file.exists()){
						clearConfiguration();
					}
				}catch(Exception e){					
					System.err.println("Exception : " + e);
				}
			}
		}else if (decrypt){
			try {
				// The archive is unpacked before the password is checked; the branches below
				// decide whether the unpacked files stay.
				decryptFile();
				UnzipConfig(ZIP_config_tmp);
				dropFile(ZIP_config_tmp);
// Если установлен режим расшифрования и диалог ввода пароля вернул не пустую строку, 
// сверяем хеш введенного пароля с хешем пароля, извлеченного из ZIP_config
				if ((pwd != null) && (pwd.length() > 0)){
					String md_pwd = createMessageDigest(pwd);
					if (this.md_password.equalsIgnoreCase(md_pwd)){
// если пароли совпали, то ZIP_config удаляется, запускается подчиненный процесс.
						dropFile(ZIP_config);
						// Загружаем данные в ядро
						runOpenConfigApp();
						// Returning here skips clearConfiguration, so on a matching password the
						// unpacked configuration stays on disk.
						return;
					}
				}else{
		// Если установлен режим расшифрования и диалог ввода пароля вернул пустую строку, 
		// загрузчик запускается с расшифрованной конфигурацией, после чего она удаляется. 
					runOpenConfigApp();
				}				      
			// Если хеши не совпали, то расшифрованная версия конфигурации удаляется, 
			// зашифрованный файл остаётся для повторной попытки ввода пароля.
				clearConfiguration();	
			}catch(Exception e){					
				System.err.println("Exception : " + e);
			}
		}
	} 
	
	public static void main(String[] args) throws Exception {
		new MainWeldero();
	}
}
