package solnotra.zpe.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * An object that the host application links to a macro. A script reaches it by its id, e.g.
 * door->open().
 */
public class ZPEObject implements ZPEType
{
	private final String id;
	private final Map<String, ZPEType> properties = new LinkedHashMap<>();

	public ZPEObject(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Gives this object a property: a native method or another object. Adding a name again
	 * replaces it.
	 */
	public void addProperty(String name, ZPEType value)
	{
		properties.put(name, value);
	}

	public Set<String> getProperties()
	{
		return properties.keySet();
	}

	public ZPEType getProperty(String name)
	{
		return properties.get(name);
	}
}
