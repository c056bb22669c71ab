// Stand-in for Oracle MDS (metadata services): gives metadata objects showing older versions.
package oracle.mds.versioning;

import java.util.Map;
import java.util.function.BiFunction;

import oracle.mds.core.MetadataObject;
import oracle.mds.mopart.MOPart;

public class VersionSupport
{
    private final BiFunction<MetadataObject, Version, MetadataObject> loader;

    /** @param loader reads the given version of the object's document as a new immutable object */
    public VersionSupport(BiFunction<MetadataObject, Version, MetadataObject> loader)
    {
        this.loader = loader;
    }

    /** The object's document at the version mapped to its part, or the object itself when none is mapped. */
    public MetadataObject getMetadataObject(MetadataObject original, Map<MOPart, Version> overrides)
    {
        final Version version = overrides.get(original.getParts().get(0));
        return null == version ? original : loader.apply(original, version);
    }
}
