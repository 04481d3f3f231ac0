// Stand-in for the host platform's main-entity metadata, read from the schema files.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The display name falls back to the type's name when none is set.
 */
public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        return getEntries();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
