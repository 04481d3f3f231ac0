// Stand-in for the base platform's (sitbp) tax category of a tax task.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TaxCategoryEntity implements Serializable {

    private final Long id;
    private final Map<String, String> name = new HashMap<>(2);

    public TaxCategoryEntity(Long id, String name) {
        this.id = id;
        this.name.put("zh_CN", name);
    }

    public Long getId() {
        return id;
    }

    public LocaleString getNameLocaleString() {
        return LocaleString.fromMap(name);
    }
}
