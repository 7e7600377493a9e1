package solnotra.zpe.core.interfaces;

/**
 * A method of a linked object that the host implements in Java.
 */
public interface ZPEObjectNativeMethod extends ZPEType
{
	/**
	 * The parameter names shown to the script author, e.g. {"x", "y"}.
	 */
	String[] getParameterNames();

	/**
	 * Called by the interpreter with the script's argument values: numbers as Double, strings,
	 * booleans, null or linked objects. The result is the call's value in the script.
	 */
	Object call(Object... arguments);
}
