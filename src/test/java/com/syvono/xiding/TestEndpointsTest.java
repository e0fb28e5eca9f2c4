package com.syvono.xiding;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 7: the test endpoints, against the example data that ships beside the stand-in.
 */
class TestEndpointsTest extends StandInTest {

    @Test
    void testEndpointsAnswerFromTheExampleData() throws Exception {
        standIn(Path.of("stubs/data.json"));

        assertThat(rest.getForObject("/xiding/test", Map.class)).containsEntry("data", true);
        // The punches come back as a list of maps; exactly one checkTime is expected, compared as
        // a Long.
        List<Map> punches = (List<Map>) rest.postForObject("/xiding/test3?name=张三", null, Map.class).get("data");
        assertThat(punches).extracting(punch -> punch.get("checkTime")).containsExactly(1706616000000L);
        assertThat(rest.postForObject("/xiding/test5", null, Map.class)).containsEntry("code", 0);
        assertThat(rest.postForObject("/xiding-2/test", null, Map.class)).containsEntry("data", 0);
    }
}
