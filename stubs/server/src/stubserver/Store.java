// Data of the backend stand-in: the JSON files of the data dir, read at start and rewritten after
// every change, and the answer to each API request, computed from them and from the request.
package stubserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

final class Store {
    private static final String[] FILES = {"users", "zones", "products", "checklists", "answers",
            "cleanings", "customizations", "reforms", "chapters", "incidences", "accesses", "catalogs", "files"};
    private static final String[] PRODUCT_KEYS = {"itemid", "idProductoORC", "itemname", "condicionesEspeciales",
            "condicionesEspecialesEquipamiento", "fechaEntrega", "tipo", "bloque"};
    private static final String[] CLEANING_KEYS = {"SCLLimpieza2Enum", "SCLLimpieza2Notas", "SCLLimpieza3Enum",
            "SCLLimpieza3Notas", "SCLLimpieza4Enum", "SCLLimpieza4Notas", "SCLAuditadoRespuestaEnum",
            "SCLRecepcionadoIndividualEnum", "SCLTieneIncidenciasEnum", "SCLEstado", "SCLAuditadoRespuestaNotas"};
    private static final String[] CUSTOMIZATION_KEYS = {"observacionesObra", "observacionesAuditoria",
            "observacionesSAC", "voBoObra", "TMVPersonalizacionVoBoRefEquEnum", "TMVPersonalizacionVoBoSACEnum", "voBoSac"};
    private static final String[] REFORM_KEYS = {"observacionesInternas", "observacionesAuditoria", "observacionesSAC",
            "fechaEjecucion", "fechaEjecutadoReformas", "TMVReformasFechaEjecutadoReformasEnum",
            "TMVReformasFechaEjecutadoSACEnum", "fechaEjecutadoSAC"};
    private static final String[] DETAIL_KEYS = {"idSubcapitulo", "fechaIncidenciaDetalle", "descripcion",
            "tmvDependenciaId", "orden", "noProcede", "sacNoProcede", "descripcionNoProcede", "fechaEjecutadoObra",
            "pedirMaterial", "fechaPedirMaterial", "operadorPedirMaterial", "numeroLista", "descripcionResolucion",
            "esObservaciones"};
    private static final String[] FILE_LISTS = {"idFicheros", "idFicheros2", "idFicheros3", "idFicheros4", "idFicheros5"};
    // personalizacionReforma of a tmputFileRP upload -> the records and the file list it goes to
    private static final Map<Long, String[]> FILE_TARGETS = new HashMap<>();

    static {
        FILE_TARGETS.put(3L, new String[] {"customizations", "idFicheros"});
        FILE_TARGETS.put(4L, new String[] {"customizations", "idFicheros2"});
        FILE_TARGETS.put(50L, new String[] {"customizations", "idFicheros3"});
        FILE_TARGETS.put(5L, new String[] {"reforms", "idFicheros"});
        FILE_TARGETS.put(6L, new String[] {"reforms", "idFicheros2"});
        FILE_TARGETS.put(60L, new String[] {"reforms", "idFicheros3"});
        FILE_TARGETS.put(12L, new String[] {"cleanings", "idFicheros"});
        FILE_TARGETS.put(13L, new String[] {"cleanings", "idFicheros3"});
        FILE_TARGETS.put(14L, new String[] {"cleanings", "idFicheros4"});
        FILE_TARGETS.put(20L, new String[] {"cleanings", "idFicheros5"});
        FILE_TARGETS.put(40286L, new String[] {"incidences", "idFicheros"});
    }

    private final File dir;
    private final Map<String, Object> data = new HashMap<>();
    private final Random random = new Random();

    Store(File dir) throws IOException {
        this.dir = dir;
        for (String name : FILES) {
            data.put(name, Json.parse(Files.readString(new File(dir, name + ".json").toPath(), StandardCharsets.UTF_8)));
        }
        // the last id given out of each kind, so that ids of deleted records are not given again
        File counters = new File(dir, "counters.json");
        data.put("counters", counters.exists()
                ? Json.parse(Files.readString(counters.toPath(), StandardCharsets.UTF_8)) : new LinkedHashMap<>());
    }

