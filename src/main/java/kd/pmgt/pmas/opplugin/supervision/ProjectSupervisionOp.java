/*
 * When a project supervision bill is audited, this code brings the project's single supervision
 * execution bill into line with the bill's entries. beginOperationTransaction passes audited bills
 * to doAudit. doAudit reloads each bill and finds the execution bill by project. It then does one
 * of four things: it builds a new execution bill through generateSpvPerformBill, appends rows made
 * by generateWorkItemObj, rewrites linked rows through updateWorkItem, or flags rows as deleted.
 * The two bills are linked by the management entry's supervisionid, which holds the primary key of
 * the execution row that generateWorkItemObj created for it. After both bills are saved, the
 * previous audited latest version of the same project is demoted.
 */
package kd.pmgt.pmas.opplugin.supervision;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.utils.ProjectSupervisionHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectSupervisionOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Field keys registered here are loaded onto the entities passed to
        // beginOperationTransaction. doAudit uses only their primary keys and then reloads the
        // whole bill.
        e.getFieldKeys().add("supervisionentry");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("latestversion");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, projectkind, version, latestversion, adjustexplain");
        e.getFieldKeys().add("projectstage");
        e.getFieldKeys().add("supervisionid");
        e.getFieldKeys().add("sysbill");
        e.getFieldKeys().add("workitem");
        e.getFieldKeys().add("keyitem");
        e.getFieldKeys().add("keypropertyid");
        e.getFieldKeys().add("estimateendtime");
        e.getFieldKeys().add("createorg");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the audit key triggers synchronisation. Every other operation key falls to default
        // and changes nothing here.
        switch (operationKey) {
            case "audit"://审核
                doAudit(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 审核
     * 1.如果审核的项目监督管理单的分录有项数据,但是项目基本信息没有项目监督执行单,则需生成一张项目监督执行单;
     * 2.如果审核的项目监督管理单的分录有项数据,且项目基本信息有项目监督执行单,且项目监督执行单的分录有多项数据,则需更新,增加新的项;
     * 3.如果审核的项目监督管理单的分录有项数据,且项目基本信息有项目监督执行单,且项目监督执行单的分录无数据,则直接新增;
     * 4.如果审核的项目监督管理单的分录无数据,但是项目基本信息有项目监督执行单,则需更新将执行单分录的删除标记修改为true;
     * 5.如果审核的项目监督管理单无分录数据,且项目基本信息无项目监督执行单,则需生成一张项目监督执行单;
     *
     * @param dataEntities 获取客户端传过来的单据数据
     */
    protected void doAudit(DynamicObject[] dataEntities) {
        //项目监督管理单审核
        for (DynamicObject superAdjust : dataEntities) {
            //重新加载完整单据
            superAdjust = BusinessDataServiceHelper.loadSingle(superAdjust.getPkValue(), EntityMetadataCache.getDataEntityType("pmas_projectsupervision"));
            // The entry collection is taken from the reloaded bill, so it holds every entry row
            // whatever field keys were loaded for the event.
            DynamicObjectCollection superAdjustEntry = superAdjust.getDynamicObjectCollection("supervisionentry");
            DynamicObject project = superAdjust.getDynamicObject("project");
            // Bills without a project skip all execution-bill work. The only change they get is
            // the latestversion flag at the end of the loop.
            if (project != null) {
                QFilter projectFilter = new QFilter("billproject", "=", project.getPkValue());
                // At most one execution bill per project is expected. This first load uses an
                // empty field list only to learn whether one exists and what its key is.
                DynamicObject supervisionPerform = BusinessDataServiceHelper.loadSingle("pmfs_supervisperform", "", new QFilter[]{projectFilter});
                if (supervisionPerform != null) {
                    // Reloads by primary key to get the full execution bill, including its
                    // superentryentity rows, before those rows are read or changed.
                    supervisionPerform = BusinessDataServiceHelper.loadSingle(supervisionPerform.getPkValue(), "pmfs_supervisperform");
                }
                DynamicObjectCollection spvPerformEntry = null;
                //如果审核的项目监督管理单的分录有项数据,且项目基本信息有项目监督执行单,且项目监督执行单的分录有多项数据,那么就更新,没有就新增
                if (superAdjustEntry != null && superAdjustEntry.size() > 0) {
                    if (supervisionPerform != null) {
                        //如果审核的项目监督管理单的分录有项数据,且项目基本信息有项目监督执行单,则更新执行单的分录
                        spvPerformEntry = supervisionPerform.getDynamicObjectCollection("superentryentity");
                        // A non-empty row list means some rows may already be linked to management
                        // entries. An empty list sends every management entry to the else branch
                        // to be copied in as a new row.
                        if (spvPerformEntry.size() > 0) {
                            // Management entries that already carry a supervisionid are keyed by
                            // it. Collectors.toMap throws IllegalStateException if two entries
                            // share the same supervisionid.
                            Map<String, DynamicObject> superidToAdjustMap = superAdjustEntry.stream().filter(entry -> StringUtils.isNotEmpty(entry.getString("supervisionid"))).collect(Collectors.toMap(o -> o.getString("supervisionid"), o -> o));
                            // Entries with no supervisionid have never been copied, so they get
                            // new execution rows after the matching loop.
                            Set<DynamicObject> newSuperAdjustEntrySet = superAdjustEntry.stream().filter(entry -> StringUtils.isEmpty(entry.getString("supervisionid"))).collect(Collectors.toSet());
                            for (DynamicObject spvPerformEntryObj : spvPerformEntry) {
                                boolean isHiddenData = spvPerformEntryObj.getBoolean("hiddendata");
                                boolean isDeleted = spvPerformEntryObj.getBoolean("deleted");
                                // Hidden rows and rows already flagged deleted are left untouched.
                                // Only live rows are matched against the management bill.
                                if (!isHiddenData && !isDeleted) {
                                    //获取原先对应项目监督执行单下对应id的数据(要关联的监督管理单对应id的数据)
                                    DynamicObject superAdjustEntryObj = superidToAdjustMap.get(spvPerformEntryObj.getPkValue().toString());
                                    // A live row with no matching management entry no longer has a
                                    // counterpart on the management bill. It is flagged deleted
                                    // rather than removed from the collection.
                                    if (superAdjustEntryObj == null) {
                                        spvPerformEntryObj.set("deleted", true);
                                        continue;
                                    }
                                    updateWorkItem(superAdjustEntryObj, spvPerformEntryObj);
                                }
                            }

                            // New rows are added only after the matching loop has finished, so
                            // that loop never examines them.
                            for (DynamicObject newSuperAdjustEntryObj : newSuperAdjustEntrySet) {
                                DynamicObjectType dt = spvPerformEntry.getDynamicObjectType();
                                DynamicObject workObject = generateWorkItemObj(newSuperAdjustEntryObj, dt, project);
                                spvPerformEntry.add(workObject);
                            }
                        } else {
                            // The execution bill exists but has no rows. Every management entry,
                            // linked or not, is therefore copied as a new row and relinked to that
                            // row's key.
                            for (DynamicObject superAdjustEntryObj : superAdjustEntry) {
                                DynamicObjectType dt = spvPerformEntry.getDynamicObjectType();
                                DynamicObject workObject = generateWorkItemObj(superAdjustEntryObj, dt, project);
                                spvPerformEntry.add(workObject);
                            }
                        }

                    } else {
                        //如果审核的项目监督管理单的分录有项数据,但是项目基本信息没有项目监督执行单,则需生成一张项目监督执行单;
                        supervisionPerform = generateSpvPerformBill(superAdjust, superAdjustEntry);
                    }

                } else {
                    // With no management entries left, every live execution row is flagged
                    // deleted, while hidden rows keep their current state.
                    if (supervisionPerform != null) {
                        //如果审核的项目监督管理单的分录无数据,但是项目基本信息有项目监督执行单,则需更新将执行单分录的删除标记修改为true
                        spvPerformEntry = supervisionPerform.getDynamicObjectCollection("superentryentity");
                        for (DynamicObject spvPerformEntryObj : spvPerformEntry) {
                            boolean isHiddenData = spvPerformEntryObj.getBoolean("hiddendata");
                            boolean isDeleted = spvPerformEntryObj.getBoolean("deleted");
                            if (!isHiddenData && !isDeleted) {
                                spvPerformEntryObj.set("deleted", true);
                            }
                        }
                    } else {
                        //如果审核的项目监督管理单无分录数据,且项目基本信息无项目监督执行单,则需生成一张项目监督执行单;
                        supervisionPerform = generateSpvPerformBill(superAdjust, superAdjustEntry);
                    }
                }

                //项目预警灯
                // The light is read from the execution bill's own rows, so a bill generated above
                // gets its light too.
                spvPerformEntry = supervisionPerform.getDynamicObjectCollection("superentryentity");
                String projectWarnLightValue = ProjectSupervisionHelper.getProjectWarnLight(spvPerformEntry);
                supervisionPerform.set("prowarninglight", projectWarnLightValue);
                SaveServiceHelper.save(new DynamicObject[]{supervisionPerform});
                // Saving the management bill persists the supervisionid values that
                // generateWorkItemObj wrote onto its entries. Without this save, the next audit
                // would treat those entries as new again.
                SaveServiceHelper.save(new DynamicObject[]{superAdjust});
                //将原版本的最新版置为false
                QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                QFilter latestFilter = new QFilter("latestversion", "=", Boolean.TRUE);
                QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                QFilter idFilter = new QFilter("id", "not in", superAdjust.getPkValue());
                // Only one earlier latest version is loaded and set back to false.
                DynamicObject supervision = BusinessDataServiceHelper.loadSingle("pmas_projectsupervision","latestversion",new QFilter[]{proFilter,latestFilter,statusFilter,idFilter});
                if(supervision!=null){
                    supervision.set("latestversion",Boolean.FALSE);
                    SaveServiceHelper.update(supervision);
                }
            }
            // This line runs for every bill in the loop, including bills without a project, and
            // acts on the reloaded bill object.
            superAdjust.set("latestversion",Boolean.TRUE);
            // The flag is set after the saves above, so it is stored with its own update.
            SaveServiceHelper.update(superAdjust);
        }
    }

    /**
     * 生成新的项目监督执行单
     *
     * @param superAdjust 项目监督管理单
     * @param superAdjustEntry 项目监督管理单的分录
     * @return 带有value值的项目监督执行单
     */
    protected DynamicObject generateSpvPerformBill(DynamicObject superAdjust, DynamicObjectCollection superAdjustEntry) {

        //设置实体类型
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmfs_supervisperform");
        // The execution bill is built in memory only, and doAudit saves it.
        DynamicObject spvPerformObj = new DynamicObject(dt);
        String billNo = superAdjust.getString("billno");
        // The bill number is cut at each underscore and only the first part is kept. For example,
        // "PS001_2" gives s[0] "PS001" and the execution number "PS001_supervisperform". A number
        // without an underscore is used whole.
        String[] s = billNo.split("_");
        //设置各种字段值
        DynamicObject project = superAdjust.getDynamicObject("project");
        spvPerformObj.set("billproject", project);
        spvPerformObj.set("billno", s[0] + "_supervisperform");
        spvPerformObj.set("creator", superAdjust.getDynamicObject("creator"));
        spvPerformObj.set("modifier", superAdjust.getDynamicObject("modifier"));
        // Auditor and audit date come from the management bill's modifier and modify time, and the
        // status is set to checked. The execution bill is therefore created already audited.
        spvPerformObj.set("auditor", superAdjust.getDynamicObject("modifier"));
        spvPerformObj.set("createtime", superAdjust.getDate("createtime"));
        spvPerformObj.set("modifytime", superAdjust.getDate("modifytime"));
        spvPerformObj.set("auditdate", superAdjust.getDate("modifytime"));
        spvPerformObj.set("billstatus", StatusEnum.CHECKED.getValue());
        //设置分录值
        DynamicObjectCollection performEntryCol = spvPerformObj.getDynamicObjectCollection("superentryentity");
        // Rows are created with this collection's entry type so that they fit the execution bill's
        // superentryentity.
        DynamicObjectType superEntryDT = performEntryCol.getDynamicObjectType();
        for (DynamicObject superAdjustEntryObj : superAdjustEntry) {
            DynamicObject workObject = generateWorkItemObj(superAdjustEntryObj, superEntryDT, project);
            performEntryCol.add(workObject);
        }

        return spvPerformObj;
    }

    /**
     * 生成工作项
     *
     * @param newSuperAdjustEntryObj 对应分录的的值
     * @param dt 对应分录的类型
     * @param project 对应表头的项目属性
     * @return 生成的工作项
     */
    protected DynamicObject generateWorkItemObj(DynamicObject newSuperAdjustEntryObj, DynamicObjectType dt, DynamicObject project) {
        // Builds one execution row from a management entry and, as a side effect, links that
        // management entry to the new row.
        DynamicObject workObject = new DynamicObject(dt);
        ORM orm = ORM.create();
        // The row key is generated up front rather than at save time, so that it can be written
        // back into the management entry's supervisionid below.
        long id = orm.genLongId(dt);
        workObject.set("id", id);
        workObject.set("seq", newSuperAdjustEntryObj.getString("seq"));
        workObject.set("projectstage", newSuperAdjustEntryObj.getDynamicObject("projectstage"));
        workObject.set("sysbill", newSuperAdjustEntryObj.getDynamicObject("sysbill"));
        workObject.set("workitem", newSuperAdjustEntryObj.getString("workitem"));
        workObject.set("keyitem", newSuperAdjustEntryObj.getBoolean("keyitem"));
        // hiddendata is copied as it stands here, whereas updateWorkItem always clears it.
        workObject.set("hiddendata", newSuperAdjustEntryObj.getBoolean("hiddendata"));
        // The management field keypropertyid is stored in the execution field keypropconfigid.
        workObject.set("keypropconfigid", newSuperAdjustEntryObj.getString("keypropertyid"));
        Date estimateDate = newSuperAdjustEntryObj.getDate("estimateendtime");
        workObject.set("estimateendtime", estimateDate);
        // On the execution row, supervisionid holds the management entry's key, the reverse
        // direction of the link written at the end of this method.
        workObject.set("supervisionid", newSuperAdjustEntryObj.getPkValue());
        workObject.set("project", project);
        workObject.set("deleted", Boolean.FALSE);
        // The row is newly created, so actualendtime holds only the entry type's default when the
        // item light is computed.
        Date actualEndTime = workObject.getDate("actualendtime");
        String itemWarnLightValue = ProjectSupervisionHelper.getItemWarnLight(estimateDate, actualEndTime);
        workObject.set("itemwarninglight", itemWarnLightValue);
        //更新原来监督管理单里面的值
        newSuperAdjustEntryObj.set("supervisionid", Long.toString(id));
        return workObject;
    }

    /**
     * 点击审核按钮,项目监督管理单是更新原先项目监督执行单中的内容
     *
     * @param superAdjustEntryObj 项目监督管理单的分录
     * @param workObject 项目监督执行单的分录
     */
    public void updateWorkItem(DynamicObject superAdjustEntryObj, DynamicObject workObject) {
        // Copies the editable fields onto the existing execution row in place. The row keeps its
        // key and fields not copied here, such as actualendtime.
        workObject.set("seq", superAdjustEntryObj.getString("seq"));
        workObject.set("projectstage", superAdjustEntryObj.getDynamicObject("projectstage"));
        workObject.set("sysbill", superAdjustEntryObj.getDynamicObject("sysbill"));
        workObject.set("workitem", superAdjustEntryObj.getString("workitem"));
        workObject.set("keyitem", superAdjustEntryObj.getBoolean("keyitem"));
        // An updated row is always made visible, whatever the management entry's hiddendata says.
        workObject.set("hiddendata", Boolean.FALSE);
        workObject.set("keypropconfigid", superAdjustEntryObj.getString("keypropertyid"));
        workObject.set("supervisionid", superAdjustEntryObj.getPkValue().toString());
        Date estimateDate = superAdjustEntryObj.getDate("estimateendtime");
        workObject.set("estimateendtime", estimateDate);
        //项目预警灯
        Date actualEndTime = workObject.getDate("actualendtime");
        String itemWarnLightValue = ProjectSupervisionHelper.getItemWarnLight(estimateDate, actualEndTime);
        workObject.set("itemwarninglight", itemWarnLightValue);
    }
}
