/*
 * Populates objects from PList dictionaries by reflection: loadObjectFromDict walks the object's
 * declared fields annotated with PListField, and processField sends each one to list or map
 * handling, to a nested PListObjectModel, or to a plain value converted by a handler from
 * TYPE_HANDLERS. String values of the form ::name:: are references, replaced by asking the
 * registered KeyReferenceResolvers in the order they were added. Resolvers therefore have to be
 * added with addReferenceResolver before loading. Nested models, list elements and map entries are
 * loaded recursively with the same resolvers.
 */
package com.prinorix.manager.configuration.plist;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;

import timber.log.Timber;

public final class PListLoader {
	/**
	 * Marks both ends of a reference, so "::title::" refers to key "title".
	 */
	private static final String REFERENCE_KEY_PREFIX = "::";

	/**
	 * Converters keyed by exact class; a field declared as a primitive such as int does not match
	 * Integer.class, so findTypeHandler rejects it.
	 */
	private static final Map<Class<?>, TypeHandler<?>> TYPE_HANDLERS = new HashMap<>();

	static {
		TYPE_HANDLERS.put(String.class, new TypeHandler<String>() {
			@Override String convertNSObject(NSObject obj) {
				return String.valueOf(obj);
			}
		});
		TYPE_HANDLERS.put(Boolean.class, new TypeHandler<Boolean>() {
			@Override Boolean convertNSObject(NSObject obj) {
				// Casts to NSNumber, so a Boolean field fed a string value fails with
				// ClassCastException, which loadField reports as a wrong type.
				return ((NSNumber) obj).boolValue();
			}
		});
		TYPE_HANDLERS.put(Integer.class, new TypeHandler<Integer>() {
			@Override Integer convertNSObject(NSObject obj) {
				return ((NSNumber) obj).intValue();
			}
		});
		TYPE_HANDLERS.put(Float.class, new TypeHandler<Float>() {
			@Override Float convertNSObject(NSObject obj) {
				return ((NSNumber) obj).floatValue();
			}
		});
		TYPE_HANDLERS.put(HashMap.class, new TypeHandler<HashMap>() {
			@Override HashMap convertNSObject(NSObject obj) {
				// The PList value must convert to a HashMap or the cast fails.
				return (HashMap) obj.toJavaObject();
			}
		});
	}

	/**
	 * Returns the fields that were annotated with the PListField annotation as a map where the key is the PList key name and the value is the field's value.
	 * @param obj The object to process its annotated fields
	 * @return A Map of PList Key - Field Value entries
	 */
	public static Map<String, Object> getAnnotatedFieldsMap(Object obj) {
		// Keyed by annotation value, so two fields sharing a key leave only one of them in the
		// map; fields that cannot be read are logged and left out.
		Map<String, Object> map = new HashMap<>();
		for (Field field : getAnnotatedFields(obj))
			try {
				field.setAccessible(true);
				map.put(field.getAnnotation(PListField.class).value(),
						field.get(obj));
			} catch (IllegalAccessException e) {
				Timber.e(e);
			}
		return map;
	}

	/**
	 * Fetches all the fields that have the PListField annotation in the given object.
	 * @param obj The object to process its annotated fields
	 * @return A list of annotated fields
	 */
	public static List<Field> getAnnotatedFields(Object obj) {
		// getDeclaredFields covers only the runtime class itself, not fields inherited from
		// superclasses.
		return RefStreams.of(obj.getClass().getDeclaredFields()).filter(field -> field.isAnnotationPresent(PListField.class))
                .collect(Collectors.toList());
	}



	/**
	 * Queried in the order added; the first resolver that does not throw supplies the value.
	 */
	private final List<KeyReferenceResolver> resolvers = new ArrayList<>();

	public interface KeyReferenceResolver {
		NSObject resolveReference(String key) throws UnresolvedReferenceException;
	}

	/**
	 * Handlers are used to map NSObject instances into their Java primitives.
	 * @param <T> The primitive type to be returned
	 */
	private static abstract class TypeHandler<T> {
		/**
		 * @param obj The NSObject instance to be converted
		 * @return The primitive value for the given NSObject instance
		 */
		abstract T convertNSObject(NSObject obj);

		/**
		 * Merges a newly converted value with the field's current value.
		 * @param newObj The newly converted value
		 * @param origObj The field's current value
		 * @return The value to be set for the current field
		 */
		T mergeWithPreviousValue(T newObj, T origObj) {
			// The default replaces the old value; no handler in TYPE_HANDLERS overrides it.
			return newObj;
		}
	}

