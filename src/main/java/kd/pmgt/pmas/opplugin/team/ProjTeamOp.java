package kd.pmgt.pmas.opplugin.team;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.business.helper.ProjTeamOpHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class ProjTeamOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys( PreparePropertysEventArgs e) {
		//添加编辑需要用到的字段，否则服务度会取到空的字段
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("teamentry");
		e.getFieldKeys().add("member");
		e.getFieldKeys().add("telno");
		e.getFieldKeys().add("role");
		e.getFieldKeys().add("note");
		e.getFieldKeys().add("ischarge");
		e.getFieldKeys().add("billname");
		e.getFieldKeys().add("project");
		// The chd and outchd keys are the after-adjustment team entries that the submit checks in
		// the validator read on adjust bills.
		e.getFieldKeys().add("chdteamentry");
		e.getFieldKeys().add("ischargechd");
		e.getFieldKeys().add("chteamouterentry");
		e.getFieldKeys().add("outchdteamentry");
		e.getFieldKeys().add("outerteamentry");
		e.getFieldKeys().add("outerteamuser");
		e.getFieldKeys().add("outteamrole");
		e.getFieldKeys().add("outerteamtelno");
		e.getFieldKeys().add("outerteamdescription");
		e.getFieldKeys().add("entryorg");
		e.getFieldKeys().add("entrycompany");
		e.getFieldKeys().add("outpartner");
		e.getFieldKeys().add("outroleobj");
		e.getFieldKeys().add("entryorg");
		e.getFieldKeys().add("entrycompany");
		e.getFieldKeys().add("outroleobj");
		e.getFieldKeys().add("outpartner");
		e.getFieldKeys().add("outchdpartner");
		e.getFieldKeys().add("outchdroleobj");
		e.getFieldKeys().add("chdorg");
		e.getFieldKeys().add("chdcompany");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only submit and unaudit have pre-transaction work; every other operation key falls
		// through to default and does nothing here.
		switch (operationKey){
			case "submit":
				ProjTeamOpHelper.beforeDoSubmitOp(e);
				break;
			case "unaudit":
				ProjTeamOpHelper.beforeDoUnaudit(e);
				break;
			default:
				break;
		}
	}
	/**
	 * 校验是否能创建/生效
	 * @param obj
	 * @return
	 */
	private boolean checkBillMutex(DynamicObject obj) {
		//如果是建立团队据，继续往下走检查新建单据,如果是调整单，不检查新建单据
		if(BillTypeEnum.NEW.getValue().equals(obj.getString("type"))){
			// Only new-type bills are checked; for adjust bills the method always returns false,
			// so they never count as duplicates.
			DynamicObject proj = obj.getDynamicObject("project");
			Object projPk =proj == null ? null: proj.getPkValue();
			//单据不能重复创建/生效
			List<QFilter> qFilterList = new ArrayList<>();
			// Excluding the bill's own id keeps a re-save of an existing team bill from matching
			// itself; an unsaved bill's id matches none of the stored ones.
			QFilter filter = new QFilter("id", "!=", obj.getPkValue());
			qFilterList.add(filter);
			// With no project on the bill, only the id filter is applied, so any other pmas_team
			// record makes the method return true.
			if(projPk!=null){
				qFilterList.add(new QFilter("project", "=", Long.valueOf(projPk.toString())));
			}
			DynamicObject[] exists = QueryDataServiceUtils.loadDyn("pmas_team","id,billname,billno,billstatus",qFilterList.toArray(new QFilter[0]));
			// Any matching record counts, whatever its billstatus, so a second team for the same
			// project is flagged even if the first is still a draft.
			return exists.length > 0;
		}
		return false;
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// In both branches the helper runs first, and then the document library is synchronised
		// from the bill as reloaded from the database.
		switch (operationKey){
			case "audit":
				ProjTeamOpHelper.doBeginAudit(dataEntities);
				//审核通过后，更新文档管理库配置的授权用户信息
				updateDocLibNameByAudit(dataEntities);
				break;
			case "unaudit":
				ProjTeamOpHelper.doBeginUnAudit(dataEntities);
				//反审核通过后，更新文档管理库配置的授权用户信息
				updateDocLibNameByUnAudit(dataEntities);
				break;
			default:
				break;
		}
	}

	/**
	 * 审核通过后，需要更新到文档管理库上的用户信息
	 * @param dataEntities
	 */
	private void updateDocLibNameByAudit(DynamicObject[] dataEntities){
		// Each bill is reloaded as pmas_teamadjust so that every entry is present, including
		// fields not declared in onPreparePropertys; the bill must have a project, because its pk
		// is read without a null check.
		for (DynamicObject dataEntity : dataEntities) {
			//从DB重新加载
			dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),"pmas_teamadjust");
			//项目信息
			DynamicObject project = dataEntity.getDynamicObject("project");
			QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
			// Bills whose project has no document library record are skipped without error.
			DynamicObject libName = BusinessDataServiceHelper.loadSingle("pmdc_doclibname",new QFilter[]{projectFilter});
			//如果配置了对应项目的文档管理库
			if(libName != null){
				//获取用户记录数据
				DynamicObjectCollection authUserEntry = libName.getDynamicObjectCollection("authuserentry");
				//删除原有系统生成的
				Iterator<DynamicObject> iterator = authUserEntry.iterator();
				// Deleting every row flagged userautogen means each audit rebuilds the generated
				// rows from scratch, so members who left the team lose their generated access
				// while rows added by hand are kept.
				while (iterator.hasNext()){
					DynamicObject entity = iterator.next();
					boolean autoGen = entity.getBoolean("userautogen");
					if(autoGen){
						iterator.remove();
					}
				}
				//1、获取当前所有的授权用户
				Set<Long> currentAuthUserSet = authUserEntry.stream().map(dyn -> dyn.getDynamicObject("authuserid").getLong("id"))
						.collect(Collectors.toSet());
				//2、遍历变更后的团队成员，判断授权用户是否已经存在，如果已存在，则跳过，否则就新增记录
				DynamicObjectCollection teamUserEntry = dataEntity.getDynamicObjectCollection("chdteamentry");
				DynamicObjectCollection teamOuterUserEntry = dataEntity.getDynamicObjectCollection("outchdteamentry");
				Set<Long> userIdSet = new HashSet<>(16);
				for (DynamicObject teamUser : teamUserEntry) {
					userIdSet.add(teamUser.getDynamicObject("chdmember").getLong("id"));
				}
				for (DynamicObject outUser : teamOuterUserEntry) {
					userIdSet.add(outUser.getDynamicObject("outchdpartner").getLong("id"));
				}
				// Example: hand rows {5} and team {5, 7, 9} leave {7, 9}, so two generated rows
				// are added and user 5 keeps the hand row.
				userIdSet.removeAll(currentAuthUserSet);
				//3、新增记录到文档管理库
				for (Long user : userIdSet) {
					// Building the row from the collection's own type gives it the entry's fields,
					// so it can be added to authUserEntry.
					DynamicObject authUser = new DynamicObject(authUserEntry.getDynamicObjectType());
					authUser.set("authuserid", user);
					//默认部门
					Long orgId = UserServiceHelper.getUserMainOrgId(user);
					authUser.set("authuserdep", orgId);
					authUser.set("userautogen", Boolean.TRUE);
					authUserEntry.add(authUser);
				}
				//4.保存
				SaveServiceHelper.save(new DynamicObject[]{libName});
			}
		}
	}

	/**
	 * Mirrors updateDocLibNameByAudit, but it rebuilds the generated rows from nowteamentry
	 * (member) and outnowteamentry (outpartner) instead of the after-adjustment entries.
	 */
	private void updateDocLibNameByUnAudit(DynamicObject[] dataEntities){
		for (DynamicObject dataEntity : dataEntities) {
			//从DB重新加载
			dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),"pmas_teamadjust");
			//项目信息
			DynamicObject project = dataEntity.getDynamicObject("project");
			QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
			DynamicObject libName = BusinessDataServiceHelper.loadSingle("pmdc_doclibname",new QFilter[]{projectFilter});
			//如果配置了对应项目的文档管理库
			if(libName != null){
				//获取用户记录数据
				DynamicObjectCollection authUserEntry = libName.getDynamicObjectCollection("authuserentry");
				//删除原有系统生成的
				Iterator<DynamicObject> iterator = authUserEntry.iterator();
				while (iterator.hasNext()){
					DynamicObject entity = iterator.next();
					boolean autoGen = entity.getBoolean("userautogen");
					if(autoGen){
						iterator.remove();
					}
				}
				//1、获取当前所有的授权用户
				Set<Long> currentAuthUserSet = authUserEntry.stream().map(dyn -> dyn.getDynamicObject("authuserid").getLong("id"))
						.collect(Collectors.toSet());
				//2、遍历变更后的团队成员，判断授权用户是否已经存在，如果已存在，则跳过，否则就新增记录
				DynamicObjectCollection teamUserEntry = dataEntity.getDynamicObjectCollection("nowteamentry");
				DynamicObjectCollection teamOuterUserEntry = dataEntity.getDynamicObjectCollection("outnowteamentry");
				Set<Long> userIdSet = new HashSet<>(16);
				for (DynamicObject teamUser : teamUserEntry) {
					userIdSet.add(teamUser.getDynamicObject("member").getLong("id"));
				}
				for (DynamicObject outUser : teamOuterUserEntry) {
					userIdSet.add(outUser.getDynamicObject("outpartner").getLong("id"));
				}
				userIdSet.removeAll(currentAuthUserSet);
				//3、新增记录到文档管理库
				for (Long user : userIdSet) {
					DynamicObject authUser = new DynamicObject(authUserEntry.getDynamicObjectType());
					authUser.set("authuserid", user);
					//默认部门
					Long orgId = UserServiceHelper.getUserMainOrgId(user);
					authUser.set("authuserdep", orgId);
					authUser.set("userautogen", Boolean.TRUE);
					authUserEntry.add(authUser);
				}
				//4.保存
				SaveServiceHelper.save(new DynamicObject[]{libName});
			}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		List<AbstractValidator> validators = e.getValidators();
		//仅当已有保存或提交操作的校验器时，才添加自定义校验
		boolean isAddValid = false;
		// The scan stops at the first validator whose key is save or submit; if none exists, no
		// custom validator is added for this operation.
		for(AbstractValidator val : validators){
			String key = val.getOperateKey();
			if(StringUtils.equals("save", key) || StringUtils.equals("submit", key)){
				isAddValid = true;
				break;
			}
		}
		if(isAddValid){
			e.getValidators().add(new AbstractValidator() {
				@Override
				public void validate() {
					String operateKey = this.getOperateKey();
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject obj = dataEntity.getDataEntity();
						// The entity name separates adjust bills (pmas_teamadjust) from new team
						// bills, because only adjust bills carry the adjustment entries.
						String billSign = obj.getDynamicObjectType().getName();
						switch (operateKey) {
							case "save":
								// Saving a new team when another team bill already exists for the
								// project attaches the duplicate message to this bill.
								if(checkBillMutex(obj)){
									this.addMessage(dataEntity,String.format(ResManager.loadKDString("单据编号：%1$s，项目：%2$s。已创建团队，请勿重复新增。", "ProjTeamOp_6", "pmgt-pmas-opplugin"),
											obj.getString("billno"),obj.getString("project.name")));
								}
								break;
							case "submit":
								if (StringUtils.equals("pmas_teamadjust", billSign)) {
									DynamicObjectCollection chTeamEntrys = obj.getDynamicObjectCollection("chteamentry");
									DynamicObjectCollection outChTeamEntrys = obj.getDynamicObjectCollection("chteamouterentry");
									// An adjust bill with both adjustment collections empty is
									// rejected; a row in either collection is enough to pass.
									if(CollectionUtils.isEmpty(chTeamEntrys) && CollectionUtils.isEmpty(outChTeamEntrys)){
										this.addErrorMessage(dataEntity, ResManager.loadKDString("调整明细（内部人员或者外部）需至少有一行调整记录。", "ProjTeamOp_7", "pmgt-pmas-opplugin"));
									}
									//调整后的外部人员不能有姓名和角色都相同的重复记录
									DynamicObjectCollection outChdTeamEntrys = obj.getDynamicObjectCollection("outchdteamentry");
									if (!CollectionUtils.isEmpty(outChdTeamEntrys)) {
										// line is the 1-based row number of the row under test and
										// is used only in the message.
										int line = 1;
										for (DynamicObject targetObj : outChdTeamEntrys) {
											String targetMember = "";
											DynamicObject outchdpartner = targetObj.getDynamicObject("outchdpartner");
											if (outchdpartner != null) {
												targetMember = outchdpartner.getString("name");
											}
											DynamicObject targetRole = targetObj.getDynamicObject("outchdroleobj");
											String finalTargetMember = targetMember;
											// Each row is counted against every row, itself
											// included, so a count above 1 means at least one
											// other row has the same partner name and role. Names
											// are compared, not ids, so two rows with no partner
											// match on the empty name.
											long count = outChdTeamEntrys.stream().filter(itemObj -> {
												String member = "";
												DynamicObject memberDyn = itemObj.getDynamicObject("outchdpartner");
												if (memberDyn != null) {
													member = memberDyn.getString("name");
												}
												DynamicObject role = itemObj.getDynamicObject("outchdroleobj");
												boolean isCompare = false;
												// Two null roles count as equal, while a null role
												// never matches a set role.
												if (role == null && targetRole == null) {
													isCompare = true;
												} else {
													if (!(role == null || targetRole == null)) {
														isCompare = role.getPkValue().equals(targetRole.getPkValue());
													}
												}
												return StringUtils.equals (finalTargetMember,member) && isCompare;
											}).count ();
											// Example: rows (A,R), (B,R), (A,R) give count 2 at
											// row 1, so row 1 is reported. The loop then stops, so
											// at most one duplicate message is raised per bill.
											if (count > 1) {
												this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("项目团队调整后，“外部人员”已存在与第%1$s行重复的记录（姓名：%2$s，角色：%3$s）。", "ProjTeamOp_8", "pmgt-pmas-opplugin"), line, targetMember, targetRole != null ? targetRole.getString("name") : null));
												break;
											}
											line++;
										}
									}
								}
								if(BillTypeEnum.NEW.getValue().equals(obj.getString("type"))){
									//检查项目管理员是否存在记录，如果不存在，需要抛出警告来提醒用户填写
									DynamicObjectCollection entries = obj.getDynamicObjectCollection("teamentry");
									// An empty team entry raises no warning; the warning appears
									// only when rows exist and none has ischarge set.
									if (!entries.isEmpty()) {
										boolean isExistCharge = false;
										for ( DynamicObject teamObj : entries) {
											isExistCharge = teamObj.getBoolean("ischarge");
											if (isExistCharge) {
												break;
											}
										}
										if (!isExistCharge) {
											this.addWarningMessage(dataEntity,ResManager.loadKDString("当前项目未设置项目管理员。", "ProjTeamOp_10", "pmgt-pmas-opplugin"));
										}
									}
									if(checkBillMutex(obj)){
										this.addMessage(dataEntity,String.format(ResManager.loadKDString("单据编号：%1$s，项目：%2$s。已创建团队，请勿重复新增。", "ProjTeamOp_6", "pmgt-pmas-opplugin"),
												obj.getString("billno"),obj.getString("project.name")));
									}
									// This break ends the submit case for new bills, so the
									// adjust-type block below never runs for them.
									break;
								}
								if(BillTypeEnum.ADJUST.getValue().equals( obj.getString("type")) ){
									boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
									// A bill already stored with a non-zero id is reloaded so that
									// chdteamentry is complete; the new obj is used only for the
									// manager check that follows.
									if(fromDatabase && (Long)obj.getPkValue()!=0){
										obj= BusinessDataServiceHelper.loadSingle(obj.getPkValue(),"pmas_teamadjust");
									}
									DynamicObjectCollection chdEntries = obj.getDynamicObjectCollection("chdteamentry");
									if (!chdEntries.isEmpty()) {
										boolean isExistCharge = false;
										for (DynamicObject entry :chdEntries) {
											// The first row with ischargechd set ends the search;
											// the warning is raised only when rows exist and none
											// is marked.
											Boolean ischarge = (Boolean)entry.get("ischargechd");
											if (ischarge) {
												isExistCharge = true;
												break;
											}
										}
										if (!isExistCharge) {
											this.addWarningMessage(dataEntity,ResManager.loadKDString("当前项目未设置项目管理员。", "ProjTeamOp_10", "pmgt-pmas-opplugin"));
										}
									}
								}
								break;
							default:
								break;
						}
					}
				}
			});
		}
	}
}
