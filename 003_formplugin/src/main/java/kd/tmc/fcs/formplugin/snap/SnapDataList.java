/*
 * Lists snapshot records, adding to the base list's filters one that drops every record whose
 * number begins with DecAnls.
 */
package kd.tmc.fcs.formplugin.snap;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 快照数据列表，排除编码以DecAnls开头的数据
 */
public class SnapDataList extends AbstractTmcBillBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter qFilter =new QFilter("number","not like","DecAnls%");
        e.getQFilters().add(qFilter);
    }
}
