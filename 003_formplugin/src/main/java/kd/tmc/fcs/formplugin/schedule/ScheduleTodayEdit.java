/*
 * Builds a view of today's schedule runs split into six four-hour cards. When new data is created,
 * it marks the time icons, labels, progress bar and current panel for the present hour. It then
 * merges today's run logs with the runs still due from each enabled proposal's Quartz cron and
 * fills each card's entry table. After binding, the cached panelMap sets each row's colour and
 * decides whether the extra-runs tag and the log button show, so afterCreateNewData must run
 * before afterBindData. Double-clicking a row opens the proposal's bill, and the log button opens
 * the log list for that row.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.enums.ScheduleTodayStatusEnum;
import kd.tmc.fcs.common.helper.OpenBillHelper;

/**
 * 当日任务表单插件
 *
 */
public class ScheduleTodayEdit extends AbstractFormPlugin implements CellClickListener {

    /**
     * Grouped by hour area, which is 0 to 5 for hours 0–23. It is filled in drawScheduleItem
     * during afterCreateNewData and read in drawEntryView during afterBindData. It stays null when
     * there are no items, and drawEntryView then returns early. A key k is drawn on the card whose
     * suffix is k + 1.
     */
    private Map<Integer, List<ScheExecItem>> panelMap;
    private static final String FINISH_IMG_KEY = "/icons/pc/state/completed_13_13.png";
    private static final String SELECT_IMG_KEY = "/icons/pc/state/selected_13_13.png";
    private static final String NO_START_IMG_KEY = "/icons/pc/state/not_passing_13_13.png";

    //每个卡片的后缀
    private static final List<BetweenHour> CARD_SUFFIX_ARRAY = new LinkedList<>();

    // 每个卡片的分钟数
    private static final int CARD_MINUTES = 240;

