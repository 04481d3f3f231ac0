// Stand-in for the base platform's (sitbp) tax item as a calculation run holds it (built from a sitbs_taxitem row).
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxItemEntity implements Serializable {

    private final Long id;
    private final Map<String, String> name;
    private final Long datatypeId;
    private final Long dataRoundId;
    private final int dataPrecisionScale;
    private final Long caltaxtypeId;

    public TaxItemEntity(Long id, String name, Long datatypeId, Long dataRoundId, int dataPrecisionScale,
            Long caltaxtypeId) {
        this.id = id;
        this.name = new HashMap<>(2);
        this.name.put("zh_CN", name);
        this.datatypeId = datatypeId;
        this.dataRoundId = dataRoundId;
        this.dataPrecisionScale = dataPrecisionScale;
        this.caltaxtypeId = caltaxtypeId;
    }

    public TaxItemEntity(DynamicObject row) {
        this(row.getLong("id"), row.getString("name"), row.getLong("datatype.id"), row.getLong("dataround.id"),
                row.getInt("scale"), row.getLong("caltaxtype.id"));
    }

    public Long getId() {
        return id;
    }

    public Map<String, String> getName() {
        return name;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public int getDataPrecisionScale() {
        return dataPrecisionScale;
    }

    public Long getCaltaxtypeId() {
        return caltaxtypeId;
    }
}
