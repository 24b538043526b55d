/*
 * Builds a two-level cloud/application tree beside the scheduled-task list and turns the selected
 * node into a list filter. initializeTree installs a root node (id -1) over the cloud nodes made
 * by getCloudNodes. getCloudNodes takes the runtime subsystem tree for ScheduleTaskHelper's apps,
 * adds gray-upgrade apps, prefixes ids with cloud_ and app_, and stores on each app node the
 * numbers of its origin app plus that origin's extension apps. buildTreeListFilter later reads
 * those lists back from the same tree model, and refreshNode serves children from it, so the tree
 * is built once and not rebuilt.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.instance.AppGroup;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.tmc.fcs.common.helper.ScheduleTaskHelper;

/**
 * <p>定时任务列表插件</p>
 */
public class ScheParamTreeList extends StandardTreeListPlugin {


    /**
     * Key in an app node's data map for its list of app numbers (origin plus extensions); written
     * in getCloudNodes and read in buildTreeListFilter.
     */
    private static final String NUMBER_LIST  = "numberList";

    /**
     * Task property compared against the app numbers; buildTreeListFilter ORs it with
     * BIZAPP_NUMBER, so a task matches on either field.
     */
    private static final String TASKCLASSNAME_APPID = "classname.appid";

    /**
     * 应用标识（原应用或扩展应用）
     */
    private static final String BIZAPP_NUMBER = "bizapp.number";

    @Override
    public void initialize() {
        super.initialize();
        ListView view = (ListView) this.getView();
        // Tree rebuilding is switched off to keep the nodes built in initializeTree, whose data
        // maps carry the number lists the filter depends on.
        view.setNeedRefreshTree(false);
    }

    public void refreshNode(RefreshNodeEvent e) {
        // Children come from the in-memory model rather than being reloaded, so an expanded node
        // shows what getCloudNodes built.
        TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(e.getNodeId().toString(), 3);
        e.setChildNodes(currentNode.getChildren());
    }

