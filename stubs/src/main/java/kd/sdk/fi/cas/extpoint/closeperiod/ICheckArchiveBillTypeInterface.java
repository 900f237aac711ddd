/*
 * Stand-in for the host platform SDK: extension point that names further journal types whose
 * archiving blocks an anti-checkout.
 */
package kd.sdk.fi.cas.extpoint.closeperiod;

import java.util.List;

public interface ICheckArchiveBillTypeInterface {

    List<String> getOtherBillTypes();
}
