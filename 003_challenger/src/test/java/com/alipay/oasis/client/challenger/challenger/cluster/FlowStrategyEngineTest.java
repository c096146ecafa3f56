/*
 * Tests FlowStrategyEngine's cluster choice. A JSON strategy of per-cluster flow ratios weights a
 * random pick among the attested clusters. Without an applicable strategy, some attested cluster
 * is returned. The tests also check that setFlowStrategy returns false and keeps the previous
 * strategy on bad input.
 */
package com.alipay.oasis.client.challenger.challenger.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FlowStrategyEngineTest {
    /**
     * Ratios 1 and 3 give cluster b an expected share of 3/4.
     */
    private static final String ONE_TO_THREE =
            "{\"flowRatio\":[{\"clusterId\":\"a\",\"flowRatio\":1},{\"clusterId\":\"b\",\"flowRatio\":3}]}";

    @Test
    public void clustersAreChosenByWeight() {
        FlowStrategyEngine engine = new FlowStrategyEngine();
        assertTrue(engine.setFlowStrategy("s1", ONE_TO_THREE));
        assertEquals("s1", engine.getStrategyId());

        Set<String> attested = new HashSet<>(Arrays.asList("a", "b"));
        int chosenB = 0;
        for (int i = 0; i < 4000; i++) {
            if ("b".equals(engine.getClusterId(attested))) {
                chosenB++;
            }
        }
        // The expected count is 3000 of 4000 (3/4), and the 2700 to 3300 band allows a spread of
        // 300 either way.
        assertTrue("b chosen " + chosenB + " of 4000", chosenB > 2700 && chosenB < 3300);
    }

    @Test
    public void withoutAMatchingStrategyAnAttestedClusterIsChosen() {
        FlowStrategyEngine engine = new FlowStrategyEngine();
        assertNull(engine.getStrategyId());
        Set<String> attested = new HashSet<>(Arrays.asList("a", "c"));
        assertTrue(attested.contains(engine.getClusterId(attested)));
        // With no attested clusters there is nothing to choose, so the result is null.
        assertNull(engine.getClusterId(new HashSet<>()));

        // a strategy for other clusters is kept but not applied
        assertTrue(engine.setFlowStrategy("s1", ONE_TO_THREE));
        // s1 weights a and b while the attested set is a and c, so the pick must still come from
        // the attested set.
        assertTrue(attested.contains(engine.getClusterId(attested)));

        // unparsable content or missing arguments keep the previous strategy
        assertFalse(engine.setFlowStrategy("s2", "not json"));
        assertFalse(engine.setFlowStrategy(null, ONE_TO_THREE));
        assertEquals("s1", engine.getStrategyId());
    }
}
