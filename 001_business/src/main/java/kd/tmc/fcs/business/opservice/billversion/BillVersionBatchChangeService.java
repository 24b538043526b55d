/*
 * Applies one set of field changes to many bills of a single entity type and saves them. process
 * reads the target entity name, a JSON id set and the change rows from the first selected record,
 * and takes a mutex for each bill id. It converts each change value to a typed value through
 * transPropToMap. It then loads the bills, adds a batch change-history entry to each, writes the
 * values to header fields and to every row of the named entries, and saves all bills in a new
 * transaction. Locks that were granted are released in the finally block, whether the update
 * succeeds or fails.
 */
package kd.tmc.fcs.business.opservice.billversion;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 单据批量变更操作
 */
public class BillVersionBatchChangeService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(BillVersionBatchChangeService.class);

	/**
	 * Adds the three properties that process reads from the operation record to the selector list.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("entityname");
		sic.add("idsetstr");
		sic.add("entry");
		return sic;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// Only the first record is used. It carries the entity name, the id set and the change
		// rows for the whole batch.
		DynamicObject dataEntity = dataEntities[0];
		String entityName = dataEntity.getString("entityname");
		String idSetStr = dataEntity.getString("idsetstr");
		Set<Long> idSet = SerializationUtils.fromJsonString(idSetStr, Set.class);
		// The mutex service takes ids as strings, so each id is converted with String.valueOf.
		List<String> idStrs = idSet.stream().map(String::valueOf).collect(Collectors.toList());

		// Starts as an empty list so the finally block can check its size even when batchRequest
		// throws before the assignment.
		List<String> requestIds = new ArrayList<>(10);
		try {
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(idStrs, entityName, "BillBatchChange");
			// The boolean in the map says whether the lock on that id was granted. Granted ids are
			// kept so they can be released; refused ids end the run.
			requestIds = request.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
			List<String> requestFailIds = request.entrySet().stream().filter(s -> !s.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());

			// One refused lock aborts the whole batch before any bill is loaded. The locks that
			// were granted are still released in finally.
			if (EmptyUtil.isNoEmpty(requestFailIds)) {
				logger.info("单据批量变更获取不到锁的ID：" + JSON.toJSONString(requestFailIds));
				throw new KDBizException(ResManager.loadKDString("获取不到单据批量变更互斥锁，请稍后处理。", "BillVersionBatchChangeService_0", "tmc-fcs-mservice", new Object[0]));
			}

			//构造数据
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
			// Field metadata of the entity, looked up by the bare property name for both header
			// and entry changes.
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");

			//先按头，构造
			List<DynamicObject> headPropList = entrys.stream().filter(s -> !s.getString("changefield").contains(".")).collect(Collectors.toList());

			Map<String, Object> headMap = new HashMap<>(headPropList.size());
			for (DynamicObject headProp : headPropList) {
				String headChangeProp = headProp.getString("changefield");
				String headChangeValue = headProp.getString("afterchangeval");
				transPropToMap(headMap, allFields, headChangeProp, headChangeValue);
			}

			//再按照分录属性，构造
			Map<String, List<DynamicObject>> entryPropMap = entrys.stream().filter(s -> s.getString("changefield").contains("."))
					.collect(Collectors.groupingBy(e -> e.getString("changefield").split("\\.")[0]));

			// Builds one value map per entry. For "entryentity.amount", the group key is
			// "entryentity" and the converted value is stored under "amount". Only the text
			// between the first and second dots is used as the field name.
			Map<String, Map<String, Object>> entryAllMap = new HashMap<>(entryPropMap.size());
			for (Map.Entry<String, List<DynamicObject>> grpEntry : entryPropMap.entrySet()) {
				String entryName = grpEntry.getKey();
				List<DynamicObject> entryPropList = grpEntry.getValue();

				Map<String, Object> entryMap = new HashMap<>(entryPropList.size());
				for (DynamicObject entryProp : entryPropList) {
					String entryChangeProp = entryProp.getString("changefield");
					String entryChangeValue = entryProp.getString("afterchangeval");
					transPropToMap(entryMap, allFields, entryChangeProp.split("\\.")[1], entryChangeValue);
				}
				entryAllMap.put(entryName, entryMap);
			}

			// Loads the bills named in the id set, using the entity's full metadata.
			DynamicObject[] historyData = TmcDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType(entityName));
			// Each bill gets a "batch" change-history entry before its values are overwritten.
			for ( DynamicObject history : historyData ) {
				//加入变更历史
				BillChangeHistoryHelper.addChangeHistory(null, "", "", "", "batch", history);

				// 处理单据头字段
				for (Map.Entry<String, Object> headEntry : headMap.entrySet()) {
					String entryKey = headEntry.getKey();
					Object value = headEntry.getValue();
					// transPropToMap adds the "_mulbasedata" suffix, and the property name is the
					// text before that suffix.
					if (entryKey.contains("_mulbasedata")) {
						// 多选基础资料
						String prop = entryKey.substring(0, entryKey.lastIndexOf("_mulbasedata"));
						// 构建多选基础资料
						DynamicObjectCollection collection = TmcDataServiceHelper.generateMultiPropValue(history, prop, (DynamicObject[]) value);
						// generateMultiPropValue builds this bill's multi-select collection from
						// the base data objects loaded earlier.
						history.set(prop, collection);
					} else {
						// Any other key maps straight to a header property, and its value is
						// already converted.
						history.set(entryKey, value);
					}
				}

				// 处理单据体字段
				for (Map.Entry<String, Map<String, Object>> entryAllEntry : entryAllMap.entrySet()) {
					String entryName = entryAllEntry.getKey();
					DynamicObjectCollection historyEntrys = history.getDynamicObjectCollection(entryName);
					// A bill with no rows in this entry is skipped, and no rows are created for
					// it.
					if(EmptyUtil.isEmpty(historyEntrys)){
						continue;
					}
					Map<String, Object> entryMap = entryAllEntry.getValue();
					// Every existing row receives the same values.
					for (DynamicObject historyEntry : historyEntrys) {
						// 处理单据体字段
						for (Map.Entry<String, Object> entryEntry : entryMap.entrySet()) {
							String entryKey = entryEntry.getKey();
							Object value = entryEntry.getValue();

							if (entryKey.contains("_mulbasedata")) {
								// 多选基础资料
								String prop = entryKey.substring(0, entryKey.lastIndexOf("_mulbasedata"));
								// 构建多选基础资料
								DynamicObjectCollection collection = historyEntry.getDynamicObjectCollection(prop);
								// Clearing first replaces the selection instead of appending to
								// it. Each new row stores only the base data id, in fbasedataid.
								collection.clear();
								DynamicObject[] changeValues = (DynamicObject[]) value;
								for (DynamicObject changeValue : changeValues) {
									DynamicObject baseDataRow = collection.addNew();
									baseDataRow.set("fbasedataid", changeValue.getPkValue());
								}
								historyEntry.set(prop, collection);
							} else {
								historyEntry.set(entryKey, value);
							}
						}
					}
				}
			}
			// All bills are saved together. If saving fails, the exception propagates after
			// saveSourBill rolls back.
			this.saveSourBill(historyData);
		} finally {
			// Only ids whose lock was granted are released, under the same entity name and
			// "BillBatchChange" key that were used to request them.
			if (requestIds.size() > 0) {
				MutexServiceHelper.batchRelease(requestIds, entityName, "BillBatchChange");
				logger.info("释放批量变更锁:" + JSON.toJSONString(requestIds));
			}
		}
	}

	/**
	 * Saves in a transaction opened with TX.requiresNew, separate from any caller transaction. Any
	 * Throwable marks the transaction for rollback and is rethrown, and try-with-resources closes
	 * the handle in both cases.
	 */
	private void saveSourBill( DynamicObject[] historyData ) {
		try ( TXHandle h = TX.requiresNew() ) {
			try {
				SaveServiceHelper.save( historyData );
			} catch ( Throwable e ) {
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Converts a text value to the type the property needs and puts it in map under the property
	 * name. Base data becomes a Long id. Multi-select base data becomes loaded objects stored
	 * under the name plus "_mulbasedata". Date fields become a Date. Combo, text, boolean and
	 * decimal values stay strings. A property of any other type, or a name not found in allFields
	 * (null fails every instanceof test), adds nothing, so that change is dropped.
	 */
	private void transPropToMap(Map<String, Object> map, Map<String, IDataEntityProperty> allFields, String changeProp, String changeValue){
		IDataEntityProperty property = allFields.get(changeProp);

		if (property instanceof BasedataProp) {
			// A non-numeric value makes Long.parseLong throw NumberFormatException.
			map.put(changeProp, Long.parseLong(changeValue));
		} else if (property instanceof MulBasedataProp) {
			//多选基础资料
			String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
			Object[] pkIdArr;
			// Ids are separated by ";", so "101;102" becomes [101, 102] and "101" becomes a
			// one-element array.
			if(changeValue.contains(";")){
				pkIdArr = Arrays.stream(changeValue.split(";")).map(Long::parseLong).toArray();
			} else {
				pkIdArr = new Long[]{Long.parseLong(changeValue)};
			}
			Map<Object, DynamicObject> mulData = TmcDataServiceHelper.loadFromCache(pkIdArr, baseEntityId);
			// The suffixed key tells process to rebuild the multi-select collection instead of
			// setting the value directly.
			map.put(changeProp + "_mulbasedata", mulData.values().toArray(new DynamicObject[0]));
		} else if (property instanceof DateTimeProp) {
			// DateProp is tested inside this branch, so date-only fields are parsed with
			// yyyy-MM-dd and other date-time fields with the full pattern.
			String format = "yyyy-MM-dd HH:mm:ss";
			if (property instanceof DateProp) {
				format = "yyyy-MM-dd";
			}
			map.put(changeProp, DateUtils.stringToDate(changeValue, format));
		} else if (property instanceof ComboProp || property instanceof TextProp || property instanceof BooleanProp
				|| property instanceof DecimalProp) {
			map.put(changeProp, changeValue);
		}
	}
}