    static {

        // Each entry holds the control suffix, the zero-based area index and a half-open hour
        // range. The suffix is always index + 1, matching the hour / 4 + 1 arithmetic used for
        // panel keys, so the order and values of these six rows must stay in step with it.
        CARD_SUFFIX_ARRAY.add(new BetweenHour("1", 0, 0, 4));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("2", 1, 4, 8));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("3", 2, 8, 12));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("4", 3, 12, 16));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("5", 4, 16, 20));
        CARD_SUFFIX_ARRAY.add(new BetweenHour("6", 5, 20, 24));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (BetweenHour item : CARD_SUFFIX_ARRAY) {
            // Each of the six cards has its own entry control "explan1" to "explan6", and
            // double-clicks on any of them reach cellDoubleClick.
            EntryGrid gridControl = this.getControl("explan" + item.column);
            gridControl.addCellClickListener(this);

            // The per-card log button "viewlogN" is handled in click, which recovers N from its
            // key.
            addClickListeners("viewlog" + item.column);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //更新显示时间图标信息
        this.updateTimeLabel();
        this.drawScheduleItem();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.drawEntryView();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();

        if (source instanceof Control) {
            String key = ((Control)source).getKey();
            // The suffix is cut from the key, so "viewlog3" reads the current row of "explan3".
            if (key.startsWith("viewlog")) {
                String suffix = key.substring("viewlog".length());
                int index = this.getModel().getEntryCurrentRowIndex("explan" + suffix);
                this.showScheduleLogList(suffix, index);
            }
        }
    }

    private void showScheduleLogList(String suffix, int row) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("explan" + suffix);

        // The row's taskid field is passed to the log list as the "sumlogid" custom parameter, so
        // the list can narrow itself to that entry.
        String logId = entryEntity.get(row).getString("taskid" + suffix);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcs_schedule_log");
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setCustomParam("sumlogid", logId);
        this.getView().showForm(parameter);
    }

    /**
     * 更新时间图标信息
     */
    private void updateTimeLabel() {
        //当前小时在哪个区间
        int indexHour = checkWhereTime();
        //当前区间之前都变成完成状态的图标
        for (int i = 0; i < indexHour; i++) {
            // Images before the current area are marked finished. For example, at 10:30 the index
            // is 2, so timeimg0 and timeimg1 get the completed icon.
            String imgKey = "timeimg" + i;
            this.updateImgControl(FINISH_IMG_KEY, imgKey);
        }
        //当前区间变成选中状态的图标
        this.updateImgControl(SELECT_IMG_KEY, "timeimg" + indexHour);
        //当前区间之后变成未开始状态的图标
        for (int i = indexHour + 1; i < CARD_SUFFIX_ARRAY.size() + 1; i++) {
            // The bound runs up to size() inclusive, so timeimg indexes from indexHour + 1 through
            // 6 get the not-started icon. At 10:30 that is timeimg3 to timeimg6.
            this.updateImgControl(NO_START_IMG_KEY, "timeimg" + i);
        }

        //更新label的颜色，选中：橙色 = #FF9400 未选中：#999999 灰色
        BetweenHour curBetweenHour = CARD_SUFFIX_ARRAY.get(indexHour);
        for (BetweenHour betweenHour : CARD_SUFFIX_ARRAY) {

            int beginHour = betweenHour.beginHour;

            // A fresh label is built for every area. Only the current one gets the highlight
            // colour, so the previously highlighted label is reset to grey on each load.
            LabelAp label = new LabelAp();
            if (betweenHour == curBetweenHour) {
                label.setForeColor("#FF9400");
            } else {
                label.setForeColor("#999999");
            }

            // The label shows the area's begin hour, such as "8:00", and its key uses the same
            // number, such as timelabel8, not the card suffix.
            label.setName(new LocaleString(beginHour + ":00"));
            label.setFontSize(18);
            label.setKey("timelabel" + beginHour);
            this.getView().updateControlMetadata("timelabel" + beginHour, label.createControl());
        }

        //当前面板颜色为蓝色= #EFF3FF
        String curPanel = "taskpanel" + (LocalTime.now().getHour() / 4 + 1);
        // The panel suffix is hour / 4 + 1, the same as the BetweenHour column. At 13:00 that
        // gives 3 + 1, so taskpanel4 is tinted.
        this.getView().updateControlMetadata(curPanel, Collections.singletonMap("bc", "#EFF3FF"));
    }

    private void drawScheduleItem() {

        //查询今日发布的总计划
        List<ScheExecItem> execItem = this.getTodayExecItem();
        if (EmptyUtil.isNoEmpty(execItem)) {
            // Items are grouped by hour area, so each map value becomes exactly one card's table
            // in renderingItemArea.
            panelMap = execItem.stream().collect(Collectors.groupingBy(ScheExecItem::getHourArea));
            List<Tuple<String, TableValueSetter>> tables =
                    panelMap.values().stream().map(this::renderingItemArea).collect(Collectors.toList());
            this.fillGridRow(tables);
        }
    }

    private void drawEntryView() {

        // Without items nothing was rendered, so there are no rows to style.
        if (EmptyUtil.isEmpty(this.panelMap)) {
            return;
        }

        Object frequency = this.getModel().getValue("highfrequency");
        // The slot is the number of runs that fit in a 240-minute card at the configured
        // frequency. With highfrequency 60 the slot is 4, so an item with count 4 hides the
        // "muchtagap" tag and one with count 5 keeps it. A frequency of 0 gives Infinity, which
        // hides the tag on every row.
        double slot = CARD_MINUTES / Double.parseDouble(frequency.toString());
        for (Map.Entry<Integer, List<ScheExecItem>> entry : this.panelMap.entrySet()) {
            String suffix = String.valueOf(entry.getKey() + 1);
            // Row i here matches position i in entry.getValue(). This holds because
            // renderingItemArea sorted that same list in place before adding rows in that order.
            CardEntry cardEntry = this.getControl("explan" + suffix);

            for (int i = 0; i < entry.getValue().size(); i++) {
                ScheExecItem item = entry.getValue().get(i);

                // The card's background takes the colour that ScheduleTodayStatusEnum maps from
                // the item's exec result.
                cardEntry.setCustomProperties("explan" + suffix, i, Collections.singletonMap("backcardap" + suffix,
                        Collections.singletonMap("bc", ScheduleTodayStatusEnum.getEnumByValue(item.getExecResult()).getColor())));
                if (slot >= item.getCount()) {
                    cardEntry.setChildVisible(Boolean.FALSE, i, "muchtagap" + suffix);
                }

                // Items without a task id have no log to open, so their log button is hidden.
                if (EmptyUtil.isBlank(item.getTaskId())) {
                    cardEntry.setChildVisible(Boolean.FALSE, i, "viewlog" + suffix);
                }
            }
        }
    }

    /**
     * 根据当前时间判断是在哪个时间段
     * return index
     */
    private int checkWhereTime() {

        LocalTime now = LocalTime.now();
        for (BetweenHour betweenHour : CARD_SUFFIX_ARRAY) {
            if (betweenHour.inHours(now.getHour())) {
                // Elapsed seconds today feed the day progress bar. At 12:00:00 this is 43200 * 100
                // / 86400 = 50, and integer division truncates partial percents.
                int todySecond = now.getHour() * 60 * 60 + now.getMinute() * 60 + now.getSecond();
                int precent = todySecond * 100 / (24 * 60 * 60);
                ProgressBar progressBar = this.getControl("progressbarap5");
                progressBar.setPercent(precent);
                // The progress bar is only set when an area matches. The six ranges cover hours
                // 0–23, so the fallback 0 below is reached only if that list changes.
                return betweenHour.index;
            }
        }
        return 0;
    }

    /**
     * 更新图标信息
     *
     * @param finishImgKey key
     * @param imgKey       控件
     */
    private void updateImgControl(String finishImgKey, String imgKey) {
        // Normal and hover images are given the same key, so hovering does not change the icon.
        ImageAp img = new ImageAp();
        img.setKey(imgKey);
        img.setImageKey(finishImgKey);
        img.setImageHoverKey(finishImgKey);
        this.getView().updateControlMetadata(imgKey, img.createControl());
    }

    /**
     * 获取一天之内需要执行的调度方案
     *
     * @return 一天之内
     */
    private List<ScheExecItem> getTodayExecItem() {


        // The day runs from startTime to nextDay, one day later. The log query below uses only the
        // lower bound.
        Date startTime = DateUtils.getDataFormat(new Date(), true);
        Date nextDay = DateUtils.getNextDay(startTime, 1);

        //这一天已经执行过的记录
        List<ScheExecItem> itemList = QueryServiceHelper.query("fcs_schedule_log",
                "id,createtime,schedule,result",
                new QFilter("createtime", ">=", startTime).toArray())
                .stream().filter(t -> Objects.nonNull(t.getDate("createtime")))
                .map(t -> new ScheExecItem(t.getLong("schedule"), t.getDate("createtime"),
                        t.getString("result"), t.getLong("id")))
                .collect(Collectors.groupingBy(t -> ScheduleTodayStatusEnum.PROCESSING.getValue()
                        .equals(t.getExecResult()) + "#" + t.getHourArea() + "#" + t.getScheduleId()))
                .values().stream().filter(EmptyUtil::isNoEmpty)
                // 取执行开始时间最新的一个
                .map(this::getLastItem).collect(Collectors.toList());

        //所有发布的调度方案
        Map<Long, String> scheMap = QueryServiceHelper.query("fcs_schedule_proposal",
                "id,scheplan", new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).toArray())
                .stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("scheplan")));

        // With no enabled proposals there is nothing to predict, so only the log entries are
        // returned, and they are left unmerged.
        if (scheMap.isEmpty()) {
            return itemList;
        }

        //调度方案
        Set<String> planSet = new HashSet<>(scheMap.values());

        // This selects the schedules referenced by enabled proposals whose active period overlaps
        // the day: starttime before nextDay and endtime after startTime.
        QFilter[] planFilter = {
                new QFilter("id", "in", planSet),
                new QFilter("starttime", "<", nextDay),
                new QFilter("endtime", ">", startTime)
        };

        Map<String, DynamicObject> scheduleMap =
                        QueryServiceHelper.query("sch_schedule", "id,plan,starttime,endtime", planFilter)
                                .stream().collect(Collectors.toMap(t -> t.getString("id"), Function.identity()));
        // If none overlap, logged items are returned unmerged, just as in the empty-proposal case.
        if (EmptyUtil.isEmpty(scheduleMap)) {
            return itemList;
        }

        // A proposal whose plan id is missing from scheduleMap gets null, and planExecStream turns
        // that into an empty stream.
        List<ScheExecItem> unStart = scheMap.entrySet().stream().flatMap(t -> this
                .planExecStream(t.getKey(), scheduleMap.get(t.getValue())))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(unStart)) {
            itemList.addAll(unStart);
        }

        // Only the current area can hold both logs and predicted runs, since predictions start
        // after now. So only that area is merged per schedule.
        int curArea = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 4;
        Map<Boolean, List<ScheExecItem>> curAreaMap = itemList.stream()
                .collect(Collectors.partitioningBy(t -> curArea == t.getHourArea()));

        // Within the current area each schedule is reduced by mergeStartedSchema to at most two
        // items: one processing and one not. Items from other areas are appended unchanged.
        List<ScheExecItem> curItemList = curAreaMap.computeIfAbsent(Boolean.TRUE, t -> Collections.emptyList()).stream()
                .collect(Collectors.groupingBy(ScheExecItem::getScheduleId))
                .values().stream().map(this::mergeStartedSchema)
                .flatMap(Collection::stream).collect(Collectors.toList());
        Optional.ofNullable(curAreaMap.get(Boolean.FALSE)).ifPresent(curItemList::addAll);
        return curItemList;
    }

    private Stream<ScheExecItem> planExecStream(Long schId, DynamicObject plan) {
        // A null plan means the proposal's schedule was filtered out or not found, so it
        // contributes no runs.
        if (Objects.isNull(plan)) {
            return Stream.empty();
        }

        // 查询今日执行的时间
        return this.getTodayDateList(plan.getString("plan"),
                plan.getDate("starttime").getTime(),
                plan.getDate("endtime").getTime())
                .stream().collect(Collectors.groupingBy(this::getHourArea)).values().stream()
                .filter(EmptyUtil::isNoEmpty)
                // 获取每一个时间区间最小的时间
                .map(t -> getFirstElement(t, Function.identity(), true))
                // 转成调度执行实例
                .map(t -> new ScheExecItem(schId, t.item1, t.item2));
    }

    /**
     * 执行开始时间取最后一次
     *
     * @param items 时间执行列表
     * @return 最后执行的一条
     */
    private ScheExecItem getLastItem(List<ScheExecItem> items) {
        // The list is sorted in place by exec time and its last element, the latest, is taken.
        Tuple<ScheExecItem, Integer> element = getFirstElement(items, ScheExecItem::getExecTime, false);
        // The kept item's count is overwritten with the sum over the group, so it stands for every
        // run merged into it. If each of three items had count 1, the result carries count 3.
        element.item1.setCount(items.stream().mapToInt(ScheExecItem::getCount).sum());
        return element.item1;
    }

    /**
     * 获取列表里的比较对象
     *
     * @param list         数据
     * @param keyExtractor 比较转换key函数
     * @param inOrder      正序
     * @param <T>          集合类型
     * @param <U>          比较类型
     * @return 比较后的元素
     */
    private <T, U extends Comparable<? super U>> Tuple<T, Integer> getFirstElement(List<T> list,
                                                                                   Function<? super T, ? extends U> keyExtractor, boolean inOrder) {

        // Sorting changes the caller's list. The sort is stable, so among equal keys the last one
        // stays last. An empty list throws on get, which is why callers filter out empty groups
        // first.
        list.sort(Comparator.comparing(keyExtractor));
        int idx = inOrder ? 0 : list.size() - 1;
        return Tuple.create(list.get(idx), list.size());
    }

    /**
     * 获取调度方案一天以内要执行的时间
     *
     * @param cron cron表达式
     * @return 被解析成一天内的时间
     */
    private List<Date> getTodayDateList(String cron, long startTime, long endTime) {

        // Starts from the next execution after now, so today's earlier runs come only from logs.
        // Times before startTime are skipped. Collection stops at the first time at or after
        // endTime, at the first time on another day of the year, or when the cron has no further
        // run.
        CronParser cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        // Parsing uses the Quartz cron definition, so the stored plan must be in Quartz syntax,
        // including the seconds field.
        ExecutionTime executionTime = ExecutionTime.forCron(cronParser.parse(cron));
        // Runs are taken from ZonedDateTime.now() in the default zone, while the day checks below
        // use the default Calendar.
        Optional<ZonedDateTime> timeOptional = executionTime.nextExecution(ZonedDateTime.now());
        Calendar today = Calendar.getInstance();
        List<Date> intellExecuteDateList = new ArrayList<>(16);
        while (true) {
            if (timeOptional.isPresent()) {
                ZonedDateTime dateTime = timeOptional.get();
                Date date = Date.from(dateTime.toInstant());

                long time = date.getTime();
                if (time >= endTime) {
                    break;
                }
                Calendar instance = Calendar.getInstance();
                instance.setTime(date);

                if (instance.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
                    break;
                }
                // The cursor moves on before the startTime check, so times earlier than the
                // schedule's start are skipped without ending the loop.
                timeOptional = executionTime.nextExecution(timeOptional.get());
                if (time >= startTime) {
                    intellExecuteDateList.add(date);
                }
            } else {
                break;
            }

        }
        return intellExecuteDateList;
    }

    /**
     * 得到具体时间的整点时段
     *
     * @param date Date
     * @return 时段
     */
    private int getHourArea(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Integer division maps hours to areas 0 to 5, so 15:30 falls in area 3 and 16:00 in area
        // 4.
        return calendar.get(Calendar.HOUR_OF_DAY) / 4;
    }

    /**
     * 每个时段中格式化后的调度执行实例
     *
     * @param items 执行实例列表
     * @return 填充到页面实体的格式
     */
    private Tuple<String, TableValueSetter> renderingItemArea(List<ScheExecItem> items) {
        // 按执行时间排序
        items.sort(Comparator.comparing(ScheExecItem::getExecTime));

        //按照时间区间划分面板
        int hourArea = items.get(0).getHourArea();
        String suffix = CARD_SUFFIX_ARRAY.get(hourArea).column;

        String entryEntityName = "explan" + suffix;

        SimpleDateFormat dateFormater = new SimpleDateFormat("HH:mm");
        TableValueSetter vs = new TableValueSetter();
        // addRow fills values by position, so the field order here must match the argument order
        // of the addRow call below. The "schema" field receives the schedule id, which
        // cellDoubleClick later reads back as a proposal reference.
        vs.addField("schema" + suffix);
        vs.addField("cardtime" + suffix);
        vs.addField("result" + suffix);
        vs.addField("times" + suffix);
        vs.addField("taskid" + suffix);
        items.forEach(item -> vs.addRow(item.getScheduleId(),
                dateFormater.format(item.getExecTime()),
                item.getExecResult(), item.getCount(), item.getTaskId()));
        return Tuple.create(entryEntityName, vs);
    }

    /**
     * 填充数据
     *
     * @param rows 行
     */
    private void fillGridRow(List<Tuple<String, TableValueSetter>> rows) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All tables are created inside one beginInit/endInit pair on the form's data model.
        model.beginInit();
        for (Tuple<String, TableValueSetter> tuple : rows) {
            model.batchCreateNewEntryRow(tuple.item1, tuple.item2);
        }
        model.endInit();
    }

    /**
     * 按是否执行中合并调度方案
     *
     * @param items 同一时段同一调度方案
     * @return 合并后的
     */
    private List<ScheExecItem> mergeStartedSchema(List<ScheExecItem> items) {
        // partitioningBy always yields both the true and false groups, so the empty one is dropped
        // before getLastItem, which could not pick from an empty list.
        return items.stream().collect(Collectors.partitioningBy(t -> ScheduleTodayStatusEnum.PROCESSING
                .getValue().equals(t.getExecResult()))).values().stream()
                .filter(EmptyUtil::isNoEmpty).map(this::getLastItem).collect(Collectors.toList());
    }

    @Override
    public void cellClick(CellClickEvent evt) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        // Only "explan" card entries respond. The suffix locates the row's "schema" proposal
        // reference, and the proposal is then loaded from cache by that key.
        Object source = evt.getSource();

        if (source instanceof CardEntry) {
            String key = ((CardEntry) source).getKey();
            if (key.startsWith("explan")) {

                String suffix = key.substring("explan".length());
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key);
                DynamicObject schema = entryEntity.get(evt.getRow()).getDynamicObject("schema" + suffix);
                DynamicObject proposal = BusinessDataServiceHelper.loadSingleFromCache(schema.getPkValue(),
                        "fcs_schedule_proposal");

                //业务操作为新单据
                String entity = ScheduleTaskTypeEnum.isOperation(proposal.getString("tasktype")) ?
                        "fcs_schedule_bussoper" : "fcs_schedule_task";
                OpenBillHelper.openFormByPKId(this.getView(), proposal.getPkValue(), entity);
            }
        }

    }

    /**
     * 小时区间
     */
    private static class BetweenHour {
        private String column;
        private int index;
        private int beginHour;
        private int endHour;

        BetweenHour(String column, int index, int beginHour, int endHour) {
            this.column = column;
            this.index = index;
            this.beginHour = beginHour;
            this.endHour = endHour;
        }

        /**
         * The range is half-open, so hour 4 belongs to index 1, not index 0.
         */
        public boolean inHours(int curHour) {
            return curHour >= beginHour && curHour < endHour;
        }

        public String getColumn () {
            return column;
        }
    }
}
