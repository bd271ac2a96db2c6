/*
 * Contract for reading the stored status of several data records at once.
 */
package com.garralin.dataserver.mvc.service;

import java.util.List;
import java.util.Map;

public interface ICheckStatusService {

    List<Map<String, Object>> checkDataStatus(Integer[] dataids);

}
