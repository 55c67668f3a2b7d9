package com.tf.cvcalc.doc.func;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The worksheet functions of a workbook, by their BIFF function ids and their names.
 * The formula compiler, the decoder and the evaluator find functions here.
 */
public class FunctionRegistry {

	// function by id
	private final Hashtable functions = new Hashtable();

	// id by upper-case name
	private final Hashtable ids = new Hashtable();

	// upper-case name by id
	private final Hashtable names = new Hashtable();

	// id by upper-case name for the names that stand for a function under another name
	private final Hashtable specialNames = new Hashtable();

	/**
	 * Constructs the registry with the built-in functions.
	 */
	public FunctionRegistry() {
		register(1, "IF", new IfFunction());
		register(4, "SUM", new SumFunction());
		register(32, "LEN", new LenFunction());
		register(36, "AND", new AndFunction());
		register(100, "CHOOSE", new ChooseFunction());
		register(336, "CONCATENATE", new ConcatenateFunction());
	}

	private void register(int id, String name, BaseFunction function) {
		Integer key = new Integer(id);
		this.functions.put(key, function);
		this.ids.put(name, key);
		this.names.put(key, name);
	}

	/**
	 * Returns the function of the given id, or null if there is none.
	 */
	public BaseFunction getFunction(int id) {
		return (BaseFunction) this.functions.get(new Integer(id));
	}

	/**
	 * Returns the name of the function of the given id, or null if there is none.
	 */
	public String getFunctionName(int id) {
		return (String) this.names.get(new Integer(id));
	}

	/**
	 * Returns the id of the function of the given upper-case name, or -1 if there is none.
	 */
	public int indexOf(String name) {
		Integer id = (Integer) this.ids.get(name);
		return id == null ? -1 : id.intValue();
	}

	/**
	 * Returns whether the given upper-case name stands for a function under another name.
	 */
	public boolean isSpecialName(String name) {
		return this.specialNames.containsKey(name);
	}

	/**
	 * Returns the function of the given name, ignoring case, or null if there is none.
	 */
	public BaseFunction findFunction(String name) {
		String upper = name.toUpperCase(Locale.US);
		Integer id = (Integer) this.ids.get(upper);
		if (id == null) {
			id = (Integer) this.specialNames.get(upper);
		}
		return id == null ? null : (BaseFunction) this.functions.get(id);
	}

	/**
	 * Returns the argument count of the function of the given id that is called with a fixed count.
	 * 
	 * @param id the function id, or 255 for a function given by name
	 * @param name the function name for id 255
	 * @throws IllegalArgumentException if there is no such function
	 */
	public int getArgCount(int id, String name) {
		return getKnownFunction(id, name).getMaxArgs();
	}

	/**
	 * Returns the least argument count of the function of the given id or, for id -1 or 255, of the given name.
	 * 
	 * @throws IllegalArgumentException if there is no such function
	 */
	public int getMinArgs(int id, String name) {
		return getKnownFunction(id, name).getMinArgs();
	}

	/**
	 * Returns the greatest argument count of the function of the given id or, for id -1 or 255, of the given name.
	 * 
	 * @throws IllegalArgumentException if there is no such function
	 */
	public int getMaxArgs(int id, String name) {
		return getKnownFunction(id, name).getMaxArgs();
	}

	private BaseFunction getKnownFunction(int id, String name) {
		BaseFunction function = (id == -1 || id == 255) ? findFunction(name) : getFunction(id);
		if (function == null) {
			throw new IllegalArgumentException("no function: " + (name != null ? name : String.valueOf(id)));
		}
		return function;
	}
}
