package solnotra.zpe.core.interfaces;

/**
 * A value that the host application hands to the runtime.
 */
public interface ZPEType
{
}
