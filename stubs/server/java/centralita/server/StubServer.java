/*
 * Stand-in for the company's HTTP server that the app talks to. It is NOT the real server
 * (which cannot be had): it is a small replacement written for the app's tests and for its
 * start command. State lives in memory, loaded from a JSON data file (stubs/server/data.json).
 * Every answer is HTTP 200 with {"codigo": <int>, "datos": {...}}; images are served as bytes.
 */
package centralita.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Thrown by a handler to answer with a non-200 codigo. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int codigo;
        Fail(int codigo, String msg) { super(msg); this.codigo = codigo; }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern USUARIOS = Pattern.compile("/usuario/(\\d+)/usuarios");
    private static final Pattern IMAGEN = Pattern.compile("/imagenes/(\\d+)\\.png");

    private final Map<Integer, JsonObject> empresas = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> usuarios = new LinkedHashMap<>();
    private final Map<Integer, byte[]> imagenes = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private HttpServer http;

    /** Loads dataFile, binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public static StubServer start(int port, String dataFile) throws IOException {
        StubServer s = new StubServer();
        s.load(dataFile);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); }

    /** A copy of the user's current state, or null when there is no such user. */
    public synchronized JsonObject user(int id) {
        JsonObject u = usuarios.get(id);
        return u == null ? null : u.deepCopy();
    }

    /** The request lines printed so far, oldest first. */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    public static void main(String[] args) throws IOException {
        String data = args.length > 0 ? args[0] : "stubs/server/data.json";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(port, data);
        System.out.println("StubServer (stand-in for the company server) on http://127.0.0.1:"
                + port + "/ data=" + data);
    }

    // ---------------------------------------------------------------- data

    private void load(String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        JsonObject root = new JsonParser().parse(text).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("empresas")) {
            JsonObject o = e.getAsJsonObject();
            empresas.put(num(o.get("id_empresa")), o);
        }
        for (JsonElement e : root.getAsJsonArray("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            for (String k : new String[]{"destino", "fecha_inicio", "imagen", "ultima_actividad", "fecha_historial"}) {
                if (!u.has(k) || u.get(k).isJsonNull()) u.addProperty(k, "");
            }
            for (String k : new String[]{"id_departamento", "estado"}) if (!u.has(k)) u.addProperty(k, 0);
            for (String k : new String[]{"transferir", "isllamadas"}) if (!u.has(k)) u.addProperty(k, 1);
            if (!u.has("contactos")) u.add("contactos", new JsonArray());
            if (!u.has("llamadas")) u.add("llamadas", new JsonArray());
            usuarios.put(num(u.get("id_usuario")), u);
        }
    }

    // ---------------------------------------------------------------- http

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        String shown = !body.isEmpty() ? body.replaceAll("\\s*\\n\\s*", " ") : query != null ? query : "-";

        int codigo = 200;
        JsonObject datos = new JsonObject();
        byte[] image = null;
        synchronized (this) {
            try {
                Matcher im = IMAGEN.matcher(path);
                if ("GET".equals(method) && im.matches()) {
                    image = imagenes.get(Integer.parseInt(im.group(1)));
                    if (image == null) throw new Fail(404, "no image");
                } else {
                    JsonObject in = "GET".equals(method) ? queryParams(query) : parseBody(body);
                    route(method, path, in, datos);
                }
            } catch (Fail f) {
                codigo = f.codigo;
                datos = new JsonObject();
                image = null;
            } catch (RuntimeException e) { // wrong types, bad numbers...
                codigo = 400;
                datos = new JsonObject();
                image = null;
            }
            String line = method + " " + path + " " + shown + " -> " + codigo;
            log.add(line);
            System.out.println(line);
        }

        byte[] out;
        if (image != null) {
            out = image;
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            JsonObject resp = new JsonObject();
            resp.addProperty("codigo", codigo);
            resp.add("datos", datos);
            out = GSON.toJson(resp).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private void route(String method, String path, JsonObject in, JsonObject datos) {
        String key = method + " " + path;
        Matcher m = USUARIOS.matcher(path);
        if ("GET".equals(method) && m.matches()) { listUsers(Integer.parseInt(m.group(1)), in, datos); return; }
        switch (key) {
            case "GET /empresa/departamentos": {
                datos.add("departamentos", empresa(in).get("departamentos").deepCopy());
                return;
            }
            case "POST /usuario": register(in, datos); return;
            case "PUT /usuario": usuario(in).addProperty("nombre", str(in, "nombre")); return;
            case "POST /usuario/login": login(in, datos); return;
            case "PUT /usuario/estado": {
                JsonObject u = usuario(in);
                int estado = num(req(in, "estado"));
                if (estado == 3) {
                    u.addProperty("destino", str(in, "numero"));
                    u.addProperty("fecha_inicio", now());
                }
                u.addProperty("estado", estado);
                return;
            }
            case "PUT /usuario/imagen": {
                JsonObject u = usuario(in);
                byte[] bytes = Base64.getDecoder().decode(str(in, "imagen").replaceAll("\\s", "")); // bad -> 400
                if (bytes.length == 0) throw new Fail(400, "empty image");
                int id = num(u.get("id_usuario"));
                imagenes.put(id, bytes);
                String url = "imagenes/" + id + ".png";
                u.addProperty("imagen", url);
                datos.addProperty("url", url);
                return;
            }
            case "GET /usuario/nombre": datos.add("nombre", usuario(in).get("nombre")); return;
            case "GET /usuario/transferir": datos.addProperty("transferir", num(usuario(in).get("transferir"))); return;
            case "GET /usuario/llamadas": {
                JsonObject u = usuario(in);
                datos.addProperty("isllamadas", num(u.get("isllamadas")));
                datos.add("fecha_historial", u.get("fecha_historial"));
                return;
            }
            case "PUT /usuario/actividad": usuario(in).addProperty("ultima_actividad", now()); return;
            case "POST /contacto": {
                JsonObject u = usuario(in);
                JsonObject c = new JsonObject();
                c.addProperty("nombre", str(in, "nombre"));
                c.addProperty("numero", str(in, "numero"));
                u.getAsJsonArray("contactos").add(c);
                return;
            }
            case "POST /llamada": {
                JsonObject u = usuario(in);
                JsonObject c = new JsonObject();
                c.addProperty("numero", str(in, "numero"));
                c.addProperty("tipo", num(req(in, "tipo")));
                c.addProperty("fecha", lng(req(in, "fecha")));
                c.addProperty("duracion", lng(req(in, "duracion")));
                u.getAsJsonArray("llamadas").add(c);
                return;
            }
            default: throw new Fail(404, "unknown path");
        }
    }

    private void register(JsonObject in, JsonObject datos) {
        JsonObject emp = empresa(in);
        int idEmpresa = num(emp.get("id_empresa"));
        String nombre = str(in, "nombre"), numero = str(in, "numero");
        boolean transferir = bool(req(in, "transferir"));
        int dep = in.has("id_departamento") && !in.get("id_departamento").isJsonNull()
                ? num(in.get("id_departamento")) : 0;
        int taken = 0, maxId = 0;
        for (Map.Entry<Integer, JsonObject> e : usuarios.entrySet()) {
            maxId = Math.max(maxId, e.getKey());
            if (num(e.getValue().get("id_empresa")) == idEmpresa) taken++;
        }
        int licencias = emp.has("licencias") ? num(emp.get("licencias")) : Integer.MAX_VALUE;
        if (taken >= licencias) throw new Fail(435, "no licences left");
        JsonObject u = new JsonObject();
        int id = maxId + 1;
        String token = UUID.randomUUID().toString();
        u.addProperty("id_usuario", id);
        u.addProperty("id_empresa", idEmpresa);
        u.addProperty("id_departamento", dep);
        u.addProperty("nombre", nombre);
        u.addProperty("numero", numero);
        u.addProperty("estado", 1);
        u.addProperty("transferir", transferir ? 1 : 0);
        u.addProperty("isllamadas", 1);
        u.addProperty("fecha_historial", "");
        u.addProperty("token", token);
        for (String k : new String[]{"destino", "fecha_inicio", "imagen", "ultima_actividad"}) u.addProperty(k, "");
        u.add("contactos", new JsonArray());
        u.add("llamadas", new JsonArray());
        usuarios.put(id, u);
        datos.addProperty("id", id);
        datos.addProperty("token", token);
    }

    private void login(JsonObject in, JsonObject datos) {
        int idEmpresa = num(req(in, "id_empresa"));
        String numero = str(in, "numero");
        for (JsonObject u : usuarios.values()) {
            if (num(u.get("id_empresa")) == idEmpresa && numero.equals(u.get("numero").getAsString())) {
                String token = UUID.randomUUID().toString();
                u.addProperty("token", token);
                datos.add("id", u.get("id_usuario"));
                datos.addProperty("token", token);
                return;
            }
        }
        throw new Fail(404, "no such login");
    }

    private void listUsers(int id, JsonObject in, JsonObject datos) {
        JsonObject me = usuarios.get(id);
        if (me == null) throw new Fail(404, "no such user");
        int empresa = num(me.get("id_empresa"));
        int dep = num(req(in, "id_departamento"));
        JsonArray list = new JsonArray();
        for (JsonObject u : usuarios.values()) {
            if (num(u.get("id_empresa")) != empresa || num(u.get("id_departamento")) != dep) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id_usuario", "id_empresa", "id_departamento", "estado"}) {
                o.addProperty(k, num(u.get(k)));
            }
            for (String k : new String[]{"nombre", "numero", "fecha_inicio", "destino", "imagen"}) {
                o.addProperty(k, u.get(k).getAsString());
            }
            list.add(o);
        }
        datos.add("usuarios", list);
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject empresa(JsonObject in) {
        JsonObject e = empresas.get(num(req(in, "id_empresa")));
        if (e == null) throw new Fail(404, "no such company");
        return e;
    }

    private JsonObject usuario(JsonObject in) {
        JsonObject u = usuarios.get(num(req(in, "id_usuario")));
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    private static JsonElement req(JsonObject in, String key) {
        JsonElement e = in.get(key);
        if (e == null || e.isJsonNull()) throw new Fail(400, "missing " + key);
        return e;
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = req(in, key);
        if (!e.isJsonPrimitive()) throw new Fail(400, "not a string: " + key);
        return e.getAsString();
    }

    /** A JSON number or a string of digits. */
    private static long lng(JsonElement e) {
        if (!e.isJsonPrimitive()) throw new Fail(400, "not a number");
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) return p.getAsLong();
        String s = p.getAsString().trim();
        if (!s.matches("-?\\d+")) throw new Fail(400, "not a number: " + s);
        return Long.parseLong(s);
    }

    private static int num(JsonElement e) { return (int) lng(e); }

    private static boolean bool(JsonElement e) {
        if (!e.isJsonPrimitive()) throw new Fail(400, "not a boolean");
        String s = e.getAsString();
        if (s.equals("true") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("0")) return false;
        throw new Fail(400, "not a boolean: " + s);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JsonObject parseBody(String body) {
        if (body.isEmpty()) return new JsonObject();
        JsonElement e;
        try {
            e = new JsonParser().parse(body);
        } catch (RuntimeException bad) {
            throw new Fail(400, "bad json");
        }
        if (!e.isJsonObject()) throw new Fail(400, "body is not an object");
        return e.getAsJsonObject();
    }

    private static JsonObject queryParams(String query) {
        JsonObject o = new JsonObject();
        if (query == null || query.isEmpty()) return o;
        try {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                o.addProperty(k, v);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new Fail(400, "bad query");
        }
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
