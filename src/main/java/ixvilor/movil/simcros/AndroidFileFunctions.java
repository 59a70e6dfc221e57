package ixvilor.movil.simcros;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AndroidFileFunctions {
    /**
     * Reads a file from the public Downloads directory, where writeToFile writes, line by line and
     * rejoins the lines with "\n", so "a\r\nb" comes back as "a\nb\n". An empty file gives "" and a
     * missing or unreadable one gives null.
     */
    public static String getFileValue(String file, Context cnt) {
        String ret = null;
        try {
            FileInputStream inputStream = new FileInputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
                stringBuilder.append("\n");
            }

            bufferedReader.close();
            ret = stringBuilder.toString();
        }
        catch (IOException e) {
            // Unreadable or missing file: null is returned
        }

        return ret;
    }

    public static boolean appendFileValue(String file, String cadena, Context cnt) {
        return writeToFile(file, cadena, cnt, Context.MODE_APPEND);
    }

    public static boolean setFileValue(String file, String cadena, Context cnt) {
        return writeToFile(file, cadena, cnt, Context.MODE_WORLD_READABLE);
    }

    /**
     * Writes to the public Downloads directory, not to app-private storage. The mode only picks
     * the branch: MODE_WORLD_READABLE or MODE_WORLD_WRITEABLE overwrite the file, MODE_APPEND
     * appends to it, and any other value returns false.
     */
    public static boolean writeToFile(String filename, String cadena, Context cnt, int mode) {
        boolean b = false;
        FileOutputStream fOut;
        /*
        Check if external storage is available for read and write
         */
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // Nothing is written unless the state is MEDIA_MOUNTED; read-only media fails this test.
        if ( mExternalStorageAvailable && mExternalStorageWriteable ) {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloads, filename);

            switch ( mode ) {
                case Context.MODE_WORLD_READABLE:
                case Context.MODE_WORLD_WRITEABLE:
                    try {
                        fOut = new FileOutputStream(file);
                        // getBytes() encodes with the platform default charset.
                        fOut.write(cadena.getBytes());
                        fOut.close();
                    }
                    catch (IOException e) {
                        return b;
                    }

                    break;
                case Context.MODE_APPEND:
                    try {
                        fOut = new FileOutputStream(file, true);
                        fOut.write(cadena.getBytes());
                        fOut.close();
                    }
                    catch (IOException e) {
                        return b;
                    }
                    break;
                default:
                        return b;
            }
        }
        return mExternalStorageWriteable;
    }

    /**
     * Deletes from the public Downloads directory, the same place getFileValue reads from.
     */
    public static void deleteFile(String file, Context cnt) {
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file).delete();
    }
}
