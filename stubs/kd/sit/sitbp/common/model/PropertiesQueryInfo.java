// Stand-in for the base platform's (sitbp) description of what to select from an entity (header and entry properties).
package kd.sit.sitbp.common.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PropertiesQueryInfo {

    private final String entityNumber;
    private final Set<String> ignoreProps = new LinkedHashSet<>();
    private final Map<String, Set<String>> subProps = new LinkedHashMap<>();

    public PropertiesQueryInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public PropertiesQueryInfo ignoreProp(String prop) {
        ignoreProps.add(prop);
        return this;
    }

    public PropertiesQueryInfo addSubProp(String entryName, String... props) {
        subProps.computeIfAbsent(entryName, k -> new LinkedHashSet<>()).addAll(Arrays.asList(props));
        return this;
    }

    public PropertiesQueryInfo subProp(String entryName, String... props) {
        return addSubProp(entryName, props);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Set<String> getIgnoreProps() {
        return ignoreProps;
    }

    public Map<String, Set<String>> getSubProps() {
        return subProps;
    }
}