    /**
     * 加载所有的应用。
     */
    private TreeNode loadAllAppNodes() {
        TreeNode root = new TreeNode();
        JSONObject map = new JSONObject();
        map.put("type", "root");
        // buildTreeListFilter checks for id -1 and skips filtering, so selecting this node lists
        // every task.
        root.setId(Long.toString(-1));
        root.setData(map);
        root.setText(ResManager.loadKDString("全部", "ScheTaskParamList_0", "tmc-fcs-formplugin", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        List<TreeNode> cloudNodes = this.getCloudNodes();
        // If getCloudNodes finds no clouds, the root is returned without children.
        if (!cloudNodes.isEmpty()) {
            root.setChildren(cloudNodes);
        }
        return root;
    }


    private void initTree() {
        TreeView treeView = this.getControl("treeView");
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        // Without a focused node, nothing is changed.
        if (focusNode == null) {
            return;
        } else {
            // 获取焦点节点
            getView().getFormShowParameter().setCustomParam("id", focusNode.get("id"));
            ListView listView = (ListView)this.getView();
            //设置不重新构建树
            listView.setNeedRefreshTree(false);
            // initTreeToolbar hides the same three buttons whether or not a node has focus.
            getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
        }
    }

    /**
     * 在此处进行树加载
     * @param e
     */
    public void initializeTree(EventObject e) {
        this.initTree();
        // The whole tree is built here in one pass and set as the model's root; refreshNode and
        // buildTreeListFilter both look nodes up in this root.
        this.getTreeListView().getTreeModel().setRoot(this.loadAllAppNodes());
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
    }

    /**
     * 根据节点下的应用编码（TASKCLASSNAME_APPID 或 BIZAPP_NUMBER）过滤定时任务
     * @param e
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        // The root adds no filter, so all tasks are listed.
        if (nodeId.equalsIgnoreCase("-1")) {
            return;
        } else {
            TreeNode root = this.getTreeListView().getTreeModel().getRoot();
            // The node's data was set in getCloudNodes with type "cloud" or "app"; any other type
            // leaves qFilter null.
            TreeNode current = root.getTreeNode(nodeId, 2);
            Map<String,Object> nodeData = (Map<String, Object>) current.getData();
            String nodeType = (String) nodeData.get("type");
            QFilter qFilter = null;
            if (nodeType.equals("cloud")) {
                if (null != current.getChildren() && !current.getChildren().isEmpty()) {
                    List<String> apps = new ArrayList<>(10);
                    for (TreeNode node : current.getChildren()) {
                        Map<String, Object> data = (Map<String, Object>) node.getData();
                        List<String> appNumbers = (List<String>) data.get(NUMBER_LIST);
                        // Numbers from every app node under the cloud are merged, and repeats are
                        // kept.
                        apps.addAll(appNumbers);
                    }
                    // Example: app nodes holding [cm, cm_ext] and [bd] give classname.appid in
                    // (cm, cm_ext, bd) or bizapp.number in (cm, cm_ext, bd).
                    qFilter = new QFilter(TASKCLASSNAME_APPID, "in", apps).or(
                            new QFilter(BIZAPP_NUMBER, "in", apps));
                }else {
                    // A cloud without app nodes filters on the literal "noappid" instead of on an
                    // app number list.
                    qFilter = new QFilter(TASKCLASSNAME_APPID, "in", "noappid");
                }
            }else if (nodeType.equals("app")){
                Map<String, Object> data = (Map<String, Object>) current.getData();
                List<String> appNumbers = (List<String>) data.get(NUMBER_LIST);
                // An app node filters on its own stored list, which already holds its origin app
                // and every extension of that origin.
                List<String> apps = new ArrayList<>(appNumbers);
                qFilter = new QFilter(TASKCLASSNAME_APPID, "in", apps).or(
                                new QFilter(BIZAPP_NUMBER, "in", apps));

            }
            e.addQFilter(qFilter);
            e.setCancel(true);
        }
    }

    /**
     * 需要支持灰度发版：灰度升级的应用需补充到树中
     * @return 返回的云节点集合
     */
    private List<TreeNode> getCloudNodes() {
        // 企业最新租户的应用集合
        TreeNode root =
                (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(null,
                        ScheduleTaskHelper.getApps().toArray(new String[0]),
                        null, "app");
        // 企业最新租户的应用集合
        List<TreeNode> clouds = null != root ? root.getChildren() : null;
        // 如果是灰度环境，灰度出的应用单独处理
        if (clouds == null) return new ArrayList<>(10);
        // Gray apps are inserted while nodes still carry the raw ids from the service. This lookup
        // by cloudId and appId must therefore run before the renaming loop below adds the cloud_
        // and app_ prefixes.
        if (AppGroup.isGrayUpgrade()){
            // 获取当前灰度的应用集合
            List<AppInfo> appInfoList = getGrayAppInfos();
            for (AppInfo appInfo : appInfoList) {
                String cloudId = appInfo.getCloudId();
                String appId = appInfo.getId();
                // 云TreeNode
                TreeNode cloudNode = root.getTreeNode(cloudId, 5);
                // 应用节点不存在时才补充
                TreeNode appNode = root.getTreeNode(appId, 5);
                // An app already in the tree is not added twice, and a gray app whose cloud is
                // absent is not added.
                if (cloudNode != null && appNode == null) {
                    List<TreeNode> appTreeNodes = cloudNode.getChildren();
                    if (appTreeNodes == null) {
                        appTreeNodes = new ArrayList<>(10);
                        cloudNode.setChildren(appTreeNodes);
                    }
                    appTreeNodes.add(new TreeNode(cloudId, appId, appInfo.getName().toString()));
                }
            }
        }

        // AppId 属性值主要是为了查询App下的全部数据使用
        Map<String, String> originExtendAppRelMap = new HashMap<>(16);
        // value: 某个原始App下的全部应用。即为，原始应用的编码，全部扩展应用的编码。
        Map<String, List<String>> appNumIndex = new HashMap<>(16);

        // Both maps are filled from all business apps and gray apps before the loop, because the
        // loop needs them to resolve each app node's number list.
        this.getOriginExtendAppRelMap(originExtendAppRelMap, appNumIndex);
        // 对树节点进行遍历，并且设置相应的数据
        Iterator<TreeNode> cloudIterator = clouds.iterator();
        while(cloudIterator.hasNext()) {
            TreeNode cloud = cloudIterator.next();
            Map<String, Object> cloudData = new HashMap(16);
            cloudData.put("type", "cloud");
            String cloudNodeId = "cloud_" + cloud.getId();
            // Nodes are renamed in place; buildTreeListFilter and refreshNode receive and look up
            // these prefixed ids.
            cloud.setId(cloudNodeId);
            cloud.setData(cloudData);
            List<TreeNode> apps = cloud.getChildren();
            // Clouds without app children are removed, and so are clouds whose app list is empty
            // after the loop.
            if (apps == null) {
                cloudIterator.remove();
            } else {
                Iterator<TreeNode> appIterator = apps.iterator();
                while(appIterator.hasNext()) {
                    TreeNode app = appIterator.next();
                    Map<String, Object> appData = new HashMap(16);
                    appData.put("type", "app");
                    String appNodeId = "app_" + app.getId();
                    // An extension app node resolves to its origin's node id and so shares the
                    // origin's full number list; for example, app_200 with master 100 maps to
                    // app_100 and gets [cm, cm_ext].
                    String masterId = originExtendAppRelMap.get(appNodeId);
                    appData.put(NUMBER_LIST, appNumIndex.get(masterId));
                    app.setId(appNodeId);
                    app.setParentid(cloudNodeId);
                    app.setData(appData);
                }
                if (apps.isEmpty()) {
                    cloudIterator.remove();
                }
            }
        }
        return clouds;
    }


    /**
     * 获取某个原始应用的全部应用标识。除了原始应用外，还需要包含扩展应用的编码
     * @param originExtendAppRelMap 原始应用与其扩展应用之间的关系映射。
     * @param appNumIndex 某个应用下的全部应用编码
     */
    private void getOriginExtendAppRelMap(Map<String, String> originExtendAppRelMap, Map<String, List<String>> appNumIndex){
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject app: allApps) {
            String type = app.getString("type");
            // 注意，这里得到的是应用的标识number
            String number = app.getString("number");
            String appId = app.getString("id");
            String nodeId = "app_" + appId;
            // Type "0" marks an origin app, which maps to itself; any other type maps to its
            // masterid. Example: origin id 100, number cm, and extension id 200, masterid 100,
            // number cm_ext give app_100→app_100, app_200→app_100 and index app_100→[cm, cm_ext].
            if ("0".equals(type)) {
                originExtendAppRelMap.put(nodeId, nodeId);
                this.addToList(appNumIndex, nodeId, number);
            } else {
                String masterId = app.getString("masterid");
                String masterNodeId = "app_" + masterId;
                originExtendAppRelMap.put(nodeId, masterNodeId);
                this.addToList(appNumIndex, masterNodeId, number);
            }
        }

        if (AppGroup.isGrayUpgrade()){
            // 灰度应用按原始应用处理
            List<AppInfo> appInfoList = this.getGrayAppInfos();
            for (AppInfo appInfo: appInfoList) {
                String nodeId = "app_" + appInfo.getId();
                // Each gray app is treated as its own origin, so its key gets only its own number.
                originExtendAppRelMap.put(nodeId, nodeId);
                this.addToList(appNumIndex, nodeId, appInfo.getNumber());
            }
        }
    }

    /**
     * Appends value to the list under key and creates the list on first use; repeated values are
     * kept.
     */
    private void addToList(Map<String, List<String>> appNumIndex, String key, String value){
        if (appNumIndex.get(key) != null) {
            appNumIndex.get(key).add(value);
        } else {
            List<String> list = new ArrayList<>(10);
            list.add(value);
            appNumIndex.put(key, list);
        }
    }

    /**
     * Cache filled on the first call to getGrayAppInfos and reused by later calls on this plugin
     * instance, so getCloudNodes and getOriginExtendAppRelMap see the same list.
     */
    private List<AppInfo> grayAppInfoList = null;

    private List<AppInfo> getGrayAppInfos(){
        if (grayAppInfoList != null) {
            return grayAppInfoList;
        }
        grayAppInfoList = new ArrayList<>(10);
        // 未检测到灰度升级，不再处理灰度应用
        MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        // Outside a gray upgrade the cached list stays empty, and later calls return it without
        // asking the service.
        if (AppGroup.isGrayUpgrade()) {
            // 获取灰度的应用
            List<String> appInfoStrList = metadataService.loadGrayAppInfoList();
            for (String infoStr : appInfoStrList) {
                // Blank entries are skipped rather than deserialized.
                if (StringUtils.isBlank(infoStr)) {
                    continue;
                }
                AppInfo appInfo = SerializationUtils.fromJsonString(infoStr, AppInfo.class);
                grayAppInfoList.add(appInfo);
            }
        }
        return grayAppInfoList;
    }
}
