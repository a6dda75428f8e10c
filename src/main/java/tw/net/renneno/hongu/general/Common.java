package tw.net.renneno.hongu.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common utility class for file operations, encryption, etc.
 */
public class Common {

    private static Common self;

    public static Common getInstance() {
        if (self == null) {
            self = new Common();
        }

        return self;
    }

    /**
     * Pick up the extension for downloaded file.
     *
     * @param fileURL file url to check
     * @return file extension
     */
    public String getFileExtendName(String fileURL) {
        if (fileURL.toLowerCase().endsWith(".pdf"))
            return ".pdf";
        else if (fileURL.toLowerCase().endsWith(".doc"))
            return ".doc";
        else if (fileURL.toLowerCase().endsWith(".docx"))
            return ".docx";
        else if (fileURL.toLowerCase().endsWith(".ppt"))
            return ".ppt";
        else if (fileURL.toLowerCase().endsWith(".pptx"))
            return ".pptx";
        else if (fileURL.toLowerCase().endsWith(".xls"))
            return ".xls";
        else if (fileURL.toLowerCase().endsWith(".xlsx"))
            return ".xlsx";
        else if (fileURL.toLowerCase().endsWith(".pps"))
            return ".pps";
        else if (fileURL.toLowerCase().endsWith(".ppsx"))
            return ".ppsx";
        else
            return "";
    }

    /**
     * Check if a given file is a video file.
     *
     * @param fileURL file url to check
     * @return a boolean value to indicate if the given file is a video
     */
    public boolean isVideoFile(String fileURL) {
        return (fileURL.toLowerCase().endsWith(".mp4") ||
                fileURL.toLowerCase().endsWith(".m3u8") ||
                fileURL.toLowerCase().endsWith(".3gp") ||
                fileURL.toLowerCase().endsWith(".mov"));
    }

    /**
     * Check if a given file is an audio file.
     *
     * @param fileURL file url to check
     * @return a boolean value to indicate if the given file is an audio
     */
    public boolean isAudioFile(String fileURL) {
        return (fileURL.toLowerCase().endsWith(".mp3") ||
                fileURL.toLowerCase().endsWith(".wav"));
    }

    /**
     * Check if a given file is a picture file.
     *
     * @param fileURL file url to check
     * @return a boolean value to indicate if the given file is a picture
     */
    public boolean isPictureFile(String fileURL) {
        return (fileURL.toLowerCase().endsWith(".jpg") ||
                fileURL.toLowerCase().endsWith(".jpeg") ||
                fileURL.toLowerCase().endsWith(".png") ||
                fileURL.toLowerCase().endsWith(".bmp") ||
                fileURL.toLowerCase().endsWith(".gif"));
    }

    /**
     * Pick up the MIME type for downloaded office file.
     *
     * @param fileURL file url to check
     * @return MIME type of the given file
     */
    public String getOfficeMIMEType(String fileURL) {
        if (fileURL.toLowerCase().endsWith(".doc"))
            return "application/msword";
        else if (fileURL.toLowerCase().endsWith(".docx"))
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        else if (fileURL.toLowerCase().endsWith(".ppt") || fileURL.toLowerCase().endsWith(".pps"))
            return "application/vnd.ms-powerpoint";
        else if (fileURL.toLowerCase().endsWith(".pptx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        else if (fileURL.toLowerCase().endsWith(".xls"))
            return "application/vnd.ms-excel";
        else if (fileURL.toLowerCase().endsWith(".xlsx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        else if (fileURL.toLowerCase().endsWith(".ppsx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        else
            return "";
    }

    /**
     * Delete all files and folders inside a given folder.
     *
     * @param fileOrDirectory direction/folder to delete
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(fileOrDirectory, children[i]);
                if (f.isDirectory()) {
                    Log.d("DeleteRecursive", "Recursive Call" + f.getPath());
                    deleteRecursive(f);
                } else {
                    Log.d("DeleteRecursive", "Delete File" + f.getPath());
                    if (!f.delete())
                        Log.d("DeleteRecursive", "DELETE FAIL");
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Decrypt specific file using a key derived from the stored device uid.
     *
     * @param filepath file to decrypt
     */
    public void decryptFile(String filepath) {

        try {
            Context context = HonguActivity.getInstance();
            SharedPreferences sharedPreferences = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            String deviceuid = (new StringBuilder(sharedPreferences.getString("deviceuid", ""))).reverse().toString();
            String mysecretkey = doMD5toString(deviceuid);
            SecretKeySpec sks = new SecretKeySpec(mysecretkey.getBytes(), "AES");

            byte[] ivs = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
            IvParameterSpec initialVector = new IvParameterSpec(ivs);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, sks, initialVector);

            decrypt(cipher, filepath);

        } catch (IOException e) {
            Log.e("decryptFile", "write decrypt file error: " + e.toString());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            Log.e("decryptFile", "Exception: set decrypt Parameter error");
        }
    }

    /**
     * Actual AES-128bit decryption procedure.
     */
    private static void decrypt(Cipher cipher, String filepath) throws IOException {
        FileInputStream is = null;
        CipherInputStream cis = null;
        FileOutputStream out = null;

        try {
            is = new FileInputStream(new File(filepath));
            cis = new CipherInputStream(is, cipher);
            out = new FileOutputStream(new File(filepath.replace(".enc", "")));
            byte[] b = new byte[32768];
            int i = cis.read(b);
            while (i != -1) {
                out.write(b, 0, i);
                i = cis.read(b);
            }
            out.flush();
            out.close();
            is.close();
            cis.close();
        } catch (IOException e) {
            // a partial plain file would be taken as decrypted by decryptAllFile
            if (out != null)
                new File(filepath.replace(".enc", "")).delete();
            throw e;
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
            if (is != null)
                is.close();
            if (cis != null)
                cis.close();
        }
    }

    /**
     * For each asset in the given folder, decrypt its '.enc' counterpart if the plain file does not exist yet.
     */
    public void decryptAllFile(Context context,String dir) {

        AssetManager assetManager = context.getAssets();
        String[] files = null;

        try {
            files = assetManager.list(dir);
            if (files != null) {
                for (int idx = 0; idx < files.length; idx++) {
                    String _filepath = dir + "/" + files[idx];
                    if (!new File(_filepath).exists() && new File(_filepath + ".enc").exists()) {
                        decryptFile(_filepath + ".enc");
                    }
                }
            }

        }
        catch (IOException e) {
            Log.v("List error:", "can't list" + dir);
        }
    }

    private static String doMD5toString(String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(s.getBytes());
        return byteArrayToHex(digest.digest()).substring(0, 16);
    }

    public static String byteArrayToHex(byte[] bytes) {
        char[] hex_chars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] chars = new char[2 * bytes.length];

        int i = 0;
        for (byte b : bytes) {
            chars[i++] = hex_chars[(b >>> 4) & 0xF]; // 取出高 4 位元
            chars[i++] = hex_chars[b & 0xF]; // 取出低 4 位元
        }
        return new String(chars);
    }
}
