/*
 * Subclasses the bStats Bukkit metrics class and three of its chart types. Each constructor only
 * passes its arguments to the bStats superclass, so the metrics and all three charts come from
 * this one class.
 */
package com.valvimex.metrics;

import java.util.Map;
import java.util.concurrent.Callable;

import org.bukkit.plugin.java.JavaPlugin;

/** bStats metrics (org.bstats.bukkit.Metrics) with the charts CreativeLogger reports. */
public class Metrics extends org.bstats.bukkit.Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }

    /**
     * The nested chart classes add no behaviour of their own, and bStats calls each callable when
     * it gathers that chart's data.
     */
    public static class AdvancedPie extends org.bstats.charts.AdvancedPie {
        public AdvancedPie(String chartId, Callable<Map<String, Integer>> callable) {
            super(chartId, callable);
        }
    }

    public static class SimplePie extends org.bstats.charts.SimplePie {
        public SimplePie(String chartId, Callable<String> callable) {
            super(chartId, callable);
        }
    }

    public static class SingleLineChart extends org.bstats.charts.SingleLineChart {
        public SingleLineChart(String chartId, Callable<Integer> callable) {
            super(chartId, callable);
        }
    }
}
