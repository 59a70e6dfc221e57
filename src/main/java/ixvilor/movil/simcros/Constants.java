/*
 * Keeps the app's settings and its shared mutable state as static fields. These cover server
 * endpoints, positions for QR fields, surface bounds, the SQLite names, version and table DDL, GPS
 * thresholds, the last location fix and last QR values, and per-point vectors. DBHelper reads
 * table1, numeroDeCatalogos, cat_ubicaciones, cat_ubicaciones_name, distLat and distLon from here
 * to build its tables and queries. The private constructor blocks instances. Any code can reassign
 * the non-final fields, so they work as state for the whole process rather than as constants.
 */
package ixvilor.movil.simcros;

import android.location.LocationManager;

import java.util.Vector;

public final class Constants {
    public static final String SYS_URL          = "http://appserver.example/android.php/simcros/guardaRegistro";
    public static final String SYS_URL_UPDTABLE = "http://appserver.example/android.php/simcros/updateTable";
    public static final String SYS_URL_UPDTABLEUBIC = "http://appserver.example/android.php/simcros/updateTableUbic";
    public static final String SYS_URL_UF       = "http://appserver.example/android.php/simcros/uploadFile";
    public static final String SYS_CONTROLLER_NAME  = "simcros";
    public static final String SYS_APP_NAME     = "SIMCROS";
    public static final String HOST             = "appserver.example";

    /**
     * Each constant is a position among the fields used with the qr names. Position 1 has no
     * constant here.
     */
    public static final int qrIDPosition        =  0;
    public static final int qrNamePosition      =  2;
    public static final int qrAreaNamePosition  =  3;
    public static final int qrAreaIdPosition    =  4;
    public static final int qrPerennePosition   =  5;
    public static final int qrLatPosition       =  6;
    public static final int qrLonPosition       =  7;
    public static final int qrSuperfPosition    =  8;
    public static final double minSuperficie    = 0.0001;
    public static final double maxSuperficie    = 800;

    public static final String table1 = "registros";
    public static final String SQLITE_DB_NAME = "db_SIMCROS";
    /**
     * Raising this number makes SQLiteOpenHelper call DBHelper.onUpgrade on an existing database.
     * That method drops and rebuilds registros, so the rows it held are lost.
     */
    public static final int SQLITE_DB_VERSION = 2;
    public static int numeroDeRegistros = 0;
    public static boolean registrosObligados = false;
    /**
     * This is the half-width of the search box, in meters, that DBHelper.getNearlyPoints uses. It
     * divides by 111000 meters per degree, so 300 becomes about 0.0027 degrees on each side of the
     * point.
     */
    public static double distLat = 300;
    public static double distLon = 300;

    /**
     * This is the same column list that DBHelper.onCreate and onUpgrade write inline, with
     * campo_id there taken from DBHelper.fldId. A column added in one place is not picked up by
     * the others.
     */
    public static final String CreateQry =
                    "CREATE TABLE IF NOT EXISTS "+table1+"(" +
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
                    "campo_id int,"+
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

    public static final Float MIN_ACCURACY = 16F;
    public static long mTimeInterval = 10000L;

    /**
     * The -9999 start value lies outside every valid latitude (±90) and longitude (±180), so it
     * can't be taken for a real coordinate.
     */
    public static double lastLatitud    = -9999d;
    public static double lastLongitud   = -9999d;
    public static double lastAccuracy   = -9999d;
    /**
     * These stay at 0 or "" until some code assigns values from a scanned code.
     */
    public static float QR_Lat = 0;
    public static float QR_Lon = 0;
    public static float QR_Superf = 0;
    public static String QR_Name = "";
    public static String QR_TipoCultivo = "";
    public static String QR_AreaName      = "";
    public static int QR_AreaID =  0;
    public static int QR_Perenne = 0;
    public static boolean isPerenne = true;

    public static int valMaxInput = 10000;
    /**
     * final fixes only the references, so elements can still be added and removed anywhere. Vector
     * methods lock on each call. Most names mirror the pt_* columns of registros: lat, lon, acc,
     * ind, dist, fecha_hora, vivas1 to 5 and par1 to 5.
     */
    public static final Vector<String> vLat = new Vector<String>();
    public static final Vector<String> vLon = new Vector<String>();
    public static final Vector<String> vAcc = new Vector<String>();
    public static final Vector<String> vInd = new Vector<String>();
    public static final Vector<String> vDist = new Vector<String>();
    public static final Vector<String> vFechaHora = new Vector<String>();
    public static final Vector<String> vCRV1 = new Vector<String>();
    public static final Vector<String> vCRV2 = new Vector<String>();
    public static final Vector<String> vCRV3 = new Vector<String>();
    public static final Vector<String> vCRV4 = new Vector<String>();
    public static final Vector<String> vCRV5 = new Vector<String>();
    public static final Vector<String> vCRP1 = new Vector<String>();
    public static final Vector<String> vCRP2 = new Vector<String>();
    public static final Vector<String> vCRP3 = new Vector<String>();
    public static final Vector<String> vCRP4 = new Vector<String>();
    public static final Vector<String> vCRP5 = new Vector<String>();
    public static final Vector<String> vPlantasPos = new Vector<String>();

    public static final String GPSProv = LocationManager.GPS_PROVIDER;

    public static final int SYS_PARAM_NUMBER = 40;
    public static final int SYS_PARAM_DEFAULT_NUMBER = 10;
    /**
     * All three arrays have a fixed length of 40 and start with every entry null.
     */
    public static final String SYS_FIELDS[]  = new String[SYS_PARAM_NUMBER];
    public static final String SYS_VALUES[]  = new String[SYS_PARAM_NUMBER];
    public static final String SYS_TYPES[]  = new String[SYS_PARAM_NUMBER];

    public static int numeroDeLineas = 20;
    /**
     * With this at 0, DB_CATALOGOS here and in DBHelper is empty. DBHelper's catalog create and
     * drop loops then run zero times.
     */
    public static final int numeroDeCatalogos = 0;
    public static final String DB_CATALOGOS[]  = new String[numeroDeCatalogos];
    public static float valorReferencia = 23;
    public static int wbFontSize = 12;
    public static boolean isDebuggable = false;
    public static int num_organos = 5; //numero de organos por planta.
    /**
     * While this is true, DBHelper creates, drops and rebuilds a location table under
     * cat_ubicaciones_name.
     */
    public static boolean cat_ubicaciones = true;
    public static String cat_ubicaciones_name = "catCampos";

    // private constructor
    private Constants() {
    }

}