    // "user:password" that the APK host asks for
    synchronized String apkCredentials() {
        Map<String, Object> apk = map(map(data.get("users")).get("apk"));
        return str(apk.get("user")) + ":" + str(apk.get("password"));
    }

    // The answer to /api/<name>, or null when there is no such request or file.
    synchronized Object answer(String name, Map<String, String> query, String bodyText) throws IOException {
        Map<String, Object> body = parseBody(bodyText);
        switch (name) {
            case "login": return login(body);
            case "tmdevelopments": return data.get("zones");
            case "tmproperties": return properties(query.get("faseid"));
            case "tmqr": return qr(query.get("itemid"));
            case "tmSeleccionTrabajo": return actions(body);
            case "tmchecklist": return checklist(body, query);
            case "tmLimpiezas": return cleaning(query.get("itemid"));
            case "tmPersonalizacion": return ofProduct("customizations", query.get("itemid"));
            case "tmReformas": return ofProduct("reforms", query.get("itemid"));
            case "tmCapituloSubcapitulo": return data.get("chapters");
            case "tmSacIncidencias": return incidenceHeader(body, query);
            case "tmSacIncidenciasDetalles": return incidenceDetails(query.get("itemid"));
            case "tmSACHRListasNumeroSinGrupo": return incidenceLists(query.get("itemid"));
            case "tmSACAccesoVivienda": return accesses(query.get("itemid"));
            case "tmTiposAcceso":
            case "tmClasificaciones":
            case "tmMotivosNoProcede":
            case "tmDependencias": return map(data.get("catalogs")).get(name);
            case "tmfile": return file(query.get("fileid"), "1".equals(query.get("thumbnail")));
            case "tmputchecklist": return putChecklist(body);
            case "tmPutFile": return putChecklistFile(body);
            case "tmputFileRP": return putRecordFile(body);
            case "tmPutSACAccesoVivienda": return putAccesses(body);
            case "tmPutBorrarAccesos": return deleteAccess(body);
            case "tmPutSACHRListasNumeroSinGrupo": return putLists(body);
            case "tmPutSACIncidenciaDetalle": return putIncidences(body);
            case "tmPutReformas": return putRecord("reforms", REFORM_KEYS, body);
            case "tmPutPersonalizacion": return putRecord("customizations", CUSTOMIZATION_KEYS, body);
            case "tmPutLimpiezas": return putCleaning(body);
            default: return null;
        }
    }

    // ---- login and products

    private Object login(Map<String, Object> body) {
        Map<String, Object> user = user(body);
        Map<String, Object> out = new LinkedHashMap<>();
        if (user == null) {
            out.put("token", 0L);
            return out;
        }
        out.put("token", (long) (1 + random.nextInt(Integer.MAX_VALUE - 1)));
        for (String key : new String[] {"name", "role", "email", "userIdAxapta", "SACSupervisor",
                "SACEditarIncidencias", "SACAltaListaEspecial", "SCLEquipamientoReformas"}) {
            out.put(key, user.get(key));
        }
        return out;
    }

    private Object properties(String phaseId) {
        List<Object> out = new ArrayList<>();
        for (Object o : products()) {
            Map<String, Object> p = map(o);
            if (str(p.get("faseid")).equals(str(phaseId))) {
                out.add(productJson(p));
            }
        }
        return out;
    }

    private Object qr(String text) {
        Map<String, Object> p = product(text);
        if (p == null) {
            return new LinkedHashMap<String, Object>();
        }
        Map<String, Object> out = productJson(p);
        for (Object z : list(data.get("zones"))) {
            for (Object b : list(map(z).get("buildings"))) {
                if (str(map(b).get("id")).equals(str(p.get("faseid")))) {
                    out.put("nombreZona", map(z).get("name"));
                    out.put("nombreFase", map(b).get("name"));
                }
            }
        }
        return out;
    }

