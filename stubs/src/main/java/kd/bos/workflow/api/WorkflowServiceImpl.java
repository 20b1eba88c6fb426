/*
 * Stand-in of the host platform's workflow service: processes deployed per form and operation by the
 * host's part; a null operation, deployed or asked for, matches any.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowServiceImpl implements IWorkflowService {
    private static final List<EnabledProcessInfo> DEPLOYED = new ArrayList<>();

    /** Host's part. */
    public static void deploy(String entityNumber, String operation) {
        DEPLOYED.add(new EnabledProcessInfo(entityNumber, operation));
    }

    /** Host's part. */
    public static void undeployAll() {
        DEPLOYED.clear();
    }

    @Override
    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String operation) {
        String form = bill.getDataEntityType().getName();
        return DEPLOYED.stream().filter(p -> p.getEntityNumber().equals(form)
                && (operation == null || p.getOperation() == null || p.getOperation().equals(operation)))
                .collect(Collectors.toList());
    }
}
