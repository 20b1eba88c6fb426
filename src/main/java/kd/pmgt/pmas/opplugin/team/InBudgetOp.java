/*
 * Handles submit, unsubmit and audit of in-source project budgets (source type IN) and moves the
 * project's stage status along with them. A validator rejects any bill without a project before
 * these steps run. Submitting a first version (1.0) whose budget stage is PREINSTALL_2 puts the
 * project in the feasibility-study stage with approval in progress. Unsubmitting that bill reverts
 * the status, unless a feasibility-study task of the project already has a checked or unchecked
 * report. Audit makes the bill the only valid in-source budget for its project and year, generates
 * project budget items, and refreshes the budget control tables when the project uses the new
 * control.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.MajorTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;

public class InBudgetOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the fields listed here are loaded onto the entities passed to
        // beginOperationTransaction. The audit branch reads and updates them without reloading, so
        // any field it reads must appear in this list.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("sourcetype");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("isvalid");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("totalyearamt");
        e.getFieldKeys().add("totalamount");
        e.getFieldKeys().add("budgetstage");
        e.getFieldKeys().add("schangeamount");
        e.getFieldKeys().add("vchangeamount");
        e.getFieldKeys().add("year");
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("treeentryentity.budgetamount");
        e.getFieldKeys().add("treeentryentity.budgetitem");
        e.getFieldKeys().add("treeentryentity.budgetitemname");
        e.getFieldKeys().add("treeentryentity.budgetitemnum");
        e.getFieldKeys().add("treeentryentity.descriptionentry");
        e.getFieldKeys().add("treeentryentity.isGroupNode");
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.projectbudgetitem");
        e.getFieldKeys().add("treeentryentity.siamount");
        e.getFieldKeys().add("treeentryentity.viamount");
        e.getFieldKeys().add("treeentryentity.vichangeamount");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("treeentryentity.parentprobudget");
        e.getFieldKeys().add("oricurrency");
        e.getFieldKeys().add("exratetable");
        e.getFieldKeys().add("exchangedate");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("convertmode");
        e.getFieldKeys().add("oritotalyearamt");
        e.getFieldKeys().add("orivchangeamount");
        e.getFieldKeys().add("orischangeamount");
        e.getFieldKeys().add("oriprevamount");
        e.getFieldKeys().add("oripresamount");
        e.getFieldKeys().add("oritotalamount");
        e.getFieldKeys().add("orisichangeamount");
        e.getFieldKeys().add("orivichangeamount");
        e.getFieldKeys().add("oriitemtotalamount");
        e.getFieldKeys().add("oribudgetamount");
        e.getFieldKeys().add("oribudgetamount");
        e.getFieldKeys().add("itemtotalamount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any operation key other than submit, unsubmit and audit falls to default and does
        // nothing.
        switch (operationKey) {
            case "submit":
                for (DynamicObject obj : dataEntities) {
                    BigDecimal version = obj.getBigDecimal("version");
                    DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
                    DynamicObject project = obj.getDynamicObject("project");
                    // compareTo is used so that a version stored as 1 or 1.00 still counts as the
                    // first version. BigDecimal.equals would also compare scale and reject those.
                    if(budgetStage!=null&&BigDecimal.ONE.compareTo(version)==0&& StringUtils.equals(budgetStage.getString("number"),BudgetStageEnum.PREINSTALL_2.getValue())) {
                        //初版投资估算
                        StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, ProjectStatusEnum.APPROVAL_IN);
                    }
                }
                break;
            case "unsubmit":
                for (DynamicObject obj : dataEntities) {
                    BigDecimal version = obj.getBigDecimal("version");
                    DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
                    DynamicObject project = obj.getDynamicObject("project");
                    if(budgetStage!=null&&BigDecimal.ONE.compareTo(version)==0&& StringUtils.equals(budgetStage.getString("number"),BudgetStageEnum.PREINSTALL_2.getValue())) {
                        // exist becomes true as soon as one feasibility-study task of the project
                        // has a report in checked or unchecked status.
                        boolean exist=false;
                        //初版投资估算
                        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                        // Loads every task of the project with a broad field list, although only
                        // majortype is read below.
                        DynamicObject proTask[] = QueryDataServiceUtils.loadDyn("pmpm_task", "assigner,projectstatus,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical, relativeduration, absoluteduration, planstarttime, planendtime, aimfinishtime, comptimedeviation, responsibleperson, responsibledept, cooperationperson, cooperationdept, comment, realendtime, resultdoc, prechangetask, version, realtimedeviation, belongplantype, sourcetask, completionstatus, percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, responsiblepost, associatepost, templatetask, tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription,taskresultdocentry,billstatus,meettask",new QFilter[]{projectFilter});
                        if (proTask != null && proTask.length > 0) {
                            for (DynamicObject task : proTask) {
                                DynamicObject majorType = task.getDynamicObject("majortype");
                                // Each task must carry a majortype at this point, since its number
                                // is read directly.
                                if (StringUtils.equals(majorType.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                                    QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                                    // or() widens statusFilter so the status test accepts either
                                    // checked or unchecked reports. The query then ANDs it with
                                    // the task filter.
                                    statusFilter.or(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
                                    QFilter taskFilter = new QFilter("task", "=", task.getPkValue());
                                    DynamicObject taskReport[] = QueryDataServiceUtils.loadDyn("pmpm_taskreport", "id,billno,billstatus,persontype,creator,modifier,auditor,auditdate,modifytime,createtime,chengguoentity.id,chengguoentity.attachmentfield,chengguoentity.resultname,chengguoentity.desc,chengguoentity.force,chengguoentity.resultid,chengguoentity.frequency,iscomplete,completetime,tips,reportdesc,huibaojlentity.id,huibaojlentity.completeprocess,huibaojlentity.resultdate,huibaojlentity.reportperson,huibaojlentity.completedesc,huibaojlentity.taskreport,huibaojlentity.historytask,huibaojlentity.resultstatus,task,percent,huibaoperson", new QFilter[]{statusFilter, taskFilter});
                                    if (taskReport != null && taskReport.length > 0) {
                                        exist=true;
                                        // Leaves the task loop at the first report found, since
                                        // one report is enough to keep the current stage status.
                                        break;
                                    }
                                }
                            }
                        }
                        // With no such report, the feasibility stage is set again with a null
                        // status. This undoes the approval-in-progress status set on submit.
                        if(!exist){
                            //改回初版立项
                            StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, null);
                        }
                    }
                }
                break;
            case "audit"://审核
                // These lists are created once for the whole audit and keep growing across the
                // bills in the loop. updateObjs holds older budgets to invalidate, auditObjs holds
                // audited bills, and the helper fills the two project item lists.
                ArrayList<DynamicObject> updateObjs = new ArrayList<>();
                ArrayList<DynamicObject> auditObjs = new ArrayList<>();
                ArrayList<DynamicObject> updateProjectItems = new ArrayList<>();
                ArrayList<DynamicObject> addProjectItems = new ArrayList<>();
                for (DynamicObject obj : dataEntities) {

                    // project is non-null here because the validator in onAddValidators reports
                    // bills without one.
                    QFilter projFilter = new QFilter("project", "=", obj.getDynamicObject("project").getPkValue());
                    QFilter validFilter = new QFilter("isvalid", "=", "1");
                    QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
                    // Only budgets with the same project, in-source type and year are considered,
                    // so each year keeps its own single valid budget.
                    QFilter yearFilter = new QFilter("year", "=", obj.getDate("year"));
                    DynamicObject[] validObjs = QueryDataServiceUtils.loadDyn("pmas_budget", "id,billno,isvalid", new QFilter[]{projFilter, validFilter, sourceTypeFilter,yearFilter});
                    if (validObjs.length > 0) {
                        for (DynamicObject budget : validObjs) {
                            // Older valid budgets are flagged "0" in memory and written at the end
                            // of the iteration. isvalid is stored as the strings "1" and "0".
                            budget.set("isvalid", "0");
                            updateObjs.add(budget);
                        }
                    }
                    obj.set("isvalid", "1");
                    auditObjs.add(obj);
                    // The helper adds to updateProjectItems and addProjectItems the project budget
                    // item records derived from this bill.
                    ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems,BudgetSourceTypeEnum.IN.getValue());
                    if(auditObjs.size()>0) {
                        SaveServiceHelper.update(auditObjs.toArray(new DynamicObject[0]));
                    }
                    if (updateProjectItems.size() > 0) {
                        // Each list is saved with the entity type of its first element, so all
                        // records in one list are expected to share that type.
                        SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(), updateProjectItems.toArray(new DynamicObject[0]));
                    }
                    if (addProjectItems.size() > 0) {
                        SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(), addProjectItems.toArray(new DynamicObject[0]));
                    }
                   final DynamicObject project = obj.getDynamicObject("project");
                    if (project !=null){
                       // The project key is converted through its string form to a long for the
                       // new-control check.
                       boolean isNew =  ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(project.getPkValue().toString()));
                       if (isNew) {
                          //更新年度投资预算控制表
                          ProBudgetControlHelper.updateYearBudgetCtrlData(obj);
                          //更新项目投资总预算控制表
                          ProBudgetControlHelper.updateTotalBudgetCtrlByYearBudget(obj);
                       }

                   }
                    // The invalidated older budgets are written last, after the audited bill, the
                    // budget items and the control tables.
                    if (updateObjs.size() > 0) {
                        SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[0]));
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Entities that fail this check are reported with the message, and the operation does not
        // proceed for them.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendDataEntity.getDataEntity();
                    DynamicObject project = dataEntity.getDynamicObject("project");
                    if (project == null) {
                        this.addErrorMessage(extendDataEntity,
                                ResManager.loadKDString("请选择项目。", "InBudgetOp_0",
                                        "pmgt-pmas-opplugin"));
                    }
                }
            }
        });
    }
}