	public void addReferenceResolver(KeyReferenceResolver r) {
		resolvers.add(r);
	}

	/**
	 * Iterates the fields of the given object, checks for the PListField annotation and populates them
	 * @param obj The object to be populated from the PList dictionary
	 * @param dict The dictionary containing the data to be set into the object
	 */
	public void loadObjectFromDict(Object obj, NSDictionary dict) {
		// A null dict leaves the object untouched instead of failing.
		if (dict == null) {
			Timber.w("tried to load " + obj.getClass().getName() + " from null dict");
			return;
		}
		for (Field f : obj.getClass().getDeclaredFields())
			if (f.isAnnotationPresent(PListField.class))
				try {
					processField(obj, dict, f);
				} catch (InstantiationException | IllegalAccessException e) {
					// Reflection failures while creating or setting values abort the whole load as
					// an unchecked exception.
					throw new IllegalArgumentException("plist loading failed", e);
				}
	}

	private void processField(Object obj, NSDictionary dict, Field field) throws InstantiationException, IllegalAccessException {
		field.setAccessible(true);
		// The composite check comes first, so a field whose annotation sets listOf or mapOf is
		// never treated as a submodel or plain value.
		if (isCompositeField(field))
			loadCompositeField(obj, field, dict);
		else if (isSubmodel(field.getType()))
			loadSubmodel(field, obj, dict);
		else
			loadField(obj, field, dict);
	}

	private void loadCompositeField(Object obj, Field f, NSDictionary dict) throws InstantiationException, IllegalAccessException {
		// listOf wins when both listOf and mapOf are set.
		if (f.getAnnotation(PListField.class).listOf() != PListField.EMPTY_CLASS)
			loadListField(obj, f, dict);
		else
			loadMapField(obj, f, dict);
	}

	private void loadMapField(Object obj, Field f, NSDictionary dict) throws IllegalAccessException, InstantiationException {
		PListField field = f.getAnnotation(PListField.class);
		Class<?> mapOf = field.mapOf();
		NSDictionary mapDict = (NSDictionary) dict.get(field.value());
		// An absent key leaves the current map as it is.
		if (mapDict == null) return;

		Map<String, Object> replacementMap = isSubmodel(mapOf)
				? fillMapOfObjects(mapOf, mapDict)
				: fillMapOfValues(mapOf, mapDict);

		Map<String, Object> previousValue = (Map<String, Object>) f.get(obj);
		// Merges into an existing map: PList entries overwrite same-named ones and other entries
		// stay, e.g. existing {a:1, b:2} with PList {b:5} becomes {a:1, b:5}.
		if (previousValue != null) previousValue.putAll(replacementMap);
		else f.set(obj, replacementMap);
	}

	private Map<String, Object> fillMapOfObjects(Class<?> mapOfClass, NSDictionary mapDict) throws IllegalAccessException, InstantiationException {
		Map<String, Object> replacementMap = new HashMap<>();
		for (Map.Entry<String, NSObject> entry : mapDict.entrySet()) {
			// Each entry value must be a dictionary and mapOfClass needs an accessible no-argument
			// constructor; these entries are not checked for references.
			Object element = mapOfClass.newInstance();
			loadObjectFromDict(element, (NSDictionary) entry.getValue());
			replacementMap.put(entry.getKey(), element);
		}
		return replacementMap;
	}

	private Map<String, Object> fillMapOfValues(Class<?> c, NSDictionary mapDict) {
		Map<String, Object> replacementMap = new HashMap<>();
		// The element class must be one of the TYPE_HANDLERS keys, since the handler is used
		// without a null check.
		PListLoader.TypeHandler<?> handler = PListLoader.TYPE_HANDLERS.get(c);
		for (Map.Entry<String, NSObject> entry : mapDict.entrySet()) {
			NSObject value = resolveRawValue(entry.getValue());
			// Null values are dropped rather than stored.
			if (value == null) continue;
			replacementMap.put(entry.getKey(), handler.convertNSObject(value));
		}
		return replacementMap;
	}

	private void loadListField(Object obj, Field f, NSDictionary dict) throws IllegalAccessException, InstantiationException {
		PListField field = f.getAnnotation(PListField.class);
		Class<?> listOf = field.listOf();
		NSArray listArray = (NSArray) dict.get(field.value());
		if (listArray == null) return;
		NSObject[] objets = listArray.getArray();
		// Unlike maps, lists replace the field's previous value entirely.
		f.set(obj, isSubmodel(listOf) ? fillListOfObjects(listOf, objets) : fillListOfValues(listOf, objets));
	}

