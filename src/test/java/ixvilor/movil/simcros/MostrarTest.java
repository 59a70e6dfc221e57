/*
 * Drives the mostrar activity under Robolectric. iniciar builds it with a device id, then runs the
 * queued main-thread work so the WebView holds its first table. The tests read the HTML last
 * loaded into the WebView, fill the two date fields and press the generate control, switch the
 * table spinner, call the JavaScript delete interface directly and work the date dialog. Records
 * come from SubirDatosTest.guardar and fields from campo, and both write to the app's database.
 */
package ixvilor.movil.simcros;

import static ixvilor.movil.simcros.SubirDatosTest.guardar;
import static ixvilor.movil.simcros.SubirDatosTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowToast;

/** The review screen, started as SubirDatos' Revisar menu starts it, on a phone with a device id. */
@RunWith(RobolectricTestRunner.class)
public class MostrarTest {

    static mostrar iniciar() {
        ActivityController<mostrar> c = Robolectric.buildActivity(mostrar.class);
        // The device id is set before setup, so it is already in place when the activity is
        // created.
        shadowOf(c.get().getSystemService(TelephonyManager.class)).setDeviceId(SubirDatosTest.IMEI);
        mostrar a = c.setup().get();
        // Idling the main looper runs the work posted during creation before the test inspects
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String html(mostrar a) {
        // Returns the last HTML given to loadDataWithBaseURL, so when the table is not regenerated
        // the earlier page is still returned.
        return shadowOf((WebView) a.findViewById(R.id.wbv)).getLastLoadDataWithBaseURL().data;
    }

    static String texto(mostrar a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void generar(mostrar a, String ini, String fin) {
        ((TextView) a.findViewById(R.id.txtInicio)).setText(ini);
        ((TextView) a.findViewById(R.id.txtFin)).setText(fin);
        ((ViewGroup) a.findViewById(R.id.divFechas)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void campo(int id, String nombre, double lat, double lon) {
        // Inserts straight into catCampos with perenne fixed at 1, without going through
        // DBHelper's insert methods.
        new DBHelper(RuntimeEnvironment.getApplication(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).getWritableDatabase().execSQL(
                "INSERT INTO catCampos (id, name, y, x, perenne) VALUES (?, ?, ?, ?, 1)", new Object[] {id, nombre, lat, lon});
    }

    @Test
    public void muestraLosRegistrosConSuCampoYSuStatus() {
        mostrar vacio = iniciar();
        // With no records, both date fields stay empty.
        assertEquals("", texto(vacio, R.id.txtInicio));
        assertEquals("", texto(vacio, R.id.txtFin));

        campo(7, "Lote Norte", 25.8, -108.9);
        guardar("2026-12-03", 1, 7);
        guardar("2026-12-01", 2, 9);
        guardar("2026-12-02", 3, 7);
        mostrar a = iniciar();
        String h = html(a);
        assertTrue(h.contains("<td>Lote Norte</td>"));
        // Field 9 has no catalogue row, so its id is shown with the (id) prefix instead of a name.
        assertTrue(h.contains("<td>(id) 9</td>"));
        // Status 1 shows as Enviado, 2 as Por enviar and 3 as Pendiente, each cell with its own
        // class.
        assertTrue(h.contains("<td class='c_Enviado'>Enviado</td>"));
        assertTrue(h.contains("<td class='c_Por_enviar'>Por enviar</td>"));
        assertTrue(h.contains("<td class='c_Pendiente'>Pendiente</td>"));
        // The fields get the earliest and latest record dates, 12-01 and 12-03, whatever the
        // insert order.
        assertEquals("2026-12-01", texto(a, R.id.txtInicio));
        assertEquals("2026-12-03", texto(a, R.id.txtFin));
    }

    @Test
    public void filtraPorFechasYRechazaLasQueNoSirven() {
        guardar("2026-11-30", 2, 1);
        guardar("2026-12-01", 2, 2);
        guardar("2026-12-03", 2, 3);
        guardar("2026-12-04", 2, 4);
        mostrar a = iniciar();
        generar(a, "2026-12-01", "2026-12-03");
        String h = html(a);
        // Both ends of the range are included: 12-01 and 12-03 show, while 11-30 and 12-04 do not.
        assertTrue(h.contains("(id) 2") && h.contains("(id) 3"));
        assertFalse(h.contains("(id) 1") || h.contains("(id) 4"));

        // An empty start, month 13, and a start after the end each raise a Toast and leave the
        // previous page unchanged.
        for (String[] mal : new String[][] {{"", "2026-12-03"}, {"2026-13-01", "2026-12-03"}, {"2026-12-03", "2026-12-01"}}) {
            ShadowToast.reset();
            generar(a, mal[0], mal[1]);
            assertTrue(ShadowToast.getTextOfLatestToast() != null);
            assertEquals(h, html(a));
        }
    }

    @Test
    public void muestraLosCamposConLatitudYLongitud() {
        campo(7, "Lote Norte", 25.8, -108.9);
        mostrar a = iniciar();
        ((Spinner) a.findViewById(R.id.cboTablas)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        String h = html(a);
        assertTrue(h.contains("<th>Lat.</th><th>Lon</th>"));
        assertTrue(h.contains("<td>Lote Norte</td><td>25.8</td><td>-108.9</td>"));
        // The catalogue table has no status column, so it gets no delete links.
        assertFalse(h.contains("Eliminar"));
    }

    @Test
    public void eliminarMarcaElRegistroYRedibuja() {
        long id = guardar("2026-12-01", 2, 1);
        long otro = guardar("2026-12-02", 2, 1);
        mostrar a = iniciar();
        assertTrue(html(a).contains("onclick='Android.andrDelete(" + id + ")'>Eliminar</a>"));
        mostrar.WebAppInterface js = (mostrar.WebAppInterface) shadowOf((WebView) a.findViewById(R.id.wbv)).getJavascriptInterface("Android");
        // Called directly, as the page's link would call it, with the id cast to int.
        js.andrDelete((int) id);
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting sets status 0 instead of removing the row, and only for the given id.
        assertEquals(0, status(id));
        assertEquals(2, status(otro));
        assertTrue(html(a).contains("<td class='c_Eliminado'>Eliminado</td>"));
    }

    @Test
    public void elSelectorDeFechaMuestraLaElegida() {
        mostrar a = iniciar();
        TextView ini = (TextView) a.findViewById(R.id.txtInicio);
        ini.setText("2026-03-09");
        ini.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        DatePicker p = d.getDatePicker();
        assertEquals(2026, p.getYear());
        // DatePicker months are 0-based, so March is 2.
        assertEquals(2, p.getMonth());
        assertEquals(9, p.getDayOfMonth());
        // Month 11 is December, so the field should end up showing 2026-12-05.
        d.updateDate(2026, 11, 5);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-12-05", ini.getText().toString());
    }
}
