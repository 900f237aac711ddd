/*
 * Stand-in for the host platform: the in-memory data store, entity name -> pk -> DynamicObject.
 * Loads and queries hand out deep copies; a save stores copies and gives new objects (id 0) and new
 * entry rows their ids from one counter. An entity that the host knows under two numbers
 * (cas_claimannounce and cas_claimcenterbill, cas_recchgbill and cas_recbill_change) is one set of
 * objects, handed out typed as the number asked for. It also reads the runner's data file and prints objects
 * back as JSON.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();
    private static final List<Consumer<DynamicObject>> SAVE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    /** Entities that the host keeps as one under two numbers: number -> the number they are stored under. */
    private static final Map<String, String> SAME = Map.of("cas_claimannounce", "cas_claimcenterbill",
            "cas_recchgbill", "cas_recbill_change");
    /** How deep references are followed when they are resolved (a bill's account's bank's bank). */
    private static final int DEPTH = 3;
    private static final JSONObject METADATA = readMetadata();

    private Store() {
    }

    /** Empties the store and the database (a run's data); types stay. */
    public static synchronized void clear() {
        data = new LinkedHashMap<>();
        Database.reset();
    }

    /**
     * The type of an entity, made on first use with the properties that the stand-in's
     * metadata.json declares for it ("types", as a data file declares them).
     */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            TYPES.put(entity, type);
            declare(type, METADATA.getJSONObject("types").getJSONObject(entity));
        }
        return type;
    }

    /**
     * Declares entities' properties without storing a bill, as the host's metadata knows them:
     * {"entity": {"property": sample, ...}}. A sample is a value as in a bill: [] or [{row's
     * properties}] an entry, {"entity": "base entity"} a reference to that entity, else a field.
     */
    public static synchronized void declare(JSONObject types) {
        if (types != null) {
            types.keySet().forEach(entity -> declare(type(entity), types.getJSONObject(entity)));
        }
    }

    private static void declare(DynamicObjectType type, JSONObject properties) {
        if (properties == null) {
            return;
        }
        for (String name : properties.keySet()) {
            Object sample = properties.get(name);
            if (sample instanceof JSONArray) {
                DynamicObjectType rowType = type.entryType(name);
                declare(rowType, ((JSONArray) sample).isEmpty() ? null : ((JSONArray) sample).getJSONObject(0));
            } else if (sample instanceof JSONObject) {
                type.getProperties().removeIf(known -> known.getName().equalsIgnoreCase(name));
                type.getProperties().add(new BasedataProp(name, type(((JSONObject) sample).getString("entity"))));
            } else {
                type.observe(name, fromJsonValue(type, name, sample));
            }
        }
    }

    /** The target entity of a push operation ("entity.operation") that the host's metadata knows, or null. */
    public static String pushTarget(String entity, String operationKey) {
        return METADATA.getJSONObject("pushes").getString(entity + "." + operationKey);
    }

    private static JSONObject readMetadata() {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("metadata.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json can't be read", e);
        }
    }

    /** The type that a reference property points to: its base entity, else the entity named as the property. */
    public static DynamicObjectType referenceType(DynamicObjectType owner, String name) {
        IDataEntityProperty property = owner.findProperty(name);
        return property instanceof BasedataProp && ((BasedataProp) property).getComplexType() != null
                ? ((BasedataProp) property).getComplexType() : type(name);
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** A pk as the store keys it: numbers and numeric text as Long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    /** The number under which the entity's objects are stored (one entity may have two numbers). */
    public static String storedAs(String entity) {
        return SAME.getOrDefault(entity, entity);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return data.computeIfAbsent(storedAs(entity), k -> new LinkedHashMap<>());
    }

    private static Map<Object, DynamicObject> rows(String entity) {
        return data.getOrDefault(storedAs(entity), Collections.emptyMap());
    }

    public static synchronized boolean hasEntity(String entity) {
        return data.containsKey(storedAs(entity));
    }

    /** A copy of the stored object, with its references resolved, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject obj = rows(entity).get(key(pk));
        return obj == null ? null : resolve(copy(obj, entity), DEPTH);
    }

    /** Copies of the stored objects, references resolved, that meet every filter, in store order. */
    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : rows(entity).values()) {
            DynamicObject copy = resolve(copy(obj, entity), DEPTH);
            if (QFilter.testAll(copy, filters)) {
                found.add(copy);
            }
        }
        return found;
    }

    /**
     * Fills each reference (to the depth given) with the properties of the stored object of its
     * base entity (the type's name) that has its id, or, without an id, its number.
     */
    private static DynamicObject resolve(DynamicObject obj, int depth) {
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> resolve(row, depth));
            } else if (value instanceof DynamicObject && depth > 0) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject stored = stored(ref);
                if (stored != null) {
                    stored.values().forEach((name, storedValue) -> ref.values().put(name, copyValue(storedValue, ref)));
                }
                resolve(ref, depth - 1);
            }
        }
        return obj;
    }

    private static DynamicObject stored(DynamicObject ref) {
        Map<Object, DynamicObject> stored = rows(ref.getDataEntityType().getName());
        Object id = key(ref.getPkValue());
        if (!Long.valueOf(0L).equals(id)) {
            return stored.get(id);
        }
        Object number = ref.values().get("number");
        return number == null ? null
                : stored.values().stream().filter(obj -> number.equals(obj.values().get("number"))).findFirst().orElse(null);
    }

    /** Stores copies; objects and entry rows without an id get one (set on the given objects too). */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            obj.getDataEntityState().setFromDatabase(true);
            table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), copy(obj));
            for (Consumer<DynamicObject> listener : SAVE_LISTENERS) {
                listener.accept(obj);
            }
        }
    }

    /** Stand-in internal: a listener called with each object saved, once it has its id. */
    public static void addSaveListener(Consumer<DynamicObject> listener) {
        if (!SAVE_LISTENERS.contains(listener)) {
            SAVE_LISTENERS.add(listener);
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return rows(entity).remove(key(pk)) != null;
    }

    /** Gives the object and its entry rows without an id one (the host does so when an operation starts). */
    public static void assignIds(DynamicObject obj) {
        if (Store.key(obj.getPkValue()) instanceof Long && (Long) Store.key(obj.getPkValue()) == 0L) {
            obj.set("id", nextId());
        }
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** The whole store as it is now, to be put back by restore. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> entry : data.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> row : entry.getValue().entrySet()) {
                rows.put(row.getKey(), copy(row.getValue()));
            }
            copy.put(entry.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        data = snapshot;
    }

    /** A deep copy: entry rows and references are copied too. */
    public static DynamicObject copy(DynamicObject obj) {
        return copy(obj, null);
    }

    /** A deep copy typed as the entity asked for (the same as the object's, or its other number). */
    private static DynamicObject copy(DynamicObject obj, String entity) {
        DynamicObject copy = new DynamicObject(entity == null || entity.equals(obj.getDataEntityType().getName())
                ? obj.getDataEntityType() : type(entity));
        copy.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
        for (Map.Entry<String, Object> entry : obj.values().entrySet()) {
            copy.values().put(entry.getKey(), copyValue(entry.getValue(), copy));
        }
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value);
        }
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue copy = new OrmLocaleValue();
            copy.putAll((OrmLocaleValue) value);
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // ---- JSON in and out ----

    /** Loads {"entity": [bill, ...], ...} into the store. */
    public static synchronized void load(JSONObject store) {
        if (store == null) {
            return;
        }
        for (String entity : store.keySet()) {
            JSONArray bills = store.getJSONArray(entity);
            table(entity);
            for (int i = 0; i < bills.size(); i++) {
                save(build(type(entity), bills.getJSONObject(i)));
            }
        }
    }

    /**
     * A bill from its JSON properties, its references resolved; objects are references (to the
     * property's base entity, else an entity named as the property), arrays are entries.
     */
    public static synchronized DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        return resolve(build(type, json), DEPTH);
    }

    private static DynamicObject build(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            obj.set(entry.getKey(), fromJsonValue(type, entry.getKey(), entry.getValue()));
        }
        return obj;
    }

    private static Object fromJsonValue(DynamicObjectType owner, String name, Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            DynamicObjectType rowType = owner.entryType(name);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
            for (int i = 0; i < array.size(); i++) {
                rows.add(build(rowType, array.getJSONObject(i)));
            }
            return rows;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (!json.isEmpty() && json.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
                OrmLocaleValue locale = new OrmLocaleValue();
                json.forEach((k, v) -> locale.put(k, v == null ? null : v.toString()));
                return locale;
            }
            return build(referenceType(owner, name), json);
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    /** Every stored object as JSON, entity by entity. */
    public static synchronized JSONObject toJson() {
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Map<Object, DynamicObject>> entry : data.entrySet()) {
            JSONArray bills = new JSONArray();
            for (DynamicObject obj : entry.getValue().values()) {
                bills.add(toJson(obj));
            }
            out.put(entry.getKey(), bills);
        }
        return out;
    }

    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> entry : ((DynamicObject) value).values().entrySet()) {
                json.put(entry.getKey(), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value;
    }
}