	private List<Object> fillListOfValues(Class<?> listOf, NSObject[] objets) {
		List<Object> replacementList = new ArrayList<>();
		TypeHandler<?> handler = TYPE_HANDLERS.get(listOf);
		for (NSObject objet : objets) {
			NSObject value = resolveRawValue(objet);
			if (value == null) continue;
			replacementList.add(handler.convertNSObject(value));
		}
		return replacementList;
	}

	private List<Object> fillListOfObjects(Class<?> listOf, NSObject[] objets) throws InstantiationException, IllegalAccessException {
		List<Object> replacementList = new ArrayList<>();
		for (NSObject objet : objets) {
			// A fresh instance is created per element, and each element must be a dictionary.
			Object element = listOf.newInstance();
			loadObjectFromDict(element, (NSDictionary) objet);
			replacementList.add(element);
		}
		return replacementList;
	}

	public static boolean isCompositeField(Field f) {
		try {
			PListField field = f.getAnnotation(PListField.class);
			// The field must carry PListField; the result is false after a logged warning if
			// reading it throws IncompatibleClassChangeError.
			return field.mapOf() != PListField.EMPTY_CLASS || field.listOf() != PListField.EMPTY_CLASS;
		} catch (IncompatibleClassChangeError e) {
			Timber.w("Is Composite Field Error");
		}
		return false;
	}

	private void loadSubmodel(Field field, Object parent, NSDictionary dict) throws IllegalAccessException, InstantiationException {
		NSDictionary subDict = (NSDictionary) dict.get(getPListKeyNameFromAnnotation(field));
		if (subDict == null) return;
		// An existing instance is reused, so values it already holds survive for keys missing from
		// subDict; only a null field gets a new instance.
		Object submodel = field.get(parent);
		if (submodel == null) {
			submodel = field.getType().newInstance();
			field.set(parent, submodel);
		}
		loadObjectFromDict(submodel, subDict);
	}

	private static boolean isSubmodel(Class<?> fieldType) {
		return PListObjectModel.class.isAssignableFrom(fieldType);
	}

	private void loadField(Object obj, Field f, NSDictionary dict) {
		PListField field = f.getAnnotation(PListField.class);
		String key = field.value();
		// Looked up before checking the key, so an unsupported field type throws even when the
		// PList lacks the key.
		TypeHandler handler = findTypeHandler(f);
		NSObject val = resolveRawValue(dict.get(key));
		if (val != null)
			try {
				// The old field value is passed to the handler so it can merge.
				f.set(obj, handler.mergeWithPreviousValue(handler.convertNSObject(val), f.get(obj)));
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("field " + f.getName() + " is inaccessible");
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("field " + f.getName() + " has wrong type");
			}
	}

	private NSObject resolveRawValue(NSObject objet) {
		if (objet == null) return null;
		String value = objet.toString();
		// Non-reference values pass through as they are; references are replaced by the resolvers'
		// answer.
		return isReferenceKey(value) ? queryReferenceResolvers(getReferencedKeyName(value)) : objet;
	}

	public static String getReferencedKeyName(String key) {
		// Strips two characters from each end, so "::title::" gives "title"; callers check
		// isReferenceKey first.
		return key.substring(2, key.length() - 2);
	}

	private NSObject queryReferenceResolvers(String key) {
		for (KeyReferenceResolver resolver : resolvers) {
			try {
				return resolver.resolveReference(key);
			} catch (UnresolvedReferenceException ignore) {}
		}
		// When no resolver knows the key, the bare name becomes the value, so "::title::" loads as
		// "title"; with no resolvers registered this is always the outcome.
		return NSObject.wrap(key);
	}

	public static boolean isReferenceKey(String key) {
		// Length over 4 requires at least one character between the markers, so "::::" is not a
		// reference while "::a::" is.
		return key != null && key.length() > 4 && key.startsWith(REFERENCE_KEY_PREFIX) && key.endsWith(REFERENCE_KEY_PREFIX);
	}

	private static String getPListKeyNameFromAnnotation(Field f) {
		return f.getAnnotation(PListField.class).value();
	}

	private static TypeHandler findTypeHandler(Field f) {
		TypeHandler handler = TYPE_HANDLERS.get(f.getType());
		if (handler == null)
			throw new IllegalArgumentException("no handlers found for type " + f.getType().getSimpleName() + " at field " + f.getName());
		return handler;
	}

	public static DictReferenceResolver newDictReferenceResolver(NSDictionary... dict) {
		return new DictReferenceResolver(dict);
	}

	public static KeyReferenceResolver newStringReferenceResolver(Context context) {
		return new StringReferenceResolver(context);
	}
}
