/*
 * Decrypts one downloaded media segment with AES in CBC mode, writes the plaintext to an output
 * file, and supplies the download settings used while this strategy is active. decrypt takes the
 * IV from the key tag, reads the key bytes from a ".key" file beside the input, loads the whole
 * segment into memory and hands all three to aesDecrypt. hexToBytes turns the IV attribute into
 * bytes. downloadConfig reads tunable limits from KeyValueUtil, falling back to fixed defaults.
 */
package app.download;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.SpeedFormatter;
import com.jalriro.download.m3u8.ExtXKey;

import app.downloader.DownloadConfig;
import app.downloader.DownloadStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class AesM3u8Decryptor implements DownloadStrategy {

    private Function<String, Boolean> fileFilter;
    private Function<String, Boolean> urlFilter;

    public AesM3u8Decryptor(Function<String, Boolean> fileFilter, Function<String, Boolean> urlFilter) {
        this.fileFilter = fileFilter;
        this.urlFilter = urlFilter;
    }

    @Override
    public void decrypt(File input, File output, ExtXKey ext) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A missing, non-file or empty input returns without creating or touching the output file.
        if (!input.exists() || !input.isFile() || input.length() <= 0) {
            return;
        }

        String ivString = ext.IV;
        // Sixteen bytes, the AES block size that the IV must match for CBC; this array is kept
        // when the tag carries no IV.
        byte[] ivKey = new byte[]{0, 0, 0,0 ,0 ,0 ,0 ,0, 0, 0,0 ,0 ,0 ,0 ,0, 0};
        // A key attribute such as "0x1A2B..." or "0X1A2B..." has its prefix stripped, and each pair
        // of hex digits becomes one byte.
        if (StringUtils.isNotEmpty(ivString)) {
            ivKey = hexToBytes(ivString.replaceFirst("^0[xX]", ""));
        }

        // The key is looked up in the input's own directory, under a name derived from the key URI
        // by SpeedFormatter.md5, so every segment that shares a URI reads the same file.
        File keyFile= new File(input.getParent() + "/" + SpeedFormatter.md5(ext.URI) + ".key");
        byte[] key = null;
        // If the file is absent the key stays null, and new SecretKeySpec then throws
        // IllegalArgumentException.
        if (keyFile.exists()) {
            key = FileUtils.readFileToByteArray(keyFile);
        }

        byte[] contentBytes = FileUtils.readFileToByteArray(input);

        byte[] data = AesM3u8Decryptor.aesDecrypt(contentBytes, key, ivKey);

        // FileOutputStream truncates an existing output file; try-with-resources closes the stream
        // even when the write fails.
        try (OutputStream fos = new FileOutputStream(output)) {
            IOUtils.write(data, fos);
        }
    }

    private static byte[] aesDecrypt(byte[] contentBytes, byte[] keyBytes, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        // decryption
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        // doFinal both decrypts and strips the padding, so a wrong key or IV usually surfaces here
        // as BadPaddingException.
        return cipher.doFinal(contentBytes);
    }

    /**
     * Example: "1A2B" has length 4, so it gives two bytes: "1A" parses to 26 and "2B" to 43. Pairs
     * above 7F wrap through the byte cast, so "FF" gives -1. An odd length returns null, and a
     * pair that is not hex throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        int len = hexString.length();
        if (len % 2 == 1) {
            return null;
        }
        int i;
        byte[] bytes = new byte[len / 2];
        for (i = 0; i != bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, (2 * i) + 2), 16);
        }
        return bytes;
    }

    @Override
    public DownloadConfig downloadConfig() {
        // Defaults when nothing is stored: 10 threads, live streams end automatically, a live
        // timeout of 60 * 1000 = 60000 ms, and torrent limits of 10 * 1024 = 10240 KB down and 10
        // KB up.
        DownloadConfig c = new DownloadConfig();
        c.proVersion = true;
        c.threadNumber = KeyValueUtil.getInt("M3U8_Thread_Number", 10);
        c.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        c.liveTimeoutMillis = KeyValueUtil.getLong("Live_Timeout_Millis", 60 * 1000L);
        c.torrentDownloadKbLimit = KeyValueUtil.getInt("Torrent_DownloadKb_Limit", 10 * 1024);
        c.torrentUploadKbLimit = KeyValueUtil.getInt("Torrent_UploadKb_Limit", 10);
        return c;
    }
}
