// Stand-in for Realm (io.realm.RealmObjectSchema): fields of one class in a migration, and transform over its objects.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final String className;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /**
     * Only records the name; stored objects gain no field, unlike Realm, which adds the column.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, objectSchema);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Object object : Realm.snapshotByName(className)) {
            function.apply(new DynamicRealmObject(object));
        }
        return this;
    }
}
