// Stand-in for Realm (io.realm.Realm): an in-memory object store, because Realm's native library cannot load on the JVM.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One store per process, shared by every instance: objects are kept by class, in insertion order.
 * It lives as long as the process: {@link #init} (called once by the Application) starts it empty.
 * Writes run one at a time inside executeTransaction; a transaction that throws is rolled back.
 * After each commit every RealmResults with change listeners re-runs its query and notifies them,
 * on the looper thread that registered them.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Object>> store = new LinkedHashMap<>();
    private static volatile long version;
    private static final List<RealmResults<?>> observed = new ArrayList<>();
    private static RealmConfiguration defaultConfiguration;

    private boolean closed;

    private Realm() {
    }

    /**
     * Empties the store and its listeners, unlike Realm's init, which keeps data already saved.
     */
    public static void init(Context context) {
        synchronized (LOCK) {
            store.clear();
            observed.clear();
            version++;
        }
    }

    /**
     * Kept but never read here: getDefaultInstance ignores it, unlike Realm, which opens the store
     * it describes and migrates it.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        synchronized (LOCK) {
            defaultConfiguration = configuration;
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            return new Realm();
        }
    }

    /**
     * No thread check here, unlike Realm, which throws when an instance is used off its opening
     * thread.
     */
    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /** Ends this instance: its later queries and transactions throw. The store and other instances stay. */
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        List<RealmResults<?>> toNotify;
        synchronized (LOCK) {
            Map<Class<?>, List<Object>> backup = new HashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : store.entrySet()) {
                backup.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                store.clear();
                store.putAll(backup);
                throw e;
            }
            version++;
            toNotify = new ArrayList<>(observed);
        }
        for (RealmResults<?> results : toNotify) {
            notifyOnItsThread(results);
        }
    }

    /**
     * Writes even outside executeTransaction and returns the object passed in, unlike Realm, which
     * throws there and returns a managed copy.
     */
    public <E> E copyToRealm(E object) {
        synchronized (LOCK) {
            Field key = primaryKeyField(object.getClass(), true);
            if (key != null && indexOfKey(object.getClass(), key, readField(key, object)) >= 0) {
                throw new IllegalArgumentException("Primary key value already exists: " + readField(key, object));
            }
            objects(object.getClass()).add(object);
            return object;
        }
    }

    /** Inserts each object, or replaces the stored one with the same primary key (the @PrimaryKey field, else `id`). */
    public <E> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> copied = new ArrayList<>();
        synchronized (LOCK) {
            for (E object : objects) {
                // The `id` fallback is this stub's own; Realm takes only a @PrimaryKey field.
                Field key = primaryKeyField(object.getClass(), false);
                if (key == null) {
                    throw new IllegalArgumentException(object.getClass().getName() + " has no primary key");
                }
                int index = indexOfKey(object.getClass(), key, readField(key, object));
                if (index >= 0) {
                    objects(object.getClass()).set(index, object);
                } else {
                    objects(object.getClass()).add(object);
                }
                copied.add(object);
            }
        }
        return copied;
    }

    public <E> E createObject(Class<E> clazz, Object primaryKeyValue) {
        synchronized (LOCK) {
            Field key = primaryKeyField(clazz, true);
            if (key == null) throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey");
            if (indexOfKey(clazz, key, primaryKeyValue) >= 0) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            try {
                E object = clazz.getDeclaredConstructor().newInstance();
                key.set(object, primaryKeyValue);
                objects(clazz).add(object);
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Needs no transaction here and leaves the version as is, so live results keep old rows until
     * a commit; Realm throws outside a transaction.
     */
    public void deleteAll() {
        synchronized (LOCK) {
            store.clear();
        }
    }

    // ---- store access for RealmQuery / RealmResults / DynamicRealm ----

    static long version() {
        return version;
    }

    @SuppressWarnings("unchecked")
    static <E> List<E> snapshot(Class<E> clazz) {
        synchronized (LOCK) {
            List<Object> list = store.get(clazz);
            return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) list);
        }
    }

    static List<Object> snapshotByName(String simpleName) {
        List<Object> result = new ArrayList<>();
        synchronized (LOCK) {
            for (Map.Entry<Class<?>, List<Object>> e : store.entrySet()) {
                if (e.getKey().getSimpleName().equals(simpleName)) result.addAll(e.getValue());
            }
        }
        return result;
    }

    static void observe(RealmResults<?> results, boolean on) {
        synchronized (LOCK) {
            observed.remove(results);
            if (on) observed.add(results);
        }
    }

    private static void notifyOnItsThread(final RealmResults<?> results) {
        Looper looper = results.looper;
        if (looper == null || looper == Looper.myLooper()) {
            results.notifyListeners();
        } else {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    results.notifyListeners();
                }
            });
        }
    }

    private static List<Object> objects(Class<?> clazz) {
        List<Object> list = store.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            store.put(clazz, list);
        }
        return list;
    }

    private static int indexOfKey(Class<?> clazz, Field key, Object value) {
        List<Object> list = store.get(clazz);
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            Object v = readField(key, list.get(i));
            if (v == null ? value == null : v.equals(value)) return i;
        }
        return -1;
    }

    /** The @PrimaryKey field; unless annotatedOnly, a field named `id` stands in for it. */
    private static Field primaryKeyField(Class<?> clazz, boolean annotatedOnly) {
        Field id = null;
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
                if (id == null && f.getName().equals("id")) id = f;
            }
        }
        if (annotatedOnly || id == null) return null;
        id.setAccessible(true);
        return id;
    }

    private static Object readField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
