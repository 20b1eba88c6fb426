/*
 * Keeps the valid/invalid status of project programme versions consistent when a programme is
 * audited or unaudited. A version above one holds the first version of its chain in relationprog.
 * Its predecessor is therefore either that record itself (version 2) or the sibling with the same
 * relationprog and a version one lower. Before the transaction, unaudit is refused for any
 * programme that is no longer the newest version of its chain. Inside the transaction, audit marks
 * the programme valid and its predecessor invalid, and unaudit reverses both.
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

public class ProjectProgrammeOp  extends AbstractOperationServicePlugIn {
    /**
     * Requests every field the two handlers below read or write, so they are available on the
     * operation's data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("progstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("operationdate");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("opinion");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("relationprog");
    }

    /**
     * Only unaudit is checked here. The operation is cancelled if any selected programme has a
     * later version, and the break leaves the loop at the first such record, so only one message
     * is set and the remaining records are not checked.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "unaudit":
            for(DynamicObject object:dataEntities){
                //被反审核方案，如果被调整了则不能反审核
                DynamicObject contObject = object.getDynamicObject("relationprog");
                //版本1
                if(contObject == null){
                    // A first version counts as adjusted as soon as any programme names it in
                    // relationprog.
                    QFilter filter = new QFilter("relationprog","=", object.getPkValue());
                    DynamicObject[] adjustObjs = QueryDataServiceUtils.loadDyn("pmas_projectprogramme", "id", new QFilter[]{filter});
                    if(adjustObjs.length > 0){
                        e.setCancelMessage(ResManager.loadKDString("项目方案已调整，请勿反审核。如有需要，请操作最新版本。", "ProjectProgrammeOp_0", "pmgt-pmas-opplugin"));
                        e.setCancel(true);
                        break;
                    }
                }
                //版本大于1
                else {
                    QFilter filter = new QFilter("relationprog","=", contObject.getPkValue());
                    // Sorting by version descending puts the newest version of the chain first.
                    // For example, unauditing version 2 while versions 2 and 3 exist is refused
                    // because version 3 comes first.
                    DynamicObject[] adjustObjs = QueryDataServiceUtils.loadDyn("pmas_projectprogramme", "id", new QFilter[]{filter},"version desc");
                    //被反审核的不是最新版本
                    if(adjustObjs.length > 0 && !object.getPkValue().equals(adjustObjs[0].getPkValue())){
                        e.setCancelMessage(ResManager.loadKDString("项目方案已调整，请勿反审核。如有需要，请操作最新版本。", "ProjectProgrammeOp_0", "pmgt-pmas-opplugin"));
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

    /**
     * Runs inside the transaction, so a programme and its predecessor are saved together. Each
     * case collects the touched predecessors in a list and saves them after the selected
     * programmes.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                List<DynamicObject> relationProgs = new ArrayList<>();
                for(DynamicObject object:dataEntities){
                    // The audited programme always becomes valid, whatever its version.
                    object.set("progstatus",ProjValidEnum.VALID.getValue());
                    BigDecimal version = object.getBigDecimal("version");
                    // A version-1 programme has no predecessor, so only versions above one retire
                    // an older version.
                    if(version.compareTo(BigDecimal.ONE)>0){
                        DynamicObject relation = object.getDynamicObject("relationprog");
                        // For version 2 the predecessor is the relationprog record itself, loaded
                        // in full so it can be saved.
                        if(version.compareTo(new BigDecimal(2))==0){
                            DynamicObject relationProg = BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "pmas_projectprogramme");
                            relationProg.set("progstatus",ProjValidEnum.INVALID.getValue());
                            relationProg.set("operationdate",new Date());
                            relationProg.set("operator",RequestContext.get().getUserId());
                            relationProg.set("opinion",ResManager.loadKDString("已进行调整。", "ProjectProgrammeOp_1", "pmgt-pmas-opplugin"));
                            relationProgs.add(relationProg);
                        }
                        else {
                            // For version 3 and above the predecessor shares the same first
                            // version and has a version one lower; for example, auditing version 4
                            // invalidates version 3. Only the four fields written below are
                            // loaded.
                            QFilter filter = new QFilter("relationprog","=", relation.getPkValue());
                            QFilter versionFilter = new QFilter("version","=", version.subtract(BigDecimal.ONE));
                            DynamicObject[] prevVersions = QueryDataServiceUtils.loadDyn("pmas_projectprogramme", "progstatus,operationdate,operator,opinion", new QFilter[]{filter, versionFilter});
                            // If no such sibling exists, nothing is retired and the audit still
                            // goes ahead.
                            if(prevVersions.length >0){
                                prevVersions[0].set("progstatus",ProjValidEnum.INVALID.getValue());
                                prevVersions[0].set("operationdate",new Date());
                                prevVersions[0].set("operator",RequestContext.get().getUserId());
                                prevVersions[0].set("opinion",ResManager.loadKDString("已进行调整。", "ProjectProgrammeOp_1", "pmgt-pmas-opplugin"));
                                relationProgs.add(prevVersions[0]);
                            }
                        }
                    }
                }
                // The selected programmes are saved before their predecessors.
                SaveServiceHelper.save(dataEntities);
                SaveServiceHelper.save(relationProgs.toArray(new DynamicObject[relationProgs.size()]));
                break;
            // Undoes audit: the programme's status is cleared, and its predecessor becomes valid
            // again with operation date, operator and opinion emptied.
            case "unaudit":
                List<DynamicObject> restoredRelationProgs = new ArrayList<>();
                for(DynamicObject object:dataEntities){
                    object.set("progstatus",null);
                    BigDecimal version = object.getBigDecimal("version");
                    if(version.compareTo(BigDecimal.ONE)>0){
                        DynamicObject relation = object.getDynamicObject("relationprog");
                        // Uses the same predecessor lookup as audit, so the record invalidated
                        // when this version was audited is the one restored.
                        if(version.compareTo(new BigDecimal(2))==0){
                            DynamicObject relationProg = BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "pmas_projectprogramme");
                            relationProg.set("progstatus",ProjValidEnum.VALID.getValue());
                            relationProg.set("operationdate",null);
                            relationProg.set("operator",null);
                            relationProg.set("opinion",null);
                            restoredRelationProgs.add(relationProg);
                        }
                        else {
                            QFilter filter = new QFilter("relationprog","=", relation.getPkValue());
                            QFilter versionFilter = new QFilter("version","=", version.subtract(BigDecimal.ONE));
                            DynamicObject[] prevVersions = QueryDataServiceUtils.loadDyn("pmas_projectprogramme", "progstatus,operationdate,operator,opinion", new QFilter[]{filter, versionFilter});
                            if(prevVersions.length >0){
                                prevVersions[0].set("progstatus",ProjValidEnum.VALID.getValue());
                                prevVersions[0].set("operationdate",null);
                                prevVersions[0].set("operator",null);
                                prevVersions[0].set("opinion",null);
                                restoredRelationProgs.add(prevVersions[0]);
                            }
                        }
                    }
                }
                SaveServiceHelper.save(dataEntities);
                SaveServiceHelper.save(restoredRelationProgs.toArray(new DynamicObject[restoredRelationProgs.size()]));
                break;
            default:
                break;
        }
    }
}
