package kd.sit.sitcs.business.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.Store;
import kd.bos.example.Example;
import kd.sdk.sit.itc.business.tax.acc.AccumulatorInfo;

class AccCycleDateHelperTest {

    @BeforeEach
    void reset() {
        Store.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    void jobPlacesYearQuarterMonthAndCustomCycles() throws Exception {
        Map<String, Object> seed = new ObjectMapper().readValue(new File("seeds/acc.json"), Map.class);
        List<AccumulatorInfo> accs = (List<AccumulatorInfo>) Example.run("acc", seed).get("result");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        List<String> cycles = accs.stream().map(acc -> fmt.format(acc.getCycleStartDate()) + " ~ "
                + fmt.format(acc.getCycleEndDate()).substring(0, 19)).collect(Collectors.toList());
        assertEquals(List.of(
                // yearly from April 1, task start in February: the cycle began the year before
                "2023-04-01 00:00:00.000 ~ 2024-03-31 23:59:59",
                // quarterly, strategy "2" places the task by its end date (May)
                "2024-04-01 00:00:00.000 ~ 2024-06-30 23:59:59",
                // monthly from the 16th, task start on the 10th
                "2024-01-16 00:00:00.000 ~ 2024-02-15 23:59:59",
                // custom: own start date to the far-future end
                "2023-06-01 00:00:00.000 ~ 2199-12-31 23:59:59"), cycles);
        assertEquals(999, accs.get(0).getCycleEndDate().getTime() % 1000);
    }
}
