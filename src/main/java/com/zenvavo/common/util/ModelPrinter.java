/*
 * Turns objects into text of the form "Name [a=1, b=x]" by reflection. It reads each declared
 * instance field of the object's class, and of its superclasses up to a boundary class, then hands
 * parallel name and value arrays to printCustomObject for formatting. Reflection failures produce
 * an empty string.
 */
package com.zenvavo.common.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModelPrinter {

	public static String printCompleteObject(Object o){
		// With a null boundary and no exclusions, the output holds every instance field declared
		// in the object's own class.
		return printLimitedObject(o, new String[] {}, null);
	}
	/**
	 * This is a generic logging tool for logging all parameters of classes
	 * The printing boundary is done by identifying the boundary class where to stop printing.
	 * Without a boundary only the fields of the object's own class are printed.
	 * Static fields and the excluded field names are skipped.
	 */
	public static String printLimitedObject(Object o, String[] excludedFields, String printingBoundary) {
		//Collect fieldCollectionParameters
		try {
			ArrayList<String> excluded = Lists.newArrayList(excludedFields);
			List<String> parameter = Lists.newArrayList();
			List<Object> values  = Lists.newArrayList();
			// The printed name comes from the runtime class, even when superclass fields are
			// included.
			Class<?> currentClass = o.getClass();
			String simpleName = currentClass.getSimpleName();
			while  (currentClass != null )  {     
				Field[] fields = currentClass.getDeclaredFields();
				extractFields(o, excluded, fields, parameter, values);
				// The boundary is matched by simple name, and its own fields are added before the
				// loop stops. If no class matches, the walk continues until getSuperclass returns
				// null.
				if(printingBoundary == null || currentClass.getSimpleName().equals(printingBoundary)){
					break;
				}
				currentClass = currentClass.getSuperclass(); 
			}
			String[] parameterArray = parameter.toArray(new String[parameter.size()]);
			Object[] valueArray = values.toArray(new Object[values.size()]);
			// Subclass fields come first in the output, followed by each superclass's fields in
			// turn.
			return printCustomObject(simpleName, parameterArray, valueArray);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return "";
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return "";
		}    
	}

	private static void extractFields(Object o,
			ArrayList<String> excluded, Field[] fields,
			List<String> parameter, List<Object> values)
					throws IllegalAccessException {
		for (int i = 0; i < fields.length; i++) {
			// setAccessible lets private fields be read. Exclusion goes by simple field name, so a
			// name excluded once is dropped from every class in the chain.
			fields[i].setAccessible(true);
			int modifiers = fields[i].getModifiers();
			if (!excluded.contains(fields[i].getName()) &&
					!Modifier.isStatic(modifiers)) {
				parameter.add(fields[i].getName());
				values.add(fields[i].get(o));
			}
		}
	}

	public static String printCustomObject(String name, String[]parameter, Object[]values){
		// Unequal array lengths throw an IllegalArgumentException.
		Preconditions.checkArgument(parameter.length == values.length);
		StringBuilder sb = new StringBuilder();
		sb.append(name).append(" [");
		for (int i = 0; i < parameter.length; i++) {
			sb.append(printSingleParameter(parameter[i], values[i]));
			// The separator goes only between entries. Parameters a=1 and b=null give "Name [a=1,
			// b=null]", and no parameters give "Name []".
			if(i + 1 < parameter.length){
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	private static String printSingleParameter(String name, Object value){
		return name + "=" + (value == null ? "null" : value.toString());
	}
}
