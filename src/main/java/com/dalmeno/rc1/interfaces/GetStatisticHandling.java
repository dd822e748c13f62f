/*
 * Declares one callback that delivers Statistic values keyed by Integer, together with an int type
 * and a country string.
 */
package com.dalmeno.rc1.interfaces;

import com.dalmeno.domain.Statistic;

import java.util.Map;

public interface GetStatisticHandling {
    public void getStatisticHandling(Map<Integer, Statistic> statistics, int type, String country);
}
