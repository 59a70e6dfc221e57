/*
 * Lists the local records still waiting to be sent (Status 2) and shows how many there are. On
 * request it sends them one at a time to a remote service from a background task. setDefaults
 * fills SYS_FIELDS with the registros column names in column order, so field i names cursor column
 * i. For each row, CargarDatos turns the columns into strings in SYS_VALUES and posts them as
 * name/value pairs. A row the server accepts gets Status 1; a row whose send throws is set back to
 * 2. The options menu opens the records view, uploads the whole database file, or exits.
 */
package ixvilor.movil.simcros;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubirDatos extends Activity {
    Context cntxt;
    /**
     * Number of rows with Status 2. It is read in onCreate and again after every upload run, and
     * updateLegend displays it.
     */
    private int NUM_REG;
    /**
     * Column names of registros, in cursor column order. After setDefaults this is the same array
     * as Constants.SYS_FIELDS.
     */
    private String[] SYS_FIELDS;
    private String[] SYS_TYPES;
    /**
     * String form of the current row's columns. One array is reused for every row, so only the row
     * being sent is held.
     */
    private String[] SYS_VALUES;
    private DBHelper dbH;
    private FuncionesGenerales func;
    private JSONObject res;
    /**
     * Rows that the server confirmed and that were marked Status 1 during the current run.
     * onPreExecute resets it.
     */
    private int RegInsertados = 0;
    TextView lblConteo;

    int delay = 40;
    int maxBarValue = 200;
    int typeBar = 1;

    enum types {
        _integer, _int, _text, _real
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main_sd);
            cntxt = this;
            setDefaults();
            func = new FuncionesGenerales(getApplicationContext());
            dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME,
                    null, Constants.SQLITE_DB_VERSION);

            // Status 2 is the value the records view labels 'Por enviar'.
            NUM_REG = getNumRegistrosPorStatus(2);

            updateLegend();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The raw exception text is shown only on debuggable builds.
            if (Constants.isDebuggable) {
                func.alert(ex.getMessage());
            }
        }
    }

    /**
     * Takes a View so it can be bound as a click handler. When online, it queries the Status 2
     * rows and hands the cursor, placed on its first row, to CargarDatos. doInBackground uses
     * do/while, so it needs that starting position.
     */
    public void fnCargarDatos(View v) {
        Cursor c;
        if (func.isOnline()) {
            try {
                dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME,
                        null, Constants.SQLITE_DB_VERSION);
                dbH.getReadableDatabase();

                c = dbH.selectClavesPorStatus(2);
                maxBarValue = NUM_REG;

                // An empty cursor is closed here. A cursor with rows passes to the task, which
                // closes it after the loop.
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        new CargarDatos().execute(c);
                    } else {
                        func.alert(getString(R.string.msg_error_cero_registros));
                    }
                } else {
                    c.close();
                    func.alert(getString(R.string.msg_error_cero_registros));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            func.alert(getString(R.string.msg_error_no_connection));
        }
    }

    /**
     * Counts the rows with the given status; a query that returns no row gives 0. It replaces the
     * shared dbH with a new helper and closes it before returning.
     */
    public int getNumRegistrosPorStatus(int st) {
        // st is an int, so the concatenation always yields a plain numeric literal.
        String qry = "SELECT COUNT(id) from registros Where Status = " + st;
        int num;
        dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null,
                Constants.SQLITE_DB_VERSION);
        SQLiteDatabase bd = dbH.getReadableDatabase();
        Cursor c = bd.rawQuery(qry, null);
        if (c.moveToFirst()) {
            num = c.getInt(0);
        } else {
            num = 0;
        }
        c.close();
        dbH.close();
        return num;
    }

    /**
     * Reads the column list of registros and keeps it in table order. It also sets every
     * SYS_VALUES slot to the empty string. The loop requires Constants.SYS_FIELDS.length not to
     * exceed SYS_PARAM_NUMBER; otherwise it throws and the exception is only printed.
     */
    public void setDefaults() {
        try {

            SYS_FIELDS = new String[Constants.SYS_PARAM_NUMBER];
            SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];

            // The names of registros' columns, in order, fill SYS_FIELDS
            Cursor cols = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION).getColumns();
            while (cols.moveToNext()) {
                // The cursor position becomes the array index, so column k of the table lands in
                // slot k.
                Constants.SYS_FIELDS[cols.getPosition()] = cols.getString(1);
            }
            cols.close();
            // SYS_FIELDS now refers to the shared Constants array, not a copy.
            SYS_FIELDS = Constants.SYS_FIELDS;

            for (int i = 0; i < Constants.SYS_FIELDS.length; i++) {
                SYS_VALUES[i] = "";
            }// end for

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Needs the layout already set, because it looks up lblConteo.
     */
    public void updateLegend(){
        lblConteo = findViewById(R.id.lblConteo);
        lblConteo.setText("Hay un total de " + NUM_REG + " registros sin subir");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sd_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent viewIntent;
        // Fetched before the switch, although only the file upload uses it.
        TelephonyManager telephonyManager = (TelephonyManager) SubirDatos.this
                .getSystemService(Context.TELEPHONY_SERVICE);
        switch (item.getItemId()) {
            case R.id.optRevisar:
                viewIntent = new Intent(getApplicationContext(), mostrar.class);
                // Request code 3 opens the records view.
                startActivityForResult(viewIntent, 3);
                break;
            case R.id.optSalir:
                finish();
                // After finish, the whole process is killed, not only this screen.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.optAbout:
                func.showAbout(cntxt);
                break;
            case R.id.optSubirArchivo:
                try {
                    dbH = new DBHelper(getApplicationContext(),
                            Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
                    SQLiteDatabase bd = dbH.getReadableDatabase();
                    // The SQLite file path is sent together with the device id, so the file goes
                    // up as a whole rather than row by row.
                    String dbPath = bd.getPath();

                    if (func.subirArchivo(dbPath, telephonyManager
                            .getDeviceId().toString())) {
                        func.alert(getString(R.string.msg_ok_file_upload));
                    } else {
                        func.alert(getString(R.string.msg_error_file_upload));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (Constants.isDebuggable) {
                        func.alert(ex.getMessage());
                    } else {
                        func.alert(getString(R.string.msg_error_file_upload));
                    }
                    // After a failed upload the records view is opened
                    viewIntent = new Intent(getApplicationContext(), mostrar.class);
                    startActivityForResult(viewIntent, 3);
                }
                break;
            default:
                // Items not handled here go to the superclass, whose result is returned.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Runs the per-row upload off the UI thread. Each progress value is a count of newly confirmed
     * rows, and the String result is always null.
     */
    private class CargarDatos extends AsyncTask<Cursor, Integer, String> {
        ProgressDialog dialog;
        Cursor c;
        /**
         * Evaluated when the task is constructed, on the UI thread inside fnCargarDatos, so the
         * bar's maximum equals the pending count at that moment.
         */
        int MAX_VAL = getNumRegistrosPorStatus(2);

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SubirDatos.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(MAX_VAL);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            RegInsertados = 0;

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Every confirmed row publishes 1, so the bar moves up one step per row.
            dialog.incrementProgressBy(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            func.alert(RegInsertados + " Registros insertados correctamente");
            // Recounts on the UI thread once the run ends. Rows left at Status 2 stay in the
            // legend; for example, 10 pending with 7 inserted shows 3.
            NUM_REG = getNumRegistrosPorStatus(2);
            updateLegend();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Cursor... params) {
            // The cursor arrives on its first row, so the loop body runs before the first
            // moveToNext.
            c = params[0];
            List<NameValuePair> paramsNVP = new ArrayList<NameValuePair>();
            do {
                // The list is cleared for each row so pairs from earlier rows do not build up.
                paramsNVP.clear();
                int i;
                // Cursor column i is read as field i. This requires selectClavesPorStatus to
                // return the columns in the same order as getColumns; for example, an INTEGER 17
                // in column 0 becomes "17".
                for (i = 0; i < SYS_FIELDS.length; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            SYS_VALUES[i] = c.getLong(i) + "";
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            SYS_VALUES[i] = c.getFloat(i) + "";
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            SYS_VALUES[i] = c.getString(i) + "";
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            SYS_VALUES[i] = c.getBlob(i) + "";
                            break;
                        default:
                            // This branch covers NULL columns. getString returns null there, so
                            // the concatenation stores the text "null".
                            SYS_VALUES[i] = c.getString(i) + "";
                    }// end switch
                }// end for

                for (i = 0; i < Constants.SYS_PARAM_NUMBER; i++) {
                    // One pair per column, named by the column name.
                    paramsNVP.add(new BasicNameValuePair(SYS_FIELDS[i],
                            SYS_VALUES[i]));
                }// end for
                try {
                    // The extra pair repeats the value of the column named "id". If no such column
                    // exists, indexOf gives -1, the lookup throws, and the outer catch sets the
                    // row back to Status 2.
                    paramsNVP.add(new BasicNameValuePair("id_bd_cel",
                            SYS_VALUES[Arrays.asList(SYS_FIELDS).indexOf("id")]));
                    // Cleared so a previous row's response is never checked for this row.
                    res = null;
                    // While offline, a row is skipped with its status unchanged, and the loop
                    // moves on.
                    if (func.isOnline()) {
                        try {
                            res = func.getJSONFromUrl("http://registros.example/android.php/simcros/guardaRegistro",
                                    paramsNVP);

                            if (res != null) {
                                // success must be present, not null and equal to 1.
                                if (res.has("success")
                                        && !res.isNull("success")
                                        && res.getInt("success") == 1) {

                                    // msg must also equal "Insertado" exactly. Any other response
                                    // leaves the row untouched.
                                    if (res.has("msg")
                                            && !res.isNull("success")
                                            && res.getString("msg").compareTo(
                                            "Insertado") == 0) {

                                        List<NameValuePair> updateRegistro = new ArrayList<NameValuePair>();

                                        updateRegistro.add(new BasicNameValuePair("status", "1"));
                                        // Column 0 is used as the local row id and cast to int.
                                        if (dbH.modificar((int) c.getLong(0), updateRegistro)) {
                                            // Progress and the counter advance only after the
                                            // local update succeeds, so both count rows that were
                                            // accepted and also marked 1.
                                            publishProgress(1);
                                            RegInsertados += 1;
                                            updateRegistro.clear();
                                        }
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that cannot be read as expected sets the row to Status 2
                            // and shows an alert. The loop continues with the next row.
                            List<NameValuePair> updateRegistro = new ArrayList<NameValuePair>();
                            updateRegistro.add(new BasicNameValuePair("status", "2"));
                            if (dbH.modificar((int) c.getLong(0), updateRegistro)) {
                                func.alert(getString(R.string.msg_error_insertar));
                                updateRegistro.clear();
                                dialog.dismiss();
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any other failure for this row takes the same path: Status 2, then an alert.
                    List<NameValuePair> updateRegistro = new ArrayList<NameValuePair>();
                    updateRegistro.add(new BasicNameValuePair("status", "2"));
                    if (dbH.modificar((int) c.getLong(0), updateRegistro)) {
                        func.alert(getString(R.string.msg_error_insertar));
                        dialog.dismiss();
                    }
                }
            } while (c.moveToNext());
            // The task owns the cursor, so it closes it here after the last row.
            dialog.dismiss();
            if (!c.isClosed()) {
                c.close();
            }
            return null;
        }
    }
}
