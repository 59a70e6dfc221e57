/*
 * Shows the local tables as HTML tables in a WebView, picked with a spinner. Each choice builds an
 * SQL query, DBHelper returns a cursor, and FuncionesGenerales turns that cursor into an HTML
 * table using the style block. The records view also shows a date filter prefilled with the
 * earliest and latest dates. Script in the page can call the "Android" bridge to set a record to
 * Status 0, after which the table is drawn again.
 */
package ixvilor.movil.simcros;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class mostrar extends Activity {
	Context cntxt;
	Spinner cbo;
	WebView wv;
	DBHelper dbH;
	FuncionesGenerales func;
	String style;
	
	public mostrar(){
		// The class names mirror the Status labels produced by getRegistrosQuery, with the space
		// in 'Por enviar' written as an underscore.
		style = "<style type = 'text/css'>*{color:white;text-align:center;}table, th, td{border:1px solid white; border-collapse: collapse;}table th{font: bold 15px tahoma; background-color: #EAEAEA; color: black;}tr.par{background-color: #666666;}tr.non{background-color: transparent;}td.c_Enviado{background-color:green;font-weight:bold;}td.c_Eliminado{background-color:red;font-weight:bold;}td.c_Pendiente{background-color:#14A9FF;font-weight:bold;}td.c_Por_enviar{background-color:#DAE444;color:#E48144;font-weight:bold;}</style>";
		}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
    		// permitAll lets this activity's main thread do disk and network work without
    		// StrictMode penalties; the database queries below run on that thread.
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    		StrictMode.setThreadPolicy(policy);
    		
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.mostrar);
			
			setDefaults();
			
			// Without an IMEI the activity finishes, although the rest of onCreate still runs.
			if(func.getIMEI() == null){
				finish();
			}		
			
			if(Constants.isDebuggable){
				func.alert("Modo depuracion");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Must run after setContentView, because it looks up the spinner and the WebView.
     */
    private void setDefaults(){
    	cntxt = this;
    	func 	= new FuncionesGenerales(cntxt); 
    	dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
    	
    	cbo = findViewById(R.id.cboTablas);
    	wv 	= findViewById(R.id.wbv);
    	
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mostrar_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		cbo.setAdapter(adapter);
		
		// Every spinner selection rebuilds the whole table from the database.
		cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
				setHTMLVal(wv, getTableInfo(cbo.getSelectedItem().toString()));
			}
			public void onNothingSelected(AdapterView<?> parent) {}
    	});
		
		// Leaves the page blank until the first selection is handled.
		setHTMLVal(wv, "<html></html>");
		
    }
    /**
     * Applies the full WebView setup on every call, including the "Android" bridge for page
     * script, and then loads the markup.
     */
    public void setHTMLVal(WebView wb, String htmlCode){
    	try {
			wb.setWebViewClient(new WebViewClient());  
			wb.setWebChromeClient(new WebChromeClient());
	        wb.addJavascriptInterface(new WebAppInterface(), "Android");
	        
	        wb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
	        wb.getSettings().setJavaScriptEnabled(true);            
	        wb.getSettings().setLoadWithOverviewMode(true);
	        wb.getSettings().setUseWideViewPort(true);
	        wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	        wb.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	        wb.setVerticalScrollBarEnabled(true);
	        wb.getSettings().setSupportZoom(true);
	        wb.getSettings().setBuiltInZoomControls(true);
	        wb.loadDataWithBaseURL(null, "<html><body>Cargando...<body></html>", "text/html", "utf-8", null);
	        // Replaces the 'Cargando...' page loaded just above.
	        wb.loadDataWithBaseURL(null, htmlCode, "text/html", "utf-8", null);	
	        wb.refreshDrawableState();
		} catch (Exception e) {
			e.printStackTrace();
			func.alert("Hubo un error al mostrar los datos");
		}
    }
    /**
     * Shows or hides the date row. When shown, it fills the start and end fields with the minimum
     * and maximum dates from getDateLimit.
     */
    private void mostrarFiltroFecha(boolean st){
    	int i = st ? View.VISIBLE : View.GONE;
    	
    	View v = findViewById(R.id.divFechas);
    	v.setVisibility(i);
    	
    	if(st){
    		DateDisplayPicker dd = findViewById(R.id.txtInicio);
    		dd.setText(dbH.getDateLimit("min"));
    		
    		DateDisplayPicker ddFin = findViewById(R.id.txtFin);
    		ddFin.setText(dbH.getDateLimit("max"));
    	}
    }
    public void fnGenerar(View v){
    	TextView tv = findViewById(R.id.txtInicio);
    	String ini = tv.getText().toString();
    	
    	TextView tvFin = findViewById(R.id.txtFin);
    	String fin = tvFin.getText().toString();
    	
    	// The table is redrawn only when validaFecha accepts both dates; otherwise nothing
    	// changes.
    	if(func.validaFecha(ini, fin)){
    		// Quotes are doubled so the dates stay SQL string literals
    		String qry 		= getRegistrosQuery(" AND fecha BETWEEN '"+ini.replace("'", "''")+"' AND '"+fin.replace("'", "''")+"'");
        	Cursor cursor 	= dbH.getCursorFromQuery(qry);
        	String html 	= func.getHTMLTableFromCursor(cursor, style,"Status");
	    	setHTMLVal(wv,html);
    	}
    }
    /**
     * The filter is appended after WHERE 1 = 1, so it must be empty or begin with AND. Status
     * values 0 to 3 get labels, and any other value appears as the raw number.
     */
    private String getRegistrosQuery(String filter){
    	return "SELECT t.id, " +
				"t.longitud as Lon, " +
				"t.latitud as Lat, " +
				"CASE    " +
				"WHEN u.name IS NOT NULL THEN u.name    " +
				"ELSE '(id) ' || t.campo_id " +
				"END as Ubic, " +
				"t.fechaHora as Fecha, " +
				"t.tot_plantas as 'Total Plantas', " +
				"t.tot_organos as 'Total Organos', " +
				"t.tot_vivas as 'CR Vivas', " +
				"t.tot_par as 'CR Parasit.', " +
				"CASE    " +
				"WHEN t.status = 0 THEN 'Eliminado'    " +
				"WHEN t.status = 1 THEN 'Enviado'    " +
				"WHEN t.status = 2 THEN 'Por enviar'    " +
				"WHEN t.status = 3 THEN 'Pendiente'    " +
				"ELSE t.status END as Status  " +
				"FROM  " +
				Constants.table1 +
				" t LEFT JOIN " + Constants.cat_ubicaciones_name +" u " +
				"ON t.campo_id = u.id " +
				"WHERE 1 = 1 "+ 
				filter;
    }
    /**
     * Chooses the query by the label's position in mostrar_array: 0 gives the records with the
     * date filter, 1 gives the locations, and anything else gives the catalogue table "cat" plus
     * the label. On any exception it returns an empty string, which loads a blank page.
     */
    private String getTableInfo(String val){
    	String ret = "",
    		   qry = "";
    	Cursor c;
    	try {
	    	String[] opt = getResources().getStringArray(R.array.mostrar_array);
	    	dbH.close();
	    	// Each call drops the old helper and works through a new one.
	    	dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	    	
	    	switch(Arrays.asList(opt).indexOf(val)){
	    	 case 0:
	    		 	qry = getRegistrosQuery("");
	    	    	c = dbH.getCursorFromQuery(qry);
	    	    	ret = func.getHTMLTableFromCursor(c, style,"Status");
	    	    	mostrarFiltroFecha(true);
                    break;
            case 1:
                    qry = "SELECT t.id, t.name as Nombre, t.y as 'Lat.', t.x as 'Lon', " +
                            "t.area_name as Area, " +
                            "CASE WHEN t.perenne = 1 THEN 'Perenne' WHEN t.perenne = 0 THEN 'Anual' ELSE 'Otro' END as Tipo, " +
                            "t.superf as Superf " +
                            "FROM " + Constants.cat_ubicaciones_name + " t ";
                    c = dbH.getCursorFromQuery(qry);

                    ret = func.getHTMLTableFromCursor(c, style);
                    mostrarFiltroFecha(false);
	    		 break;
                default:
                     mostrarFiltroFecha(false);
                     // An unlisted label has index -1 and also ends up here.
                     c = dbH.getCursorCatalogo("cat"+val);
                     ret = func.getHTMLTableFromCursor(c, style);
                     break;

	    	}

		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
    	return ret; 
    }
    
    public class WebAppInterface {
    	WebAppInterface() {
        }
        
        @JavascriptInterface
        public void andrDelete(final int ind){
        	mostrar.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Status 0 shows as 'Eliminado' and is not sent again
					List<NameValuePair> updateRegistro = new ArrayList<NameValuePair>();
					updateRegistro.add(new BasicNameValuePair("status", "0"));
					dbH.modificar(ind, updateRegistro);
					// Redraws the current selection so the record now shows as 'Eliminado'.
					setHTMLVal(wv, getTableInfo(cbo.getSelectedItem().toString()));
				}
			});
        }
	}
}
