/*
 * Stand-in of the host platform's service factory: gives the workflow service.
 */
package kd.bos.service;

import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.WorkflowServiceImpl;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == IWorkflowService.class) {
            return new WorkflowServiceImpl();
        }
        throw new IllegalArgumentException("No service " + type.getName());
    }
}
