/*
 * Collects performance measurements of cash-management steps: each one is written to the log, and
 * a failure while collecting never disturbs the business step that reported it.
 */
package kd.fi.cas.helper.monitor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CasMetricsHelper {

    private static final Log logger = LogFactory.getLog(CasMetricsHelper.class);

    public static void collect(CasMonitorMetrics metrics) {
        if (metrics == null) {
            return;
        }
        try {
            logger.info("cas monitor metrics: " + metrics);
        } catch (Exception e) {
            logger.error("cas monitor metrics collect failed", e);
        }
    }
}