    private Object actions(Map<String, Object> body) {
        Map<String, Object> p = product(body.get("itemid"));
        if (user(body) == null || p == null) {
            return ko();
        }
        Object names = p.get("accionesPendientes");
        if (names == null) {
            names = map(map(data.get("products")).get("accionesPorTipo")).get(str(p.get("tipo")));
        }
        List<Object> pending = new ArrayList<>();
        for (Object name : list(names)) {
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("accion", name);
            action.put("fecha", p.get("fechaEntrega"));
            pending.add(action);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("accionesPendientes", pending);
        out.put("accionesRealizadas", list(p.get("accionesRealizadas")));
        return out;
    }

    // Records today's date as the last time the action was done on the product.
    private void markDone(Map<String, Object> p, String action) throws IOException {
        if (p == null) {
            return;
        }
        List<Object> done = list(p.get("accionesRealizadas"));
        p.put("accionesRealizadas", done);
        for (Object o : done) {
            if (str(map(o).get("accion")).equals(action)) {
                map(o).put("fecha", now());
                save("products");
                return;
            }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("accion", action);
        entry.put("fecha", now());
        done.add(entry);
        save("products");
    }

    // ---- checklists

    private Object checklist(Map<String, Object> body, Map<String, String> query) {
        Map<String, Object> p = product(body.containsKey("itemid") ? body.get("itemid") : query.get("itemid"));
        String type = body.containsKey("sacobra") ? str(body.get("sacobra")) : str(query.get("sacobra"));
        List<Object> out = new ArrayList<>();
        Object questions = map(data.get("checklists")).get(type);
        if (user(body) == null || p == null || questions == null) {
            return out;
        }
        for (Object o : list(questions)) {
            Map<String, Object> q = map(o);
            Map<String, Object> a = answerOf(p, type, num(q.get("recidPregunta")), false);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("idFicheros", a == null ? new ArrayList<>() : list(a.get("idFicheros")));
            item.put("recidPregunta", q.get("recidPregunta"));
            item.put("pregunta", q.get("pregunta"));
            item.put("descripcion", q.get("descripcion"));
            item.put("sacoficio", q.get("sacoficio"));
            item.put("subcapitulo", q.get("subcapitulo"));
            item.put("respuesta", a == null ? 0L : num(a.get("respuesta")));
            item.put("idDependencia", q.get("idDependencia"));
            item.put("comentarios", a == null ? "" : str(a.get("comentarios")));
            item.put("tieneIncidencias", a == null ? 0L : num(a.get("tieneIncidencias")));
            out.add(item);
        }
        return out;
    }

    private Object putChecklist(Map<String, Object> body) throws IOException {
        Map<String, Object> p = product(body.get("itemid"));
        String type = str(body.get("sacobra"));
        if (user(body) == null || p == null || !questionIds(type).containsAll(recids(list(body.get("preguntas")), "recidPregunta"))) {
            return ko();
        }
        for (Object o : list(body.get("preguntas"))) {
            Map<String, Object> a = answerOf(p, type, num(map(o).get("recidPregunta")), true);
            a.put("respuesta", num(map(o).get("respuesta")));
            a.put("comentarios", str(map(o).get("comments")));
        }
        Set<String> deleted = strings(body.get("deletedDocuments"));
        Map<String, Object> typeAnswers = child(child(map(data.get("answers")), str(p.get("itemid")), true), type, true);
        for (Object a : typeAnswers.values()) {
            deleteFiles(removeIds(map(a), deleted));
        }
        save("answers");
        markDone(p, "OBRA".equals(type) ? "CHECKLIST OBRA"
                : "SAC".equals(type) ? "CHECKLIST SAC" : "AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS");
        return ok();
    }

    private Object putChecklistFile(Map<String, Object> body) throws IOException {
        Map<String, Object> p = product(body.get("itemid"));
        String type = str(body.get("sacobra"));
        long recid = num(body.get("recidPregunta"));
        if (user(body) == null || p == null || !questionIds(type).contains(recid)) {
            return ko();
        }
        Map<String, Object> stored = addFile(body);
        if (stored == null) {
            return ko();
        }
        Map<String, Object> a = answerOf(p, type, recid, true);
        list(a.get("idFicheros")).add(stored.get("fileid"));
        save("answers");
        return axName(stored);
    }

    private Set<Long> questionIds(String type) {
        Object questions = map(data.get("checklists")).get(type);
        return questions == null ? new HashSet<>() : recids(list(questions), "recidPregunta");
    }

    // The stored answer of one question of a product's checklist; create makes it if missing.
    private Map<String, Object> answerOf(Map<String, Object> p, String type, long recid, boolean create) {
        Map<String, Object> byProduct = child(map(data.get("answers")), str(p.get("itemid")), create);
        Map<String, Object> byType = byProduct == null ? null : child(byProduct, type, create);
        if (byType == null) {
            return null;
        }
        Map<String, Object> a = map(byType.get(String.valueOf(recid)));
        if (a == null && create) {
            a = new LinkedHashMap<>();
            a.put("respuesta", 0L);
            a.put("comentarios", "");
            a.put("idFicheros", new ArrayList<>());
            a.put("tieneIncidencias", 0L);
            byType.put(String.valueOf(recid), a);
        }
        if (a != null && !(a.get("idFicheros") instanceof List)) {
            a.put("idFicheros", new ArrayList<>());
        }
        return a;
    }

    // ---- cleanings, customizations and reforms

    private Object cleaning(String itemId) throws IOException {
        List<Object> out = new ArrayList<>();
        Map<String, Object> p = product(itemId);
        if (p == null) {
            return out;
        }
        long orc = num(p.get("idProductoORC"));
        for (Object o : list(data.get("cleanings"))) {
            if (num(map(o).get("IdProducto")) == orc) {
                out.add(o);
                return out;
            }
        }
        // a product that has no cleaning record yet gets an empty one
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("IdProducto", orc);
        row.put("recid", nextRecid());
        row.put("recversion", 0L);
        for (String key : CLEANING_KEYS) {
            row.put(key, key.endsWith("Enum") ? (Object) 0L : "");
        }
        row.put("SCLEstado", "Sin Auditar");
        for (String key : new String[] {"idFicheros", "idFicheros3", "idFicheros4", "idFicheros5"}) {
            row.put(key, new ArrayList<>());
        }
        list(data.get("cleanings")).add(row);
        save("cleanings");
        out.add(row);
        return out;
    }

    private Object putCleaning(Map<String, Object> body) throws IOException {
        Map<String, Object> row = byRecid("cleanings", num(body.get("recid")));
        if (user(body) == null || row == null) {
            return ko();
        }
        copy(body, row, CLEANING_KEYS);
        row.put("recversion", num(row.get("recversion")) + 1);
        deleteFiles(removeIds(row, strings(body.get("deletedDocuments"))));
        save("cleanings");
        // the cleaning screen sends its new comments as addToLog*, the reception screen does not
        markDone(product(row.get("IdProducto")),
                body.containsKey("addToLogA") ? "LIMPIEZAS" : "Auditoría checklist SAC - recepción");
        return ok();
    }

    private Object ofProduct(String collection, String itemId) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> p = product(itemId);
        if (p == null) {
            return out;
        }
        for (Object o : list(data.get(collection))) {
            if (str(map(o).get("itemid")).equals(str(p.get("itemid")))) {
                out.add(o);
            }
        }
        return out;
    }

    private Object putRecord(String collection, String[] keys, Map<String, Object> body) throws IOException {
        Map<String, Object> rec = byRecid(collection, num(body.get("recid")));
        if (user(body) == null || rec == null) {
            return ko();
        }
        copy(body, rec, keys);
        // the upload names the works audit date voBoRefEqu, the download voRefEqu
        if (body.containsKey("voBoRefEqu")) {
            rec.put("voRefEqu", body.get("voBoRefEqu"));
        }
        rec.put("recversion", num(rec.get("recversion")) + 1);
        deleteFiles(removeIds(rec, strings(body.get("deletedDocuments"))));
        save(collection);
        markDone(product(rec.get("itemid")), "PERSONALIZACIONES Y REFORMAS");
        return ok();
    }

    private Object putRecordFile(Map<String, Object> body) throws IOException {
        String[] target = FILE_TARGETS.get(num(body.get("personalizacionReforma")));
        Map<String, Object> rec = target == null ? null : byRecid(target[0], num(body.get("recid")));
        if (user(body) == null || rec == null) {
            return ko();
        }
        Map<String, Object> stored = addFile(body);
        if (stored == null) {
            return ko();
        }
        List<Object> ids = list(rec.get(target[1]));
        ids.add(stored.get("fileid"));
        rec.put(target[1], ids);
        save(target[0]);
        return axName(stored);
    }

    // ---- incidences

    private Map<String, Object> incidences() {
        return map(data.get("incidences"));
    }

    // The product's incidence header id, or -1; create makes the header if missing.
    private long headerId(Map<String, Object> p, boolean create) throws IOException {
        if (p == null) {
            return -1;
        }
        long orc = num(p.get("idProductoORC"));
        List<Object> headers = list(incidences().get("cabeceras"));
        long max = 0;
        for (Object o : headers) {
            if (num(map(o).get("idProductoORC")) == orc) {
                return num(map(o).get("idIncidencia"));
            }
            max = Math.max(max, num(map(o).get("idIncidencia")));
        }
        if (!create) {
            return -1;
        }
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("idIncidencia", nextId("idIncidencia", max));
        header.put("idProductoORC", orc);
        headers.add(header);
        save("incidences");
        return num(header.get("idIncidencia"));
    }

    private Map<String, Object> productOfHeader(long headerId) {
        for (Object o : list(incidences().get("cabeceras"))) {
            if (num(map(o).get("idIncidencia")) == headerId) {
                return product(map(o).get("idProductoORC"));
            }
        }
        return null;
    }

    private Object incidenceHeader(Map<String, Object> body, Map<String, String> query) throws IOException {
        List<Object> out = new ArrayList<>();
        Map<String, Object> p = product(body.containsKey("itemid") ? body.get("itemid") : query.get("itemid"));
        if (user(body) == null || p == null) {
            return out;
        }
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("idIncidencia", headerId(p, true));
        out.add(header);
        return out;
    }

    private Object incidenceDetails(String itemId) throws IOException {
        return withHeader("detalles", headerId(product(itemId), false));
    }

    private Object incidenceLists(String itemId) throws IOException {
        return withHeader("listas", headerId(product(itemId), false));
    }

    private List<Object> withHeader(String key, long headerId) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(incidences().get(key))) {
            if (headerId >= 0 && num(map(o).get("idIncidencia")) == headerId) {
                out.add(o);
            }
        }
        return out;
    }

    private Map<String, Object> incidenceList(long number, long headerId) {
        for (Object o : withHeader("listas", headerId)) {
            if (num(map(o).get("numeroLista")) == number) {
                return map(o);
            }
        }
        return null;
    }

    private Object putLists(Map<String, Object> body) throws IOException {
        Object answer = ko();
        for (Object o : list(body.get("listSACHRListasNumeroSinGrupo"))) {
            Map<String, Object> item = map(o);
            long headerId = num(item.get("idIncidencia"));
            Map<String, Object> p = productOfHeader(headerId);
            if (user(item) == null || p == null) {
                return ko();
            }
            Map<String, Object> stored = incidenceList(num(item.get("numeroLista")), headerId);
            if (stored == null) {
                long max = 0;
                for (Object l : list(incidences().get("listas"))) {
                    max = Math.max(max, num(map(l).get("numeroLista")));
                }
                stored = new LinkedHashMap<>();
                stored.put("numeroLista", nextId("numeroLista", max));
                stored.put("idIncidencia", headerId);
                stored.put("itemId", num(p.get("idProductoORC")));
                list(incidences().get("listas")).add(stored);
            }
            copy(item, stored, new String[] {"fechaIncidenciaDetalle", "clasificacion", "numeroLista1"});
            save("incidences");
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("respuesta", String.valueOf(num(stored.get("numeroLista"))));
            answer = reply;
        }
        return answer;
    }

    private Object putIncidences(Map<String, Object> body) throws IOException {
        Object answer = ko();
        for (Object o : list(body.get("listSACIncidenciaDetalles"))) {
            Map<String, Object> item = map(o);
            Map<String, Object> user = user(item);
            long headerId = num(item.get("idIncidencia"));
            Map<String, Object> incidenceList = incidenceList(num(item.get("numeroLista")), headerId);
            long recid = num(item.get("recid"));
            Map<String, Object> rec = recid > 0 ? byRecid("incidences", recid) : null;
            if (user == null || incidenceList == null || (recid > 0 && rec == null)) {
                return ko();
            }
            if (rec == null) {
                long maxDetail = 0;
                for (Object d : list(incidences().get("detalles"))) {
                    maxDetail = Math.max(maxDetail, num(map(d).get("idIncidenciaDetalle")));
                }
                rec = new LinkedHashMap<>();
                rec.put("idIncidencia", headerId);
                rec.put("idIncidenciaDetalle", String.valueOf(nextId("idIncidenciaDetalle", maxDetail)));
                rec.put("clasificacion", "");
                copy(item, rec, DETAIL_KEYS);
                rec.put("recversion", 0L);
                rec.put("recid", nextRecid());
                String createdBy = str(item.get("createdby"));
                rec.put("createdby", createdBy.isEmpty() ? user.get("userIdAxapta") : createdBy);
                rec.put("idFicheros", new ArrayList<>());
                list(incidences().get("detalles")).add(rec);
            } else {
                copy(item, rec, DETAIL_KEYS);
                rec.put("recversion", num(rec.get("recversion")) + 1);
            }
            // the incidence takes the type of the list it is in
            rec.put("clasificacion", incidenceList.get("clasificacion"));
            deleteFiles(removeIds(rec, strings(item.get("deletedDocuments"))));
            save("incidences");
            markDone(productOfHeader(headerId), "INCIDENCIAS");
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("idIncidenciaDetalle", num(rec.get("idIncidenciaDetalle")));
            reply.put("recIdIncidenciaDetalle", num(rec.get("recid")));
            answer = reply;
        }
        return answer;
    }

    // ---- accesses

    private Object accesses(String itemId) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> p = product(itemId);
        if (p == null) {
            return out;
        }
        for (Object o : list(data.get("accesses"))) {
            if (num(map(o).get("idProducto")) == num(p.get("idProductoORC"))) {
                out.add(o);
            }
        }
        return out;
    }

    private Object putAccesses(Map<String, Object> body) throws IOException {
        List<Object> items = list(body.get("listSACAccesoViviendas"));
        if (items.isEmpty()) {
            return ko();
        }
        for (Object o : items) {
            Map<String, Object> item = map(o);
            Map<String, Object> p = product(item.get("idProducto"));
            long recid = num(item.get("recid"));
            Map<String, Object> rec = recid == 0 ? new LinkedHashMap<>() : byRecid("accesses", recid);
            if (user(item) == null || p == null || rec == null) {
                return ko();
            }
            if (recid == 0) {
                rec.put("idProducto", num(p.get("idProductoORC")));
                copy(item, rec, new String[] {"fechaDesde", "fechaHasta", "tipo", "observaciones",
                        "trabajadorResponsable", "operadorDesde", "phoneMobile"});
                rec.put("recversion", 0L);
                rec.put("recid", nextRecid());
                list(data.get("accesses")).add(rec);
            } else {
                copy(item, rec, new String[] {"fechaDesde", "fechaHasta", "tipo", "observaciones",
                        "trabajadorResponsable", "operadorDesde", "phoneMobile"});
                rec.put("recversion", num(rec.get("recversion")) + 1);
            }
        }
        save("accesses");
        return ok();
    }

    private Object deleteAccess(Map<String, Object> body) throws IOException {
        Map<String, Object> rec = byRecid("accesses", num(body.get("recid")));
        if (user(body) == null || rec == null) {
            return ko();
        }
        list(data.get("accesses")).remove(rec);
        save("accesses");
        return ok();
    }

    // ---- files

    private Object file(String fileId, boolean thumbnail) throws IOException {
        Map<String, Object> entry = fileEntry(fileId);
        File content = entry == null ? null : fileContent(entry);
        if (content == null || !content.isFile()) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(content.toPath());
        boolean image = str(entry.get("fileType")).equalsIgnoreCase("jpg");
        if (thumbnail) {
            bytes = image ? thumbnail(bytes) : new byte[0];
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("fileid", str(entry.get("fileid")));
        out.put("fileType", entry.get("fileType"));
        out.put("fileName", entry.get("fileName"));
        out.put("fileDescription", entry.get("fileDescription"));
        out.put("base64String", Base64.getEncoder().encodeToString(bytes));
        return out;
    }

    private Map<String, Object> fileEntry(Object fileId) {
        for (Object o : list(data.get("files"))) {
            if (str(map(o).get("fileid")).equals(str(fileId))) {
                return map(o);
            }
        }
        return null;
    }

    private File fileContent(Map<String, Object> entry) {
        return new File(new File(dir, "files"), str(entry.get("fileid")) + "." + str(entry.get("fileType")));
    }

    // A JPEG at most 160 pixels wide or high; the image itself if it cannot be read.
    private static byte[] thumbnail(byte[] bytes) throws IOException {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            return bytes;
        }
        double scale = Math.min(1.0, 160.0 / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    // Stores the base64 content of an upload as a new file; null when there is no content.
    private Map<String, Object> addFile(Map<String, Object> body) throws IOException {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(str(body.get("base64")));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length == 0) {
            return null;
        }
        String type = str(body.get("fileType")).isEmpty() ? "jpg" : str(body.get("fileType"));
        String name = str(body.get("fileName"));
        long max = 0;
        for (Object o : list(data.get("files"))) {
            max = Math.max(max, num(map(o).get("fileid")));
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("fileid", nextId("fileid", max));
        entry.put("fileName", name.endsWith("." + type) ? name : name + "." + type);
        entry.put("fileType", type);
        entry.put("fileDescription", str(body.get("imageDescription")));
        File content = fileContent(entry);
        content.getParentFile().mkdirs();
        Files.write(content.toPath(), bytes);
        list(data.get("files")).add(entry);
        save("files");
        return entry;
    }

    private void deleteFiles(List<String> ids) throws IOException {
        for (String id : ids) {
            Map<String, Object> entry = fileEntry(id);
            if (entry != null) {
                Files.deleteIfExists(fileContent(entry).toPath());
                list(data.get("files")).remove(entry);
            }
        }
        if (!ids.isEmpty()) {
            save("files");
        }
    }

    // Takes the given file ids out of the record's file lists and gives back those it found.
    private static List<String> removeIds(Map<String, Object> rec, Set<String> ids) {
        List<String> removed = new ArrayList<>();
        for (String key : FILE_LISTS) {
            if (rec.get(key) instanceof List) {
                for (Object id : new ArrayList<>(list(rec.get(key)))) {
                    if (ids.contains(str(id))) {
                        list(rec.get(key)).remove(id);
                        removed.add(str(id));
                    }
                }
            }
        }
        return removed;
    }

    private static Object axName(Map<String, Object> stored) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("axName", stored.get("fileName"));
        return out;
    }

    // ---- helpers

    private Map<String, Object> user(Map<String, Object> body) {
        String name = str(body.containsKey("user") ? body.get("user") : body.get("username"));
        String password = str(body.get("password"));
        for (Object o : list(map(data.get("users")).get("usuarios"))) {
            Map<String, Object> u = map(o);
            if (str(u.get("user")).equalsIgnoreCase(name) && str(u.get("password")).equals(password)) {
                return u;
            }
        }
        return null;
    }

    private List<Object> products() {
        return list(map(data.get("products")).get("productos"));
    }

    // A product by its itemid or by its numeric idProductoORC.
    private Map<String, Object> product(Object id) {
        String key = str(id).trim();
        if (key.isEmpty()) {
            return null;
        }
        for (Object o : products()) {
            Map<String, Object> p = map(o);
            if (str(p.get("itemid")).equalsIgnoreCase(key) || str(p.get("idProductoORC")).equals(key)) {
                return p;
            }
        }
        return null;
    }

    private static Map<String, Object> productJson(Map<String, Object> p) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : PRODUCT_KEYS) {
            out.put(key, p.get(key));
        }
        return out;
    }

    private List<Object> records(String collection) {
        return "incidences".equals(collection) ? list(incidences().get("detalles")) : list(data.get(collection));
    }

    private Map<String, Object> byRecid(String collection, long recid) {
        for (Object o : records(collection)) {
            if (num(map(o).get("recid")) == recid) {
                return map(o);
            }
        }
        return null;
    }

    private long nextRecid() throws IOException {
        long max = 0;
        for (String collection : new String[] {"cleanings", "customizations", "reforms", "accesses", "incidences"}) {
            for (Object o : records(collection)) {
                max = Math.max(max, num(map(o).get("recid")));
            }
        }
        return nextId("recid", max);
    }

    // A new id of the given kind, above the highest one in use and above any given out before.
    private long nextId(String kind, long maxInUse) throws IOException {
        long id = Math.max(maxInUse, num(map(data.get("counters")).get(kind))) + 1;
        map(data.get("counters")).put(kind, id);
        save("counters");
        return id;
    }

    private static Set<Long> recids(List<Object> items, String key) {
        Set<Long> out = new HashSet<>();
        for (Object o : items) {
            out.add(num(map(o).get(key)));
        }
        return out;
    }

    private static Set<String> strings(Object values) {
        Set<String> out = new HashSet<>();
        for (Object o : list(values)) {
            out.add(str(o));
        }
        return out;
    }

    private static void copy(Map<String, Object> from, Map<String, Object> to, String[] keys) {
        for (String key : keys) {
            if (from.containsKey(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    private static Map<String, Object> child(Map<String, Object> parent, String key, boolean create) {
        Map<String, Object> c = map(parent.get(key));
        if (c == null && create) {
            c = new LinkedHashMap<>();
            parent.put(key, c);
        }
        return c;
    }

    private void save(String name) throws IOException {
        Files.writeString(new File(dir, name + ".json").toPath(), Json.writePretty(data.get(name)), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> parseBody(String text) {
        try {
            Map<String, Object> body = map(Json.parse(text));
            return body == null ? new LinkedHashMap<>() : body;
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    private static Object ok() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("respuesta", "OK");
        return out;
    }

    private static Object ko() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("respuesta", "KO");
        return out;
    }

    private static String now() {
        return "/Date(" + System.currentTimeMillis() + ")/";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
