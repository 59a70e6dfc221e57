/*
 * Stand-in for the SIMCROS server (android.php/simcros/..., a PHP controller that cannot be had
 * here). It serves the two calls the app makes, on loopback, and keeps what it receives in a folder:
 *   POST .../android.php/simcros/guardaRegistro  form fields -> <folder>/registro-<imei>-<id_bd_cel>.properties
 *   POST .../android.php/simcros/uploadFile      multipart file -> <folder>/<imei>/<file name>
 * The app reaches it through the JVM's http.proxyHost / http.proxyPort, so it answers any host.
 * Start: java stubs/ServidorSimcros.java <port, 0 for any free one> <folder>
 * It prints the port it listens on.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServidorSimcros {
    static File carpeta;

    public static void main(String[] args) throws IOException {
        carpeta = new File(args[1]);
        carpeta.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/android.php/simcros/guardaRegistro", ServidorSimcros::guardaRegistro);
        server.createContext("/android.php/simcros/uploadFile", ServidorSimcros::uploadFile);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    /** A name sent twice keeps its last value, as a PHP form does. */
    static void guardaRegistro(HttpExchange ex) throws IOException {
        Properties form = new Properties();
        for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nv = par.split("=", 2);
            if (nv.length == 2) {
                form.setProperty(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
            }
        }
        if (form.getProperty("imei") == null || form.getProperty("id_bd_cel") == null) {
            responder(ex, "{\"success\":0,\"msg\":\"Faltan imei o id_bd_cel\"}");
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(carpeta,
                "registro-" + limpio(form.getProperty("imei")) + "-" + limpio(form.getProperty("id_bd_cel")) + ".properties"))) {
            form.store(out, null);
        }
        responder(ex, "{\"success\":1,\"msg\":\"Insertado\"}");
    }

    /** The part with a file name is the file; the part named imei, the device id. */
    static void uploadFile(HttpExchange ex) throws IOException {
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        String limite = tipo == null ? "" : tipo.replaceFirst(".*boundary=", "");
        // ISO-8859-1 keeps each byte as one char, so the file comes back byte for byte
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> campos = new HashMap<>();
        String nombre = null;
        for (String parte : cuerpo.split("--" + limite)) {
            int fin = parte.indexOf("\r\n\r\n");
            if (fin < 0) {
                continue;
            }
            String cabecera = parte.substring(0, fin);
            String valor = parte.substring(fin + 4, parte.length() - 2);
            if (cabecera.contains("filename=\"")) {
                nombre = cabecera.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1");
                campos.put("archivo", valor);
            } else {
                campos.put(cabecera.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1"), valor);
            }
        }
        if (nombre == null) {
            responder(ex, "{\"success\":0,\"msg\":\"No llegó ningún archivo\"}");
            return;
        }
        File dir = new File(carpeta, limpio(campos.getOrDefault("imei", "")));
        dir.mkdirs();
        Files.write(new File(dir, limpio(nombre)).toPath(), campos.get("archivo").getBytes(StandardCharsets.ISO_8859_1));
        responder(ex, "{\"success\":1,\"msg\":\"Archivo guardado\"}");
    }

    /** Keeps file names inside the folder. */
    static String limpio(String s) {
        return s.replaceAll("[^\\w.-]", "_");
    }

    static void responder(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
