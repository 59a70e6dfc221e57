/*
 * Checks, on Robolectric's emulated external storage, that AndroidFileFunctions writes named files
 * into the public Downloads folder. setFileValue overwrites a file and appendFileValue extends it,
 * and writes are refused when the storage is read-only or the mode is private. The second test
 * reads files back, with line endings normalized, and expects null for a file that is missing or
 * deleted.
 */
package ixvilor.movil.simcros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileFunctionsTest {
    Context cnt = RuntimeEnvironment.getApplication();

    @Test
    public void escribeYAgregaEnDescargas() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File descargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The folder is created first, so the writes do not rely on the functions to create it.
        descargas.mkdirs();
        File f = new File(descargas, "puntos.txt");

        assertTrue(AndroidFileFunctions.setFileValue("puntos.txt", "viejo", cnt));
        assertTrue(AndroidFileFunctions.setFileValue("puntos.txt", "uno;", cnt));
        assertTrue(AndroidFileFunctions.appendFileValue("puntos.txt", "dos;", cnt));
        // The second setFileValue replaced viejo completely, so only the two later pieces remain,
        // in order.
        assertEquals("uno;dos;", new String(Files.readAllBytes(f.toPath())));

        assertFalse(AndroidFileFunctions.writeToFile("otro.txt", "x", cnt, Context.MODE_PRIVATE));
        // The refused write leaves no file behind.
        assertFalse(new File(descargas, "otro.txt").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(AndroidFileFunctions.appendFileValue("puntos.txt", "tres;", cnt));
    }

    @Test
    public void leeYBorraLoQueSeGuardo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        assertNull(AndroidFileFunctions.getFileValue("datos.txt", cnt));
        AndroidFileFunctions.setFileValue("datos.txt", "a\r\nb", cnt);
        // The \r\n that was written comes back as \n, and a newline follows the last line too, so
        // the text is rebuilt line by line.
        assertEquals("a\nb\n", AndroidFileFunctions.getFileValue("datos.txt", cnt));

        AndroidFileFunctions.deleteFile("datos.txt", cnt);
        assertNull(AndroidFileFunctions.getFileValue("datos.txt", cnt));
    }
}
