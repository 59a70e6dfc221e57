/*
 * Tests DBHelper with the app's own database name and version, using SubirDatosTest's guardar and
 * status helpers. It covers insert, update, delete, resetting statuses, lookups by status, date
 * and field, the fields catalogue, nearby points and date limits. Every query result is reduced to
 * the list of its first-column values, so the checks compare ids or counts. The checks on exact
 * lists rely on each test starting with an empty database.
 */
package ixvilor.movil.simcros;

import static ixvilor.movil.simcros.SubirDatosTest.guardar;
import static ixvilor.movil.simcros.SubirDatosTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);

    /**
     * Wraps one name and value as the parameter list that insertar and modificar take.
     */
    static List<NameValuePair> par(String nombre, String valor) {
        return Arrays.<NameValuePair>asList(new BasicNameValuePair(nombre, valor));
    }

    /**
     * Reads column 0 of every remaining row and leaves the cursor open.
     */
    static List<Long> ids(Cursor c) {
        List<Long> ids = new ArrayList<Long>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        return ids;
    }

    @Test
    public void guardaModificaEliminaYRegresa() {
        long a = guardar("2026-12-01", 1);
        long b = guardar("2026-12-02", 0);
        // Consecutive inserts get consecutive ids.
        assertEquals(a + 1, b);
        // A column the table lacks makes insertar return -1 instead of throwing.
        assertEquals(-1, db.insertar(par("no_existe", "1")));
        assertEquals(Arrays.asList(a), ids(db.selectRecordFromClave(a + "")));

        assertTrue(db.modificar((int) a, par("status", "3")));
        assertEquals(3, status(a));
        assertFalse(db.modificar(999, par("status", "3")));

        // regresarTodos sets every record back to status 2, whatever it held before, as the next
        // two checks show.
        assertTrue(db.regresarTodos());
        assertEquals(2, status(a));
        assertEquals(2, status(b));

        assertTrue(db.eliminar((int) b));
        // Deleting an id that is already gone reports false.
        assertFalse(db.eliminar((int) b));
        assertEquals(Arrays.asList(a), ids(db.selectClavesPorStatus(2)));
    }

    @Test
    public void consultaPorStatusFechaYCampo() {
        long a = guardar("2026-12-01", 1, 5);
        long b = guardar("2026-12-01", 1, 5);
        long c = guardar("2026-12-01", 2, 5);
        guardar("2026-12-02", 1, 5);
        guardar("2026-12-01", 1, 6);

        assertEquals(Arrays.asList(c), ids(db.selectClavesPorStatus(2)));
        assertEquals(Arrays.asList(a, b, c), ids(db.getIDFechaCampo("2026-12-01", "5")));
        assertEquals(Arrays.asList(b), ids(db.getIDFechaCampo("2026-12-01", "5", "1")));
        // The count comes back as a one-row cursor, so it is read like an id list.
        assertEquals(Arrays.asList(5L), ids(db.getCountFromTable("registros", false)));
        assertEquals(Arrays.asList(4L), ids(db.getCountFromTable("registros", true)));
    }

    @Test
    public void buscaEnElCatalogoYLosCamposCercanos() {
        // Field 1 is 0.002 off on each axis and the other two are 0.004 off on one axis. Only
        // field 1 comes back, so the search window lies between those offsets.
        MostrarTest.campo(1, "Cerca", 25.8 + 0.002, -108.9 - 0.002);
        MostrarTest.campo(2, "Lejos al norte", 25.8 + 0.004, -108.9);
        MostrarTest.campo(3, "Lejos al este", 25.8, -108.9 + 0.004);

        assertEquals("2", db.getIDPorValor("catCampos", "Lejos al norte"));
        // A lookup that finds nothing gives the empty string, not null.
        assertEquals("", db.getIDPorValor("catCampos", "Ninguno"));
        assertEquals("Cerca", db.getValorPorID("catCampos", "1"));
        assertEquals("", db.getValorPorID("catCampos", "9"));

        assertEquals(Arrays.asList(1L), ids(db.getNearlyPoints(25.8, -108.9)));
    }

    @Test
    public void limitesDeFechaYActualizacion() {
        // With no records there is no limit, so the result is null.
        assertNull(db.getDateLimit("min"));
        guardar("2026-12-02", 2);
        guardar("2026-11-28", 2);
        guardar("2026-12-10", 2);
        assertEquals("2026-11-28", db.getDateLimit("min"));
        assertEquals("2026-12-10", db.getDateLimit("max"));

        // Opening with a higher version makes SQLiteOpenHelper run its upgrade, after which
        // registros holds no rows.
        DBHelper nueva = new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION + 1);
        assertEquals(Arrays.asList(0L), ids(nueva.getCountFromTable("registros", false)));
    }
}
