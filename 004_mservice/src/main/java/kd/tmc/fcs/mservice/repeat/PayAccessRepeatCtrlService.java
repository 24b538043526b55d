package kd.tmc.fcs.mservice.repeat;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *	付款准入-防重控制
 */
public class PayAccessRepeatCtrlService {
	
	/**
	 * @param bill : 付款准入单据
	 * @param opKey ： 操作编码
	 * @param isWorkFlow ：是否使用工作流，普通的提交审核传false,由工作流触发的审核传true
	 * @throws InterruptedException 
	 */
	public List<String> checkRepeat(Object bill, String opKey, boolean isWorkFlow) throws InterruptedException {
		
		// The caller must pass a DynamicObject array; any other type fails here with a
		// ClassCastException.
		DynamicObject[] bizBills = (DynamicObject[]) bill;
		return new PayAccessRepeatCtrlServiceImpl().checkRepeat(bizBills,opKey,isWorkFlow);
	}
}
