package com.pelvovik.mobile.common;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves out the fields declared in modelClass (ActiveAndroid's Model internals) and, when
 * className is set, those declared in that class.
 */
public class ActiveAndroidStrategy implements ExclusionStrategy {
	private final String className;
	private final Class<?> modelClass;

	public ActiveAndroidStrategy(String className, Class<?> modelClass) {
		this.className = className;
		this.modelClass = modelClass;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		Class<?> c = f.getDeclaringClass();
		return c.equals(modelClass) || c.getName().equals(className);
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
