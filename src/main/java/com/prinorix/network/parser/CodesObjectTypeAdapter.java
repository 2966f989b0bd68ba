/*
 * Reads and writes polymorphic objects by picking a concrete model class from the JSON "type"
 * field and passing the tree to a delegate adapter from the factory. That delegate comes after the
 * factory in Gson's chain, so it does not recurse into this adapter. Cue objects are split again
 * by "cue_type" into loops and plain cues. Notification objects have the "user" field removed from
 * each package entry before delegation. Writing picks the delegate from the object's own type.
 */
package com.prinorix.network.parser;

import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.cues.Cue;
import com.prinorix.entity.cues.Loop;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class CodesObjectTypeAdapter extends TypeAdapter<CODESObject> {

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_CUE_TYPE = "cue_type";

    /**
     * Supplies delegate adapters and must have run create first, since that is where it records
     * the Gson instance.
     */
    private final CodesObjectTypeAdapterFactory adapterFactory;

    CodesObjectTypeAdapter(CodesObjectTypeAdapterFactory factory) {
        this.adapterFactory = factory;
    }

    @Override
    public void write(JsonWriter jsonWriter, CODESObject codesObject) throws IOException {
        if (codesObject != null) {
            //noinspection unchecked
            Class<CODESObject> modelClass = (Class<CODESObject>) codesObject.getType().getModelClass();
            // The delegate is chosen by the runtime model class, so the subclass's fields are
            // written, not only those of the declared type.
            adapterFactory.getDelegateAdapter(TypeToken.get(modelClass)).write(jsonWriter, codesObject);
        } else {
            jsonWriter.nullValue();
        }
    }

    @Override
    public CODESObject read(JsonReader jsonReader) throws IOException {
        JsonParser parser = new JsonParser();
        // The whole value is parsed into a tree first, because the type field must be read before
        // the model class is known, and the same tree is then given to the delegate.
        JsonElement objectElement = parser.parse(jsonReader);
        if (objectElement.isJsonNull()) {
            return null;
        }
        JsonElement jsonTypeName = objectElement.getAsJsonObject().get(PARAM_TYPE);
        // A JSON value that is not an object fails earlier, in getAsJsonObject, with an
        // IllegalStateException.
        if (jsonTypeName == null) {
            throw new IllegalArgumentException("tried to parse an object that doesn't have a type");
        }
        String typeName = jsonTypeName.getAsString();
        Class<? extends CODESObject> modelClass = getObjectClass(objectElement, typeName);
        if (modelClass != null) {
            checkNotification(objectElement);
            // The tree already seen by checkNotification is the one converted, so any removed user
            // fields are absent from the result.
            return adapterFactory.getDelegateAdapter(TypeToken.get(modelClass)).fromJsonTree(objectElement);
        }
        throw new IllegalArgumentException("encountered unknown CodesObject type: " + typeName);
    }

    private Class<? extends CODESObject> getObjectClass(JsonElement element, String typeName) {
        Class<? extends CODESObject> modelClass;
        if ("cue".equals(typeName)) {
            JsonElement cueTypeElement = element.getAsJsonObject().get(PARAM_CUE_TYPE);
            if (cueTypeElement == null) {
                throw new IllegalArgumentException("tried to parse a cue object that doesn't have a cue_type");
            }
            // Only the exact cue_type "loop" gives Loop, and any other value gives Cue.
            modelClass = "loop".equals(cueTypeElement.getAsString()) ? Loop.class : Cue.class;
        } else {
            // A null result here makes read throw the unknown-type error.
            modelClass = ObjectType.findModelClassByTypename(typeName);
        }
        return modelClass;
    }

    private void checkNotification(JsonElement element) {
        if (!element.isJsonObject()) {
            return;
        }
        JsonElement typeElement = element.getAsJsonObject().get(PARAM_TYPE);
        if (typeElement == null) {
            return;
        }
        if ("notification".equals(typeElement.getAsString())) {
            removeUserFieldFromNotification(element);
        }
    }

    private void removeUserFieldFromNotification(JsonElement element) {
        JsonElement packagesElement = element.getAsJsonObject().get("packages");
        if (packagesElement == null) {
            return;
        }
        if (!packagesElement.isJsonArray()) {
            return;
        }
        JsonArray packagesArray = packagesElement.getAsJsonArray();
        for (int i = 0; i < packagesArray.size(); i++) {
            JsonElement packageElement = packagesArray.get(i);
            if (packageElement == null || !packageElement.isJsonObject()) {
                continue;
            }
            // Mutates the tree in place, and entries that are not objects are left as they are.
            packageElement.getAsJsonObject().remove("user");
        }
    }
}
