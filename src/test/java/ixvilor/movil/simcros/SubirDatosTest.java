/*
 * Runs the launcher activity SubirDatos end to end against the server program started from
 * stubs/ServidorSimcros.java. That server writes what it receives into a temporary folder, which
 * the tests then read. All HTTP reaches it because http.proxyHost and http.proxyPort point the
 * JVM's client at its port before each test. Single tests point the port at an in-process
 * HttpServer or at a closed port instead. Records are made with guardar, which the other test
 * classes also import: status 2 marks a record still to send and 1 one already sent.
 */
package ixvilor.movil.simcros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The upload screen, from its start, with the server stand-in of stubs/ up. */
@RunWith(RobolectricTestRunner.class)
public class SubirDatosTest {
    /**
     * A fixed device id. It appears in the server's file and folder names, so the tests can find
     * what was stored.
     */
    static final String IMEI = "356938035643809";
    static java.lang.Process servidor;
    static File carpeta;
    static String puerto;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        carpeta = Files.createTempDirectory("simcros").toFile();
        // Runs the server as a single-file source program with the same Java as the tests; port 0
        // asks for any free port.
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ServidorSimcros.java", "0", carpeta.getPath()).redirectErrorStream(true).start();
        // The server's first output line is its port. readLine blocks until that line is printed,
        // so the tests start only once the server is listening.
        puerto = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
    }

    @AfterClass
    public static void detenerServidor() {
        servidor.destroy();
        // The proxy properties are global to the JVM, so they are cleared for the test classes
        // that run afterwards.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void apuntarAlServidor() {
        // Set again before each test, because some tests point the port elsewhere.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", puerto);
    }

    static long guardar(String fecha, int status) {
        return guardar(fecha, status, 1);
    }

    /**
     * Inserts through DBHelper with this device's id and a fixed 12 plants, and returns the new
     * row id.
     */
    static long guardar(String fecha, int status, int campo) {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        p.add(new BasicNameValuePair("imei", IMEI));
        p.add(new BasicNameValuePair("fecha", fecha));
        p.add(new BasicNameValuePair("status", status + ""));
        p.add(new BasicNameValuePair("campo_id", campo + ""));
        p.add(new BasicNameValuePair("tot_plantas", "12"));
        return new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).insertar(p);
    }

    static int status(long id) {
        // Reads the status column of the record with that id.
        Cursor c = new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).selectRecordFromID(id + "");
        c.moveToFirst();
        return c.getInt(c.getColumnIndex("status"));
    }

    /** Starts the app from the manifest's launcher, as Android does. */
    static SubirDatos iniciar() {
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ixvilor.movil.simcros");
        // Fails if the manifest's launcher is not SubirDatos.
        assertEquals(SubirDatos.class.getName(), lanzador.getComponent().getClassName());
        SubirDatos a = Robolectric.buildActivity(SubirDatos.class, lanzador).setup().get();
        // The device id is set only after setup, so it is in place for the uploads but not during
        // creation.
        shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        return a;
    }

    static String leyenda(SubirDatos a) {
        return ((TextView) a.findViewById(R.id.lblConteo)).getText().toString();
    }

    /** Clicks the upload button and waits for CargarDatos on its background thread. */
    static void subir(SubirDatos a) throws InterruptedException {
        ExecutorService fondo = Executors.newSingleThreadExecutor();
        // Routing AsyncTask to this executor lets the test wait for the background work by
        // shutting the executor down.
        ShadowPausedAsyncTask.overrideExecutor(fondo);
        ((ViewGroup) a.findViewById(R.id.lblConteo).getParent()).getChildAt(1).performClick();
        fondo.shutdown();
        // Waits up to 20 seconds for the background work. The idle that follows runs what it
        // posted back to the main thread, such as the Toast and the new count.
        assertTrue(fondo.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alIniciarCuentaLosRegistrosPorSubir() {
        guardar("2026-12-01", 2);
        guardar("2026-12-02", 2);
        guardar("2026-12-02", 1);
        // Only the two records with status 2 count; the one with status 1 is already sent.
        assertEquals("Hay un total de 2 registros sin subir", leyenda(iniciar()));
    }

    @Test
    public void subeCadaRegistroPendienteYLoMarcaEnviado() throws Exception {
        long id1 = guardar("2026-12-01", 2);
        long id2 = guardar("2026-12-02", 2);
        long enviado = guardar("2026-12-03", 1);
        SubirDatos a = iniciar();
        subir(a);
        Properties r = new Properties();
        // The server names each file by device id and by the record id sent as id_bd_cel, so id2's
        // fields can be read back from it.
        r.load(new FileInputStream(new File(carpeta, "registro-" + IMEI + "-" + id2 + ".properties")));
        assertEquals("2026-12-02", r.getProperty("fecha"));
        assertEquals("12", r.getProperty("tot_plantas"));
        assertTrue(new File(carpeta, "registro-" + IMEI + "-" + id1 + ".properties").exists());
        // A record that was already sent is not sent again.
        assertTrue(!new File(carpeta, "registro-" + IMEI + "-" + enviado + ".properties").exists());
        assertEquals(1, status(id1));
        assertEquals(1, status(id2));
        assertEquals("2 Registros insertados correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals("Hay un total de 0 registros sin subir", leyenda(a));
    }

    @Test
    public void unaRespuestaQueNoEsJsonDejaElRegistroPendiente() throws Exception {
        List<String> envios = new ArrayList<String>();
        HttpServer otro = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This server records the first body line of each request and answers with HTML, which
        // cannot be parsed as JSON.
        otro.createContext("/", ex -> {
            envios.add(new BufferedReader(new InputStreamReader(ex.getRequestBody())).readLine());
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html>error</html>".getBytes());
            ex.close();
        });
        otro.start();
        // Only the port changes; the proxy host stays on loopback as apuntarAlServidor set it.
        System.setProperty("http.proxyPort", otro.getAddress().getPort() + "");
        long id = guardar("2026-12-01", 2);
        guardar("2026-12-02", 2);
        subir(iniciar());
        otro.stop(0);
        // The failed record keeps status 2, so it stays pending.
        assertEquals(2, status(id));
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.msg_error_insertar)));
        // Each request carries its own record alone
        assertEquals(2, envios.size());
        // Two requests show that the second record was still sent after the first reply failed.
        // Splitting on id_bd_cel= gives two pieces, so that field appears exactly once in the
        // body.
        assertEquals(2, envios.get(1).split("id_bd_cel=").length);
    }

    @Test
    public void sinRegistrosPendientesOSinRedNoSube() {
        guardar("2026-12-01", 1);
        SubirDatos a = iniciar();
        // Called directly with a null view. With nothing at status 2, it stops with the
        // zero-records message.
        a.fnCargarDatos(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.msg_error_cero_registros), ShadowToast.getTextOfLatestToast());

        guardar("2026-12-02", 2);
        // A null active network makes isOnline false.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a.fnCargarDatos(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.msg_error_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subeElArchivoDeLaBaseDeDatos() throws Exception {
        guardar("2026-12-01", 2);
        SubirDatos a = iniciar();
        // The file upload runs on the main thread, so idling the looper is enough to see its
        // Toast.
        shadowOf(a).clickMenuItem(R.id.optSubirArchivo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.msg_ok_file_upload), ShadowToast.getTextOfLatestToast());
        File bd = a.getDatabasePath("db_SIMCROS");
        // The copy under the device id's folder must match the database file byte for byte.
        assertArrayEquals(Files.readAllBytes(bd.toPath()),
                Files.readAllBytes(new File(carpeta, IMEI + "/db_SIMCROS").toPath()));
    }

    @Test
    public void conElServidorCaidoAvisaYAbreLaRevision() throws Exception {
        // The port is taken and then freed at once, so nothing listens there and the connection is
        // refused.
        ServerSocket libre = new ServerSocket(0);
        System.setProperty("http.proxyPort", libre.getLocalPort() + "");
        libre.close();
        SubirDatos a = iniciar();
        shadowOf(a).clickMenuItem(R.id.optSubirArchivo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.msg_error_file_upload), ShadowToast.getTextOfLatestToast());
        // After a failed upload, the review screen is started.
        assertEquals(mostrar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void elMenuMuestraAcercaDeRevisaYSale() {
        SubirDatos a = iniciar();
        shadowOf(a).clickMenuItem(R.id.optAbout);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SIMCROS", shadowOf(d).getTitle().toString());
        // The version comes from the package info of the build under test.
        assertEquals("SIMCROS versión 1.0", shadowOf(d).getMessage().toString());

        shadowOf(a).clickMenuItem(R.id.optRevisar);
        assertEquals(mostrar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        shadowOf(a).clickMenuItem(R.id.optSalir);
        assertTrue(a.isFinishing());
        // Salir both finishes the activity and kills the app's process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
