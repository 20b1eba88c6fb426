package kd.pmgt.pmas.opplugin.project;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;

public class ProApprovalAdjustOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ProApprovalAdjustOp.class);

    /**
     * Each key added here is loaded onto the bill entities before the operation runs, so the audit
     * steps can read these fields from the entities they are given.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("proname");
        e.getFieldKeys().add("pro");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("parentpro");
        e.getFieldKeys().add("planbegindate");
        e.getFieldKeys().add("planenddate");
        e.getFieldKeys().add("proaddress");
        e.getFieldKeys().add("department");
        e.getFieldKeys().add("accountorg");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("purpose");

    }

    /**
     * Only the audit key does any work, and project data is written before the document library.
     * Every other operation key passes through unchanged.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(operationKey, "audit")) {
            updateProjectData(dataEntities);
            updateDocLibName(dataEntities);
        }
    }

    /**
     * 更新项目文档库授权单位
     * @param dataEntities
     */
    private void updateDocLibName(DynamicObject[] dataEntities) {
        // Each bill's pro reference is expected to be set, because its primary key selects the
        // pmdc_doclibname record. Projects without a library record are skipped.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject pro = dataEntity.getDynamicObject("pro");
            QFilter proFilter = new QFilter("project", "=",  pro.getPkValue());
            DynamicObject libName = BusinessDataServiceHelper.loadSingle("pmdc_doclibname", new QFilter[]{proFilter});
            if (libName != null) {
                DynamicObjectCollection authOrgEntry = libName.getDynamicObjectCollection("authorizedorgentry");
                Iterator<DynamicObject> iterator = authOrgEntry.iterator();
                // Every row flagged orgautogen is dropped, leaving only manually added orgs. The
                // automatic rows are rebuilt below from the bill's current orgs.
                while (iterator.hasNext()) {
                    DynamicObject entity = iterator.next();
                    boolean autoGen = entity.getBoolean("orgautogen");
                    if (autoGen) {
                        iterator.remove();
                    }
                }

                // These ids of the remaining manual rows keep an org that is already authorised by
                // hand from getting a duplicate automatic row.
                Set<Long> currentOrgSet = authOrgEntry.stream().map(dyn -> dyn.getDynamicObject("authorgid").getLong("id")).collect(Collectors.toSet());

                Set<Long> orgIdSet = new HashSet<>();
                // An absent org reference is taken as id 0. Because the four ids go into a set,
                // repeats collapse: org and accountorg both 100 with department 200 give {100,
                // 200}.
                long org = dataEntity.getDynamicObject("org") == null ? 0 : dataEntity.getDynamicObject("org").getLong("id");
                long sysCreateOrg = dataEntity.getDynamicObject("syscreateorg") == null ? 0 : dataEntity.getDynamicObject("syscreateorg").getLong("id");
                long accountOrg = dataEntity.getDynamicObject("accountorg") == null ? 0 : dataEntity.getDynamicObject("accountorg").getLong("id");
                long department = dataEntity.getDynamicObject("department") == null ? 0 : dataEntity.getDynamicObject("department").getLong("id");
                orgIdSet.add(org);
                orgIdSet.add(sysCreateOrg);
                orgIdSet.add(accountOrg);
                orgIdSet.add(department);
                // For example, bill orgs {100, 200} against manual rows {200} leave only 100, so
                // one automatic row is added.
                orgIdSet.removeAll(currentOrgSet);

                for (Long orgId : orgIdSet) {
                    DynamicObject authOrg = new DynamicObject(authOrgEntry.getDynamicObjectType());
                    authOrg.set("authorgid", orgId);
                    // The new rows are flagged as automatic, so the next audit removes and
                    // regenerates them instead of treating them as manual.
                    authOrg.set("orgautogen", Boolean.TRUE);
                    authOrgEntry.add(authOrg);
                }
                // One save writes both the removed automatic rows and the new ones, since all
                // changes were made on the same entry collection.
                SaveServiceHelper.save(new DynamicObject[]{libName});
            }
        }
    }

    /**
     * 更新项目相关数据
     * @param dataEntities
     */
    private void updateProjectData(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // 更新项目数据
            ILocaleString proName = dataEntity.getLocaleString("proname");
            DynamicObject pro = dataEntity.getDynamicObject("pro");
            String name = pro.getString("name");
            // The project is reloaded in full by the key of the bill's pro reference. Its approval
            // bill is then found through that bill's pro field.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
            QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
            DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{projectFilter});
            List<DynamicObject> updateProList = new ArrayList<>();
            updateProList.add(project);
            // Full names are rebuilt only when the project's current name differs from the
            // adjusted name's value in the current locale.
            if (!StringUtils.equals(name, proName.getLocaleValue())) {
                DynamicObject parentPro = dataEntity.getDynamicObject("parentpro");
                // A top-level project's full name is just its name. Under a parent, each language
                // is the parent's full name, a dot, then the name: parent "A" and name "B" give
                // "A.B".
                if (parentPro == null) {
                    project.set("fullname", proName);
                } else {
                    ILocaleString parentFullName = parentPro.getLocaleString("fullname");
                    LocaleString fullName = new LocaleString();
                    fullName.setLocaleValue_en(String.format("%s.%s", parentFullName.getLocaleValue_en(), proName.getLocaleValue_en()));
                    fullName.setLocaleValue_zh_CN(String.format("%s.%s", parentFullName.getLocaleValue_zh_CN(), proName.getLocaleValue_zh_CN()));
                    fullName.setLocaleValue_zh_TW(String.format("%s.%s", parentFullName.getLocaleValue_zh_TW(), proName.getLocaleValue_zh_TW()));
                    project.set("fullname", fullName);
                }
                // The project itself is passed as the parent, with its new full name as the prefix,
                // so its whole subtree is renamed. Every changed descendant is appended to
                // updateProList and saved together with the project.
                updateFullName(updateProList, project.getLocaleString("fullname"), project);
            }

            // The approval bill is written through update straight away, before the project save
            // below.
            projectApproval.set("billname", proName);
            projectApproval.set("department", dataEntity.getDynamicObject("department"));
            projectApproval.set("accountorg", dataEntity.getDynamicObject("accountorg"));
            SaveServiceHelper.update(projectApproval);
            project.set("name", proName);
            project.set("planbegindate", dataEntity.get("planbegindate"));
            project.set("planenddate", dataEntity.get("planenddate"));
            project.set("proaddress", dataEntity.get("proaddress"));
            project.set("department", dataEntity.get("department"));

            // The project and its descendants are saved in a separate new transaction. On failure
            // it is marked for rollback, logged and rethrown, which aborts the audit. Once
            // committed, it does not depend on the outer operation's transaction.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    // 更新项目
                    SaveServiceHelper.save(updateProList.toArray(new DynamicObject[0]));
                } catch (Exception e1) {
                    logger.error("更新项目异常。", e1);
                    h.markRollback();
                    throw e1;
                }
            }

            // 记录历史项目目标
            saveProGoal(dataEntity, project, projectApproval);
        }
    }

    /**
     * 新生成项目目标
     * @param proApprovalAdjust
     * @param project
     * @param projectApproval
     */
    private static void saveProGoal(DynamicObject proApprovalAdjust, DynamicObject project, DynamicObject projectApproval) {
        List<DynamicObject> goalList = new ArrayList<>();
        String purpose = proApprovalAdjust.getString("purpose");
        QFilter proIdFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("objstatus", "=", ProjValidEnum.VALID.getValue());
        DynamicObject relationObj = BusinessDataServiceHelper.loadSingle("pmas_projectobjective", new QFilter[]{proIdFilter, statusFilter});
        // Nothing is written when a valid objective already holds exactly the bill's purpose. A
        // null purpose, or no valid objective, always leads to a new one.
        boolean isPurposeSame = relationObj != null && (purpose != null && purpose.equals(relationObj.getString("objective")));
        if (isPurposeSame) {
            return;
        }
        // The new objective is system-generated, valid and already checked. Its create, audit and
        // modify times all share one timestamp, and the creator, auditor and modifier come from
        // the approval bill.
        DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projectobjective"));
        goalList.add(goal);
        // The approval bill's org is read with getPkValue further down to pick the coding rule, so
        // it must be set.
        DynamicObject org = projectApproval.getDynamicObject("org");
        goal.set("org", org);
        goal.set("project", project);
        goal.set("issys", DefaultEnum.YES.getValue());
        goal.set("projkind", projectApproval.get("kind"));
        goal.set("objstatus", ProjValidEnum.VALID.getValue());
        goal.set("billstatus", StatusEnum.CHECKED.getValue());
        goal.set("creator", projectApproval.get("creator"));
        Date now = new Date();
        goal.set("createtime", now);
        goal.set("auditor", projectApproval.get("auditor"));
        goal.set("auditdate", now);
        goal.set("modifier", projectApproval.get("modifier"));
        goal.set("modifytime", now);
        // A first objective gets version 1. Otherwise the old valid one is invalidated with the
        // current user and a note, linked as relationobj, and queued to save with the new one. Its
        // version plus one is used, e.g. 2 becomes 3.
        BigDecimal version = BigDecimal.ONE;
        if (relationObj != null) {
            relationObj.set("objstatus", ProjValidEnum.INVALID.getValue());
            relationObj.set("operationdate", new Date());
            relationObj.set("operator", RequestContext.get().getUserId());
            relationObj.set("opinion", ResManager.loadKDString("已进行调整。", "ProApprovalAdjustOp_0", "pmgt-pmas-opplugin"));
            goal.set("relationobj", relationObj);
            version = relationObj.getBigDecimal("version").add(BigDecimal.ONE);
            goalList.add(relationObj);
        }
        // The name is built from the project name set earlier in the audit and the version.
        goal.set("billname", String.format(ResManager.loadKDString("%1$s_项目目标_%2$s", "ProApprovalAdjustOp_3", "pmgt-pmas-opplugin"), project.get("name"), version));
        // The number comes from the objective's coding rule under the approval bill's org. If the
        // rule yields nothing, the project number and version are used instead, e.g. P001_GOAL_3.
        String billNo = CodeRuleHelper.getBillNo("pmas_projectobjective", goal, org.getPkValue().toString());
        if (StringUtils.isEmpty(billNo)) {
            billNo = project.get("number") + "_GOAL_" + version;
        }
        goal.set("billno", billNo);
        goal.set("version", version);
        goal.set("objective", purpose);
        goal.set("createorg", projectApproval.get("createorg"));
        SaveServiceHelper.save(goalList.toArray(new DynamicObject[0]));
    }

    /**
     * This depth-first walk rewrites the full name of every descendant of parentPro and appends
     * each one to updateProList. It stops at projects without children.
     */
    private void updateFullName(List<DynamicObject> updateProList, ILocaleString parentFullName, DynamicObject parentPro) {
        QFilter parentFilter = new QFilter("parent", "=", parentPro.getPkValue());
        // Only the direct children are queried here, by their parent field.
        DynamicObject[] sonProjects = QueryDataServiceUtils.loadDyn("bd_project", "id,name,fullname", new QFilter[]{parentFilter});
        if (sonProjects == null || sonProjects.length <= 0) {
            return;
        }

        // The children are fetched again by their ids with the bd_project entity type before they
        // are changed and queued for saving.
        Set<Object> sonProjectIdSet = Arrays.stream(sonProjects).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        sonProjects =
                QueryDataServiceUtils.loadDyn(sonProjectIdSet.toArray(), EntityMetadataCache.getDataEntityType("bd_project"));

        // A child's full name is the prefix passed in, a dot, then the child's own name, per
        // language. Adjusted name "B" with child "C" gives "B.C".
        for (DynamicObject sonProject : sonProjects) {
            LocaleString fullName = new LocaleString();
            ILocaleString sonProjectName = sonProject.getLocaleString("name");
            fullName.setLocaleValue_en(String.format("%s.%s", parentFullName.getLocaleValue_en(), sonProjectName.getLocaleValue_en()));
            fullName.setLocaleValue_zh_CN(String.format("%s.%s", parentFullName.getLocaleValue_zh_CN(), sonProjectName.getLocaleValue_zh_CN()));
            fullName.setLocaleValue_zh_TW(String.format("%s.%s", parentFullName.getLocaleValue_zh_TW(), sonProjectName.getLocaleValue_zh_TW()));
            sonProject.set("fullname", fullName);
            updateProList.add(sonProject);

            // The recursion passes the child's new full name as the next prefix, so a grandchild
            // "D" becomes "B.C.D".
            updateFullName(updateProList, fullName, sonProject);
        }
    }

    /**
     * The name check is added only when the existing validators already include one for submit. It
     * then reports every bill whose proname is empty, using its billno in the message.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if ("submit".equals(key)) {
                isAddValid = true;
                break;
            }
        }
        if (isAddValid) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    String operateKey = this.getOperateKey();
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    switch (operateKey) {
                        case "submit":
                            for (ExtendedDataEntity dataEntity : dataEntities) {
                                String proAdjustName = (String) dataEntity.getValue("proname");
                                String billno = (String) dataEntity.getValue("billno");
                                if (StringUtils.isEmpty(proAdjustName)) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”的项目名称字段不能为空。", "ProApprovalAdjustOp_2",
                                            "pmgt-pmas-opplugin"),billno));
                                }
                            }
                            break;
                        default:
                            break;
                    }

                }
            });
        }
    }
}
