/*
 * Resolves ::name:: references in already populated models by walking their PListField fields,
 * recursing into nested models, lists and maps, and rewriting matching String values in place.
 * resolveKey first checks a cache holding overrides and earlier answers. It then asks the theme,
 * the constants and Android string resources in that order, caching the first non-null answer.
 */
package com.prinorix.manager.configuration.plist;

import android.content.Context;

import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.FieldReferenceSource;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.function.Function;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

class ReflectiveReferenceResolverImpl implements ReflectiveReferenceResolver {
	/**
	 * Holds overrides and cached answers; an entry here takes precedence over every provider.
	 */
	private final Map<String, String> resolvedKeys = new HashMap<>();
	private final List<Function<String, String>> providers = new ArrayList<>();
	private final Context context;
	private final Optional<Theme> theme;
	private final Optional<Constants> constants;

	ReflectiveReferenceResolverImpl(Optional<Theme> theme, Optional<Constants> constants, Context context) {
		this.theme = theme;
		this.constants = constants;
		this.context = context;
		providers.add(key -> resolveReferenceFromModel(this.theme, key));
		providers.add(key -> resolveReferenceFromModel(this.constants, key));
		providers.add(this::resolveStringReference);
	}

	public void registerOverride(String key, Object value) {
		// Stored as text, so an override of 120 resolves as "120" and a null value becomes "null".
		resolvedKeys.put(key, String.valueOf(value));
	}

	@Override public void resolveFieldReferencesForObject(PListObjectModel obj) {
		for (Field f : PListLoader.getAnnotatedFields(obj)) {
			try {
				f.setAccessible(true);
				Object value = f.get(obj);
				// Null fields have nothing to resolve.
				if (value == null) continue;

				// A value that is itself a model is walked recursively before any composite or
				// plain handling.
				if (value instanceof PListObjectModel)
					resolveFieldReferencesForObject((PListObjectModel) value);
				else if (PListLoader.isCompositeField(f))
					processCompositeField(f, value);
				else
					processField(obj, f, value);
			} catch (IllegalAccessException e) {
				Timber.e(e);
			}
		}
	}

	private void processCompositeField(Field f, Object value) {
		PListField field = f.getAnnotation(PListField.class);
		if (field.listOf() != PListField.EMPTY_CLASS) processListField(value, field.listOf());
		else processMapField(value, field.mapOf());
	}

	@SuppressWarnings("unchecked")
	private void processMapField(Object value, Class<?> c) {
		Map<String, Object> map = (Map<String, Object>) value;
		// Only String-valued maps are rewritten, through setValue on each entry, so the map must
		// allow it; null values fail isReferenceKey and are skipped.
		if (c == String.class)
			StreamSupport.stream(map.entrySet())
					.filter(e -> PListLoader.isReferenceKey((String) e.getValue()))
					.forEach(e -> e.setValue(resolveKey(PListLoader.getReferencedKeyName((String) e.getValue()))));
		else if (PListObjectModel.class.isAssignableFrom(c))
			for (PListObjectModel model : ((Map<String, PListObjectModel>) (Map<String, ?>) map).values())
				resolveFieldReferencesForObject(model);
	}

	@SuppressWarnings("unchecked")
	private void processListField(Object value, Class<?> c) {
		List<Object> list = (List<Object>) value;
		for (int i = 0; i < list.size(); i++) {
			// A reference in a String list is replaced at the same index.
			if (c == String.class && PListLoader.isReferenceKey((String) list.get(i))) list.set(i, resolveKey(PListLoader.getReferencedKeyName((String) list.get(i))));
			else if (PListObjectModel.class.isAssignableFrom(c))
				StreamSupport.stream(list)
						.map(PListObjectModel.class::cast)
						.forEach(this::resolveFieldReferencesForObject);
		}
	}

	private void processField(Object obj, Field f, Object value) throws IllegalAccessException {
		// Non-String values and strings without markers are left unchanged.
		if (value instanceof String && PListLoader.isReferenceKey(value.toString()))
			f.set(obj, resolveKey(PListLoader.getReferencedKeyName(value.toString())));
	}

	@Override public String resolveKey(String key) {
		if (resolvedKeys.containsKey(key)) return resolvedKeys.get(key);
		for (Function<String, String> provider : providers) {
			String resolvedKey = provider.apply(key);
			if (resolvedKey != null) {
				resolvedKeys.put(key, resolvedKey);
				return resolvedKey;
			}
		}
		// Unresolved keys come back as the bare name and are not cached, so later calls ask the
		// providers again.
		return key;
	}

	private String resolveReferenceFromModel(Optional<? extends FieldReferenceSource> model, String key) {
		// An empty Optional or a null answer yields null, letting resolveKey try the next
		// provider.
		return (String) model.map(m -> m.resolveReference(key)).orElse(null);
	}

	private String resolveStringReference(String key) {
		int resId = Utils.getStringResId(context, key);
		// A resource id of 0 is treated as no such string.
		return resId != 0 ? context.getString(resId) : null;
	}
}
