package acorn.core;

/**
 * The <code>NamedValue</code> class defines a value and associated name.
 */
public abstract class NamedValue {
	
	/**
	 * Initializes the instance with the given name and a zero value.
	 * @param name is to name to assign to the value.
	 */
	protected NamedValue(String name) {
		this.name = name;
		// value is final, so each constructor must assign it exactly once. This one fixes it at
		// zero.
		value = 0;
	}
	
	/**
	 * The name identifying the value.
	 */
	private final String name;
	
	/**
	 * Returns the name value.
	 */
	public final String getName() { return name; }
	
	/**
	 * The integer value.
	 */
	private final int value;
	
	/**
	 * Returns the integer value.
	 */
	public final int getValue() { return value; }
	
	/**
	 * Initializes the instance with the given parameters.
	 * @param name is to name to assign to the value.
	 * @param value is the value.
	 */
	protected NamedValue(String name, int value) {
		this.name = name;
		this.value = value;
	}
}
