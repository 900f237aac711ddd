/*
 * Stand-in for the host platform SDK: extension point that gives extra field mappings for the
 * payment import template.
 */
package kd.sdk.fi.cas.extpoint.paybill;

import java.util.Map;

public interface IInterPayPlanField {

    Map<String, String> getExtFieldMap();
}
