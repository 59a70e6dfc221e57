/*
 * Wraps one Context so the screens can check the device and network, show Toasts from any thread,
 * check yyyy-MM-dd ranges, build an HTML table from a database cursor and make HTTP posts to the
 * server. Both request methods read the whole reply through getRespuesta before it is parsed as
 * JSON. getJSONFromUrl turns a failed connection into null, while subirArchivo lets the
 * IOException reach its caller. validaFecha reports its own problems through alert, so its callers
 * only act on the boolean.
 */
package ixvilor.movil.simcros;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: device id, messages, network, dates, HTML tables and the
 * requests to the server.
 */
public class FuncionesGenerales {
    /**
     * Set once by the constructor; used for system services and Toasts.
     */
    Context cntxt;

    public FuncionesGenerales(Context cntxt) {
        this.cntxt = cntxt;
    }

    public String getIMEI() {
        TelephonyManager tm = (TelephonyManager) cntxt.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Shows a Toast; it is posted to the main thread, so a background task may call it too.
     */
    public void alert(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(cntxt, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline instead of throwing.
        return ni != null && ni.isConnected();
    }

    /**
     * Both dates must be yyyy-MM-dd, the form in which fecha is stored, and ini not after fin.
     */
    public boolean validaFecha(String ini, String fin) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient parsing rejects out-of-range parts, so 2026-13-01 fails here instead of
        // rolling over into the next year.
        sdf.setLenient(false);
        try {
            // Equal dates pass, because only a start strictly after the end fails. An empty string
            // throws ParseException and gives the format message.
            if (sdf.parse(ini).after(sdf.parse(fin))) {
                alert("La fecha inicial es posterior a la final");
                return false;
            }
        } catch (ParseException e) {
            alert("Las fechas deben tener la forma aaaa-mm-dd");
            return false;
        }
        return true;
    }

    /**
     * With no status column there is no extra header cell and no delete link.
     */
    public String getHTMLTableFromCursor(Cursor c, String style) {
        return getHTMLTableFromCursor(c, style, null);
    }

    /**
     * One th per column and one tr per row, classes par and non by turns. The cell of colStatus
     * gets the class c_ + its value, and each row a link that deletes it through andrDelete.
     */
    public String getHTMLTableFromCursor(Cursor c, String style, String colStatus) {
        // style is inserted inside head as given, so it must bring its own tags.
        StringBuilder html = new StringBuilder("<html><head>" + style + "</head><body><table>");
        if (c != null) {
            html.append("<tr>");
            for (String col : c.getColumnNames()) {
                html.append("<th>").append(col).append("</th>");
            }
            // The empty header cell lines up with the delete-link cell that each row gets when
            // colStatus is set.
            html.append(colStatus != null ? "<th></th></tr>" : "</tr>");
            while (c.moveToNext()) {
                // getPosition is the 0-based row index, so the first row is par, the second non,
                // and so on.
                html.append("<tr class='").append(c.getPosition() % 2 == 0 ? "par" : "non").append("'>");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // The value is HTML-encoded before it goes into either the cell or the class
                    // name, and SQL NULL shows as an empty cell.
                    String val = c.isNull(i) ? "" : TextUtils.htmlEncode(c.getString(i));
                    // Spaces become underscores so the status forms one class name: Por enviar
                    // gives c_Por_enviar.
                    html.append(c.getColumnName(i).equals(colStatus) ? "<td class='c_" + val.replace(' ', '_') + "'>" : "<td>");
                    html.append(val).append("</td>");
                }
                if (colStatus != null) {
                    // Column 0 is passed as the record id, so the cursor's first column must be
                    // the key. The call goes to the JavaScript interface named Android.
                    html.append("<td><a href='#' onclick='Android.andrDelete(").append(c.getLong(0)).append(")'>Eliminar</a></td>");
                }
                html.append("</tr>");
            }
            // The cursor is closed here, so callers must not use it after this call.
            c.close();
        }
        return html.append("</table></body></html>").toString();
    }

    /**
     * Posts the pairs form-urlencoded and gives the answer as JSON, or null when the server cannot
     * be reached.
     */
    public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) throws JSONException {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair p : params) {
                // The separator goes before every pair but the first, and names and values are
                // percent-encoded as UTF-8, so the pairs imei and fecha give
                // imei=...&fecha=2026-12-01.
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // With output enabled, HttpURLConnection sends the body written below as a POST.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // A reply that is not JSON throws JSONException to the caller instead of returning
            // null.
            return new JSONObject(getRespuesta(con));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the file and the device id as multipart/form-data to SYS_URL_UF. SubirDatos calls it
     * on the main thread, so network access is allowed there as mostrar does; a server that cannot
     * be reached throws.
     */
    public boolean subirArchivo(String path, String imei) throws IOException, JSONException {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // The current time in the boundary makes it unlikely that the boundary also appears inside
        // the file bytes.
        String limite = "SIMCROS" + System.currentTimeMillis();
        File archivo = new File(path);
        HttpURLConnection con = (HttpURLConnection) new URL(Constants.SYS_URL_UF).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
        DataOutputStream out = new DataOutputStream(con.getOutputStream());
        // Each part is --boundary, its headers, a blank line and then its data. The imei part goes
        // first as a plain field.
        out.writeBytes("--" + limite + "\r\nContent-Disposition: form-data; name=\"imei\"\r\n\r\n" + imei + "\r\n");
        out.writeBytes("--" + limite + "\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\""
                + archivo.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        // The whole file is read into memory at once before it is written.
        out.write(Files.readAllBytes(archivo.toPath()));
        // The closing boundary ends with -- to mark the last part.
        out.writeBytes("\r\n--" + limite + "--\r\n");
        out.close();
        // optInt gives 0 when success is missing or not a number, so only a reply with success
        // equal to 1 counts as uploaded.
        return new JSONObject(getRespuesta(con)).optInt("success") == 1;
    }

    private String getRespuesta(HttpURLConnection con) throws IOException {
        InputStream in = con.getInputStream();
        // The \A delimiter matches only at the start of input, so next returns the whole body. An
        // empty body has no token and gives "".
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String ret = s.hasNext() ? s.next() : "";
        in.close();
        return ret;
    }

    public void showAbout(Context ctx) {
        String version = "";
        try {
            // If the package cannot be found, the dialog shows an empty version.
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(ctx)
                .setTitle(Constants.SYS_APP_NAME)
                .setMessage(Constants.SYS_APP_NAME + " versión " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
