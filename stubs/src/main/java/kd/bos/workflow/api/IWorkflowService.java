/*
 * Stand-in of the host platform's workflow service interface.
 */
package kd.bos.workflow.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IWorkflowService {
    List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String operation);
}
