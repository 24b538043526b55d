/*
 * Builds the set of business apps that schedule forms can choose from: every app in the TMC cloud,
 * plus the cas app in FI and the tr app in ESC. That one filter drives a number-and-name tuple
 * set, an id list and combo items.
 */
package kd.tmc.fcs.common.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ScheduleTaskHelper {

    public static QFilter getAppFilter() {
        // 按业务云筛选应用
        String bizCloudProp = "bizcloud.number";
        QFilter tmcFilter = new QFilter(bizCloudProp, "=", "TMC");
        QFilter fiFilter = new QFilter(bizCloudProp, "=", "FI");
        fiFilter.and("number", "=", "cas");
        QFilter escFilter = new QFilter(bizCloudProp, "=", "ESC");
        escFilter.and("number", "=", "tr");
        // The three conditions are OR-ed, and each of FI and ESC is narrowed to a single app
        // number.
        return tmcFilter
                .or(fiFilter)
                .or(escFilter);
    }


    public static Set<Tuple<String, String>> getAppList() {
        // Apps with a blank name are dropped; the set removes duplicate pairs and keeps no order.
        return QueryServiceHelper.query("bos_devportal_bizapp", "number,name", getAppFilter().toArray()).stream()
                .filter(t -> EmptyUtil.isNotBlank(t.getString("name")))
                .map(t -> Tuple.create(t.getString("number"), t.getString("name")))
                .collect(Collectors.toSet());
    }

    /**
     * 获取符合应用过滤条件的所有应用id
     */
    public static List<String> getApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id", getAppFilter().toArray()).stream().map(t -> t.getString("id")).collect(Collectors.toList());
    }

    public static List<ComboItem> getAppComboItems() {
        // Tuple item2, the name, becomes the caption and item1, the number, the value.
        return getAppList().stream().map(t -> new ComboItem(new LocaleString(t.item2), t.item1))
                .collect(Collectors.toList());
    }
}
