/*
 * Manages the app's SQLite database through SQLiteOpenHelper. It creates the registros table and,
 * when Constants.cat_ubicaciones is true, a location catalog; every upgrade drops and rebuilds
 * them. It also offers insert, update and delete for registros plus many raw queries that return
 * cursors. Each method opens the database with getWritableDatabase and catches exceptions. On
 * failure a method returns -1, false, "-1" or a null cursor instead of throwing. Callers must
 * close the cursors they get back. insertar, modificar and eliminar close the database after
 * writing; the query methods leave it open.
 */
package ixvilor.movil.simcros;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * onCreate and onUpgrade reuse i and qry as their loop counter and SQL buffer, so these fields
     * hold whatever the last statement left in them.
     */
    Context context;
    int i = 0;
    String qry  = "";
    String fldId = "campo_id";
    /**
     * The array is sized from Constants.numeroDeCatalogos, which is 0, so it is empty and each
     * catalog loop is skipped.
     */
    static String DB_CATALOGOS[]  = new String[Constants.numeroDeCatalogos];

    /**
     * SQLiteOpenHelper stores the name and version here but opens or creates the file only on the
     * first getWritableDatabase call. onCreate or onUpgrade runs at that point.
     */
    public DBHelper(Context context, String nombre,
                    SQLiteDatabase.CursorFactory factory, int version) {
        super(context, nombre, factory, version);
        this.context = context;
        i = 0;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet. The registros DDL
     * matches Constants.CreateQry, with fldId giving the campo_id column.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        //SQL para crear la tabla
        qry =
                "CREATE TABLE IF NOT EXISTS "+Constants.table1+"(" +
                        "id integer primary key autoincrement," +
                        "imei text," +
                        "fecha text," +
                        "fechaHora text,"+
                        "longitud real," +
                        "latitud real," +
                        "accuracy real," +
                        "distancia_qr real," +
                        "updated text," +
                        "status int," +
                        fldId+" int,"+
                        "unidad_id int,"+
                        "muestras_tomadas int," +
                        "produccion_muestreada real," +
                        "superficie_muestreada real,"+
                        "pt_ind text," +
                        "pt_lon text," +
                        "pt_lat text," +
                        "pt_dist text,"  +
                        "pt_acc text,"   +
                        "pt_fecha_hora text,"+
                        "pt_vivas1 text,"+
                        "pt_vivas2 text,"+
                        "pt_vivas3 text,"+
                        "pt_vivas4 text,"+
                        "pt_vivas5 text,"+
                        "pt_par1 text,"  +
                        "pt_par2 text," +
                        "pt_par3 text," +
                        "pt_par4 text," +
                        "pt_par5 text," +
                        "tot_vivas int,"  +
                        "tot_par int," +
                        "densidad real," +
                        "infestacion real," +
                        "parasitismo real," +
                        "tot_organos int," +
                        "tot_organos_inf int," +
                        "tot_plantas int," +
                        "tot_plantas_inf int)";
        //ejecutamos el SQL
        db.execSQL(qry);

        for(i = 0; i < DB_CATALOGOS.length; i++){
            qry =  "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[i] + "  (";
            qry +=  "id integer primary key,";
            qry +=  "name text)";
            db.execSQL(qry);
        }

        // In this table, y holds latitude and x holds longitude: getNearlyPoints compares x with
        // Lon and y with Lat.
        if (Constants.cat_ubicaciones) {
            qry =   "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name + " (";
            qry +=  "id INTEGER PRIMARY KEY, ";
            qry +=  "name TEXT, ";
            qry +=  "status INT, ";
            qry +=  "y REAL, ";
            qry +=  "x REAL, ";
            qry +=  "superf REAL, ";
            qry +=  "cultivo TEXT, ";
            qry +=  "area_id INT, ";
            qry +=  "area_name TEXT, ";
            qry +=  "perenne INT);";
            db.execSQL(qry);
        }
    }


    ///---------
    /// Cuando se actualiza la versión de la aplicación, se borra todo lo anterior
    ///---------
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int versionAnte,
                          final int versionNue) {
        //Se eliminan las anteriores versiones de la tabla
        db.execSQL("drop table if exists registros;");
        // Every version change, 1 to 2 for example, takes this same path. Saved rows in registros
        // and in the catalogs don't survive it.
        for(i = 0; i < DB_CATALOGOS.length; i++){
            qry = "DROP TABLE IF EXISTS " + DB_CATALOGOS[i] + ";";
            db.execSQL(qry);
        }

        //Se vuelve a crear la nueva versión de la tabla
        qry =
                "CREATE TABLE IF NOT EXISTS "+Constants.table1+"(" +
                        "id integer primary key autoincrement," +
                        "imei text," +
                        "fecha text," +
                        "fechaHora text,"+
                        "longitud real," +
                        "latitud real," +
                        "accuracy real," +
                        "distancia_qr real," +
                        "updated text," +
                        "status int,"+
                        fldId+" int,"+
                        "unidad_id int,"+
                        "muestras_tomadas int," +
                        "produccion_muestreada real," +
                        "superficie_muestreada real,"+
                        "pt_ind text," +
                        "pt_lon text," +
                        "pt_lat text,"  +
                        "pt_dist text,"  +
                        "pt_acc text,"   +
                        "pt_fecha_hora text,"+
                        "pt_vivas1 text,"+
                        "pt_vivas2 text,"+
                        "pt_vivas3 text,"+
                        "pt_vivas4 text,"+
                        "pt_vivas5 text,"+
                        "pt_par1 text,"  +
                        "pt_par2 text," +
                        "pt_par3 text," +
                        "pt_par4 text," +
                        "pt_par5 text," +
                        "tot_vivas int,"  +
                        "tot_par int," +
                        "densidad real," +
                        "infestacion real," +
                        "parasitismo real," +
                        "tot_organos int," +
                        "tot_organos_inf int," +
                        "tot_plantas int," +
                        "tot_plantas_inf int)";
        //Ejecutamos el SQL
        db.execSQL(qry);

        //Se vuelven a crear las tablas de catálogos
        for(i = 0; i < DB_CATALOGOS.length; i++){
            qry =  "CREATE TABLE IF NOT EXISTS " + DB_CATALOGOS[i] + "  (";
            qry +=  "id integer primary key," ;
            qry +=  "name text)";
            db.execSQL(qry);
        }

        // The location table is dropped and rebuilt only while the flag is true. A table left from
        // an earlier run with the flag false stays untouched.
        if (Constants.cat_ubicaciones) {
            qry =  "DROP TABLE IF EXISTS " + Constants.cat_ubicaciones_name + ";";
            db.execSQL(qry);

            qry =   "CREATE TABLE IF NOT EXISTS " + Constants.cat_ubicaciones_name + " (" ;
            qry +=  "id INTEGER PRIMARY KEY, " ;
            qry +=  "name TEXT, " ;
            qry +=  "status INT, " ;
            qry +=  "y REAL, " ;
            qry +=  "x REAL, ";
            qry +=  "superf REAL, " ;
            qry +=  "cultivo TEXT, " ;
            qry +=  "area_id INT, " ;
            qry +=  "area_name TEXT, ";
            qry +=  "perenne INT);";
            db.execSQL(qry);
        }
    }

    ///-----
    ///--- Inserta un registro en la tabla de registros
    ///-----
    public long insertar(List<NameValuePair> params) {
        //si hay algún error regresará -1
        long regInsertados = -1;

        try{
            SQLiteDatabase bd = getWritableDatabase();

            ContentValues rec = new ContentValues();
            // Each pair becomes one column value, so every name must be a registros column. An
            // unknown column makes insert fail and return -1. A null value throws inside toString,
            // which is caught and also gives -1.
            for(int i = 0; i < params.size(); i++) {
                rec.put(params.get(i).getName(),params.get(i).getValue().toString());
            }
            // insert returns the new row id. Autoincrement gives the first row id 1, and ids are
            // never reused after a delete.
            regInsertados = bd.insert(Constants.table1, null, rec);
            bd.close();
        } catch(Exception e) {
            e.printStackTrace();
            regInsertados = -1;
        }
        return regInsertados;
    }

    /**
     * Returns true only when exactly one row changed. id is the primary key, so an id with no row
     * gives 0 and false.
     */
    public boolean modificar(int id, List<NameValuePair> params) {
        //si hay algún error regresará false
        int regsModificados = 0;

        try{
            SQLiteDatabase bd = getWritableDatabase();
            ContentValues rec = new ContentValues();
            for(int i = 0; i < params.size(); i++) {
                rec.put(params.get(i).getName(),params.get(i).getValue().toString());
            }
            regsModificados = bd.update(Constants.table1, rec, " id=" + id, null);
            bd.close();
        } catch(Exception e) {
            e.printStackTrace();
            regsModificados = 0;
        }

        return regsModificados == 1;
    }

    /**
     * Sets status to 2 on every row in registros, since there is no WHERE clause. It returns true
     * whenever no exception occurs, even for an empty table, and leaves the database open.
     */
    public boolean regresarTodos() {
        boolean b = false;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            bd.execSQL("UPDATE " + Constants.table1 + " SET status = 2 ");
            b = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public boolean fillTable(final SQLiteDatabase db, final String t) {
        boolean b = false;
        try{
            String s = "INSERT INTO " + t + " (id, name) VALUES ";
            b = true;
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Like modificar, this returns true only when the one row with that primary key existed and
     * was removed.
     */
    public boolean eliminar(int id) {
        //si hay algún error regresará false
        int regs = 0;

        try{
            SQLiteDatabase bd = getWritableDatabase();
            //Eliminamos el registro seleccionado
            regs = bd.delete(Constants.table1, " id=" + id,null);
            bd.close();
        } catch(Exception e) {
            e.printStackTrace();
            regs = 0;
        }
        return regs == 1;

    }
    /**
     * order by 2 sorts by the second selected column, name. The result is the same as
     * selectFromTable.
     */
    public Cursor selectFromTabla(String t){
        Cursor crs = null;
            try{
                SQLiteDatabase bd = getWritableDatabase();
                crs = bd.rawQuery("SELECT id, name from "+t+" order by 2" , null);
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * The id is bound as a parameter rather than pasted into the SQL. The table name is pasted in.
     */
    public Cursor selectRecordFromUbicaciones(String id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM "+Constants.cat_ubicaciones_name+" WHERE id = ?", new String[]{String.valueOf(id)});
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Runs the same query on registros as selectRecordFromID(String), so both give the same row.
     */
    public Cursor selectRecordFromClave(String clave){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM "+Constants.table1+" WHERE id = ?", new String[]{String.valueOf(clave)});
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    public Cursor selectRecordFromID(String id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM "+Constants.table1+" WHERE id = ?", new String[]{String.valueOf(id)});
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Only the id is bound. tbl is pasted into the SQL, so it must be a literal table name.
     */
    public Cursor selectRecordFromID(String tbl, String id){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM "+tbl+" WHERE id = ?", new String[]{String.valueOf(id)});
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    public Cursor selectClavesPorStatus(int s){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT * FROM "+Constants.table1+" WHERE status = "+ s , null);
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Both bound values are strings. campo_id is declared int, so SQLite applies numeric affinity
     * to the text before comparing, and "5" matches 5.
     */
    public Cursor getIDFechaCampo(String Fecha, String IDCampo){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT id from "+Constants.table1+" WHERE fecha = ? AND "+ fldId +" = ?", new String[]{String.valueOf(Fecha), String.valueOf(IDCampo)});
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * ORDER BY 1 DESC LIMIT 1 keeps only the highest id. With autoincrement, that is the row
     * inserted last for that date, campo_id and status.
     */
    public Cursor getIDFechaCampo(String Fecha, String IDCampo, String Status){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT id from "+Constants.table1+" WHERE fecha = ? AND "+ fldId +" = ? AND status = ? ORDER BY 1 DESC LIMIT 1 " , new String[]{String.valueOf(Fecha), String.valueOf(IDCampo), String.valueOf(Status)});
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * LIMIT 1 means the loop runs at most once. The result is "" when no name matches and "-1" on
     * an SQLite error, so callers must tell these two apart.
     */
    public String getIDPorValor(String Tabla, String Valor){
        String ret = "";
        try{
            SQLiteDatabase bd = getWritableDatabase();
            Cursor crs = bd.rawQuery("SELECT id from "+Tabla+" WHERE name = ? LIMIT 1 ", new String[]{String.valueOf(Valor)});
            if (crs.moveToFirst()) {
                do {
                    ret = crs.getString(0);
                } while (crs.moveToNext());
            }
            crs.close();
        } catch(SQLiteException e) {
            e.printStackTrace();
            ret = "-1";
        }
        return ret;
    }

    /**
     * This is the reverse of getIDPorValor: "" for an unknown id and "-1" for a query error.
     */
    public String getValorPorID(String Tabla, String ID){
        String ret = "";
        try{
            SQLiteDatabase bd = getWritableDatabase();
            Cursor crs = bd.rawQuery("SELECT name from "+Tabla+" WHERE id = ? LIMIT 1 ", new String[]{String.valueOf(ID)});
            if (crs.moveToFirst()) {
                do {
                    ret = crs.getString(0);
                } while (crs.moveToNext());
            }
            crs.close();
        } catch(SQLiteException e) {
            e.printStackTrace();
            ret = "-1";
        }
        return ret;
    }

    /**
     * execSQL runs one statement that returns no rows. The method returns true only if no
     * SQLiteException was thrown, and a statement that matches nothing still counts as success.
     */
    public boolean execute(String qry){
        boolean b = false;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            bd.execSQL(qry);
            b = true;
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return b;
    }

    public Cursor selectFromTable(String t){
        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT id, name from "+t+" order by 2", null);
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * WHERE 1 = 1 lets the optional filter begin with AND. With status true, only rows whose
     * status is 1 are counted. The cursor has one row holding the count.
     */
    public Cursor getCountFromTable(String t, boolean status){
        Cursor crs = null;
        String filter = "";
            if (status) {
                filter = " AND status = 1 ";
            }
        try{
            SQLiteDatabase bd = getWritableDatabase();
            crs = bd.rawQuery("SELECT COUNT(1) FROM "+ t + " WHERE 1 = 1 " + filter, null);
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    /**
     * Builds a box in degrees around the point, not a circle, using a fixed 111000 meters per
     * degree on both axes. A longitude degree shrinks with cos(latitude), so at 60° the 0.0027°
     * east-west span covers only about 150 m.
     */
    public Cursor getNearlyPoints(Double Lat, Double Lon){
        // metros por grado, aproximado
        Double grado = 111000.00d;
        Double distLat = Constants.distLat / grado;
        Double distLon = Constants.distLon / grado;

        Cursor crs = null;
        try{
            SQLiteDatabase bd = getWritableDatabase();
            // For Lat 20.0 and Lon -100.0 with the 300 m default, this gives x BETWEEN -100.0027
            // AND -99.9973 and y BETWEEN 19.9973 AND 20.0027. Both ends are inclusive.
            String qry =
                    "SELECT id, name, x, y" +
                            " FROM " + Constants.cat_ubicaciones_name +
                            " WHERE x" +
                            "" +
                            " BETWEEN (" + Lon + " - "+ distLon +" )" +
                            " AND (" + Lon + " + "+ distLon +" ) " +
                            " AND y" +
                            " BETWEEN (" + Lat + " - "+ distLat +" )" +
                            " AND (" + Lat + " + "+ distLat +" ) ";
            crs = bd.rawQuery(qry, null);
        } catch(SQLiteException e) {
            e.printStackTrace();
        }
        return crs;
    }

    public Cursor SelectFromTabla(String tabla, String campos, String filtro){
        Cursor c = null;
        // A null or empty campos selects *. filtro follows WHERE 1 = 1, so it must be empty or
        // begin with AND, such as " AND status = 1".
        String qry = "SELECT " + (campos == null || campos.compareTo("") == 0 ? "*" : campos) + " FROM "+tabla+" WHERE 1 = 1 " + filtro;
        try
        {
            c = this.getWritableDatabase().rawQuery(qry,null);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getColumns(){
        Cursor c = null;
        String qry = " PRAGMA table_info('registros')";
        try
        {
            c = this.getWritableDatabase().rawQuery(qry,null);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getCursorFromQuery(String qry){
        Cursor c = null;
        try
        {
            c = this.getWritableDatabase().rawQuery(qry,null);
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
        return c;
    }

    public Cursor getCursorCatalogo(String tbl){
        Cursor c = null;
        // The name column comes back aliased as Nombre, so callers must read it by that label or
        // by position 1.
        String qry = "SELECT id, name as Nombre FROM " + tbl;
        try {
            c = this.getWritableDatabase().rawQuery(qry, null);
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * maxmin must be an aggregate name such as MAX or MIN. fecha is stored as text, so the result
     * follows text order. An aggregate without GROUP BY always yields exactly one row, so an empty
     * table gives NULL and s comes back null.
     */
    public String getDateLimit(String maxmin){
        String s = null;
        String qry = "SELECT "+ maxmin + "(fecha) as Fecha FROM registros";
        try {
            Cursor c = this.getWritableDatabase().rawQuery(qry, null);
            if (c.moveToFirst()) {
                s = c.getString(0);
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String mydate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                s = sdf.format(mydate);
            }
            c.close();
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
        return s;
    }
}
