/*
 * Keeps the valid status of project objective versions in step when one version is audited or
 * unaudited. beginOperationTransaction sets the bill's own objstatus. For versions above 1, it
 * also loads the objective named in relationobj, changes that objective's status and stamps, and
 * saves both sets of objects. beforeExecuteOperationTransaction checks unaudit and cancels it when
 * a later version of the objective already exists. onPreparePropertys requests the fields these
 * steps read and write.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;

public class ProjectObjectiveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make sure the status, stamp, version and relation fields are present on the
        // data entities the transaction reads and sets.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("objstatus");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("operationdate");
        e.getFieldKeys().add("opinion");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("relationobj");
    }

    /**
     * 	审核操作
     * 1、将当前单据的项目目标状态置为【有效】
     * 2、将当前单据关联的待调整项目目标设置为无效
     *
     * 	反审核操作
     * 1、将当前单据的项目目标状态置为【空】
     * 2、将当前单据关联的待调整项目目标设置为有效
     *
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit" :
                List<DynamicObject> relationObjs = new ArrayList<>();
                for (DynamicObject object : dataEntities) {
                    object.set("objstatus", ProjValidEnum.VALID.getValue());
                    BigDecimal version = object.getBigDecimal("version");
                    // Version 1 has no related objective to change, so only versions above 1 touch
                    // relationobj.
                    if (version.compareTo(BigDecimal.ONE) > 0){
                        DynamicObject relation = object.getDynamicObject("relationobj");
                        // The related objective is loaded in full under pmas_projectobjective so
                        // that saving it writes its new status, date, operator and opinion; the
                        // stamps record the current user and the current time.
                        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "pmas_projectobjective");
                        relationObj.set("operationdate", new Date());
                        relationObj.set("objstatus", ProjValidEnum.INVALID.getValue());
                        relationObj.set("operator", RequestContext.get().getUserId());
                        relationObj.set("opinion", ResManager.loadKDString("已进行调整。", "ProjectObjectiveOp_1", "pmgt-pmas-opplugin"));
                        relationObjs.add(relationObj);
                    }
                }
                // The audited bills are saved with their new objstatus, and then all related
                // objectives are saved in one batch; when no version is above 1, the second save
                // gets an empty array.
                SaveServiceHelper.save(dataEntities);
                SaveServiceHelper.save(relationObjs.toArray(new DynamicObject[relationObjs.size()]));
                break;
            case "unaudit":
                List<DynamicObject> restoredRelationObjs = new ArrayList<>();
                for (DynamicObject object : dataEntities) {
                    // Unaudit clears the bill's status instead of setting it invalid. It restores
                    // the related objective to valid and clears its stamps, undoing what audit
                    // set.
                    object.set("objstatus", null);
                    BigDecimal version = object.getBigDecimal("version");
                    if (version.compareTo(BigDecimal.ONE) > 0){
                        DynamicObject relation = object.getDynamicObject("relationobj");
                        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "pmas_projectobjective");
                        relationObj.set("objstatus", ProjValidEnum.VALID.getValue());
                        relationObj.set("operationdate", null);
                        relationObj.set("operator", null);
                        relationObj.set("opinion", null);
                        restoredRelationObjs.add(relationObj);
                    }
                }
                SaveServiceHelper.save(dataEntities);
                SaveServiceHelper.save(restoredRelationObjs.toArray(new DynamicObject[restoredRelationObjs.size()]));
                break;
            default:
                break;
        }
    }

    /**
     * 反审核操作校验：项目目标已被调整（存在更新版本）时不允许反审核
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "unaudit" :
                for (DynamicObject object : dataEntities) {
                    DynamicObject contObject = object.getDynamicObject("relationobj");
                    // A bill without relationobj is treated as a first version. If any objective's
                    // relationobj points at it, a later version exists and unaudit is cancelled.
                    if (contObject == null){
                        QFilter filter = new QFilter("relationobj", "=", object.getPkValue());
                        DynamicObject[] adjustObjs = QueryDataServiceUtils.loadDyn("pmas_projectobjective", "id", new QFilter[]{filter});
                        if (adjustObjs.length > 0){
                            e.setCancelMessage(ResManager.loadKDString("项目目标已调整，请勿反审核。如有需要，请操作最新版本。", "ProjectObjectiveOp_0", "pmgt-pmas-opplugin"));
                            // A cancel stops the operation as a whole, so the loop breaks at the
                            // first bill found.
                            e.setCancel(true);
                            break;
                        }
                    }else {
                        QFilter filter = new QFilter("relationobj", "=", contObject.getPkValue());
                        // Otherwise, the objectives that share the same relationobj are read
                        // newest version first, and the bill may be unaudited only if it is that
                        // newest one. Example: if versions 2 and 3 both point at the same
                        // objective, unauditing version 2 finds version 3 first and is cancelled.
                        DynamicObject[] adjustObjs = QueryDataServiceUtils.loadDyn("pmas_projectobjective", "id", new QFilter[]{filter}, "version desc");
                        if (adjustObjs.length > 0 && (! object.getPkValue().equals(adjustObjs[0].getPkValue()))){
                            e.setCancelMessage(ResManager.loadKDString("项目目标已调整，请勿反审核。如有需要，请操作最新版本。", "ProjectObjectiveOp_0", "pmgt-pmas-opplugin"));
                            e.setCancel(true);
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
