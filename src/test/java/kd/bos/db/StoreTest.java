package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class StoreTest {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("t_row");

    @BeforeEach
    void seed() {
        Store.clear();
        Store.load(Map.of("t_ref", List.of(Map.of("id", 7, "name", "seven")),
            "t_row", List.of(
                Map.of("id", 1, "status", "C", "bsed", "2024-01-01", "t_ref", Map.of("id", 7), "insured", "1",
                    "entryentity", List.of(Map.of("item", 11, "numvalue", "100"), Map.of("item", 12, "numvalue", "200"))),
                Map.of("id", 2, "status", "E", "bsed", "2024-03-01", "t_ref", Map.of("id", 8), "insured", false))));
    }

    private List<Long> ids(QFilter... filters) {
        return Arrays.stream(helper.query("id", filters, "bsed desc")).map(r -> r.getLong("id")).toList();
    }

    @Test
    void filtersEvaluateOperatorsPathsAndChains() {
        assertEquals(List.of(1L), ids(new QFilter("t_ref.name", "=", "seven")));
        assertEquals(List.of(2L, 1L), ids(new QFilter("t_ref", "in", Arrays.asList(7L, 8L))));
        assertEquals(List.of(), ids(new QFilter("t_ref", "in", List.of())));
        assertEquals(List.of(1L), ids(new QFilter("insured", "=", Boolean.TRUE)));
        assertEquals(List.of(2L), ids(new QFilter("status", "not in", new String[]{"C"})));
        assertEquals(List.of(1L), ids(new QFilter("entryentity.item", "=", 12)));
        assertEquals(List.of(), ids(new QFilter("1", "!=", 1)));
        QFilter chain = new QFilter("status", "=", "E");
        chain.and("bsed", ">=", DynamicObject.toDate("2024-02-01"));
        assertEquals(List.of(2L, 1L), ids(chain.or(new QFilter("id", "=", 1L))));
        assertEquals(2, helper.queryOriginalCollection("id,entryentity.numvalue", new QFilter("id", "=", 1L).toArray()).size());
    }

    @Test
    void rollbackUndoesWritesOfItsTransactionOnly() {
        DynamicObject row = helper.loadSingle(1L);
        row.set("status", "D");
        try (TXHandle outer = TX.required()) {
            try (TXHandle inner = TX.requiresNew()) {
                helper.saveOne(helper.generateEmptyDynamicObject());
            }
            helper.saveOne(row);
            helper.deleteByFilter(new QFilter("id", "=", 2L).toArray());
            outer.markRollback();
        }
        assertEquals("C", helper.loadSingle(1L).getString("status"));
        assertEquals(2L, helper.loadSingle(2L).getLong("id"));
        assertEquals(3, helper.query("id", null).length);
        assertNull(helper.queryOne("id", new QFilter("status", "=", "D").toArray()));
    }
}
